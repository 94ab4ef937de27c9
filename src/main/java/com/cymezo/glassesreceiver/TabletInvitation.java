/*
 * Creates a one-time invitation: it listens on an ephemeral TCP port on all interfaces for at most
 * 120 seconds and, through payload, publishes a text line with a protocol tag, up to eight local
 * addresses, the port and a random 256-bit AES key in hex. receive accepts connections until a
 * peer on the same subnet as the local address it reached sends a 76-byte request that
 * ReceiverPairing opens with that key. It then writes an acknowledgement and returns the peer's
 * address with two slices of the decrypted identity. close may run on another thread to stop
 * receive.
 */
package com.cymezo.glassesreceiver;

import com.cymezo.glassesprotocol.AdbSession;
import com.cymezo.glassesprotocol.CastNetwork;
import com.cymezo.glassesprotocol.ReceiverPairing;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.crypto.spec.SecretKeySpec;

/**
 * Short-lived pairing invitation: the payload carries the local Wi-Fi addresses, a listening port and a
 * one-time AES key, and one pairing request from a peer on the same subnet is accepted.
 */
final class TabletInvitation implements Closeable {
    private static final int VALID_SECONDS = 120;

    private final ServerSocket server;
    private final SecretKeySpec key;
    /**
     * Fixed at construction from the monotonic clock; both the accept loop and each request read
     * stop at it.
     */
    private final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(VALID_SECONDS);
    /**
     * Maps each advertised local address to its prefix length; insertion order is the payload
     * order, and a repeated address keeps its first prefix.
     */
    private final LinkedHashMap<InetAddress, Integer> localAddresses = new LinkedHashMap<>();
    /**
     * The connection receive is handling, kept so close on another thread can break a blocked
     * read.
     */
    private volatile Socket pending;
    private volatile boolean closed;

    TabletInvitation(List<CastNetwork> networks) throws IOException {
        for (CastNetwork network : networks) {
            localAddresses.putIfAbsent(network.address, network.prefixLength);
            if (localAddresses.size() == 8) break;
        }
        // With no usable network there is nothing to advertise, so construction fails.
        if (localAddresses.isEmpty())
            throw new IOException("请先让手机和平板连上同一个 Wi-Fi。");
        byte[] material = new byte[32];
        new SecureRandom().nextBytes(material);
        key = new SecretKeySpec(material, "AES");
        server = new ServerSocket();
        try {
            // Listen on all interfaces; isLocalPeer filters the connecting peers.
            server.bind(new InetSocketAddress("0.0.0.0", 0), 4);
            // Accept wakes every 250 ms so receive rechecks closed and the deadline; the backlog
            // is 4.
            server.setSoTimeout(250);
        } catch (IOException failure) {
            // Releases the unbound server socket before the failure propagates.
            close();
            throw failure;
        }
    }

    String payload() {
        StringBuilder addresses = new StringBuilder();
        for (InetAddress address : localAddresses.keySet()) {
            if (addresses.length() > 0) addresses.append(',');
            addresses.append(address.getHostAddress());
        }
        StringBuilder keyText = new StringBuilder(64);
        // Each key byte becomes two lowercase hex digits, 64 characters in all.
        for (byte value : key.getEncoded()) keyText.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        // Fields are separated by '|' and addresses by ','.
        return "rokid-desktop/1" + '|' + addresses + '|' + server.getLocalPort() + '|' + keyText;
    }

    AdbSession.Pairing receive() throws IOException {
        while (!closed && System.nanoTime() < deadline) {
            Socket socket;
            try { socket = server.accept(); }
            catch (SocketTimeoutException ignored) { continue; }
            catch (IOException failure) {
                // Closing the server makes a blocked accept throw; after close that ends receive
                // quietly.
                if (closed) return null;
                throw failure;
            }
            pending = socket;
            // The socket is closed on every path, including success, after its address has been
            // copied into the result.
            try (socket) {
                if (!closed && isLocalPeer(socket)) {
                    socket.setTcpNoDelay(true);
                    byte[] identity = ReceiverPairing.openRequest(readRequest(socket), key);
                    // close or the deadline may have come during the read, in which case no
                    // acknowledgement is sent.
                    if (closed || System.nanoTime() >= deadline) return null;
                    socket.getOutputStream().write(ReceiverPairing.acknowledgement(key));
                    socket.getOutputStream().flush();
                    // The first 32 identity bytes and bytes 32 to 47 become the two Pairing
                    // values.
                    return new AdbSession.Pairing(new String[]{socket.getInetAddress().getHostAddress()},
                            Arrays.copyOf(identity, 32), Arrays.copyOfRange(identity, 32, 48));
                }
            } catch (GeneralSecurityException | IOException ignored) {
                // A malformed or cross-network probe cannot consume the invitation.
            } finally {
                pending = null;
            }
        }
        // Null means the invitation expired or was closed without a valid request.
        return null;
    }

    private byte[] readRequest(Socket socket) throws IOException {
        // The whole request must arrive within one second and never after the invitation's
        // deadline.
        long readDeadline = Math.min(deadline, System.nanoTime() + TimeUnit.SECONDS.toNanos(1));
        InputStream input = socket.getInputStream();
        byte[] request = new byte[76];
        for (int offset = 0; offset < request.length;) {
            long remaining = readDeadline - System.nanoTime();
            if (remaining <= 0) throw new SocketTimeoutException("Pairing request timed out");
            // The timeout is reset to the time left before each read; the minimum of 1 ms avoids
            // 0, which would mean no timeout.
            socket.setSoTimeout((int)Math.max(1, TimeUnit.NANOSECONDS.toMillis(remaining)));
            int read = input.read(request, offset, request.length - offset);
            if (read < 0) throw new IOException("Incomplete pairing request");
            offset += read;
        }
        return request;
    }

    private boolean isLocalPeer(Socket socket) {
        InetAddress peer = socket.getInetAddress();
        InetAddress local = socket.getLocalAddress();
        // A connection that came in on a local address not in the advertised map is rejected.
        Integer prefix = localAddresses.get(local);
        return prefix != null && peer instanceof Inet4Address && !peer.equals(local)
                && !peer.isAnyLocalAddress() && !peer.isLoopbackAddress()
                && !peer.isLinkLocalAddress() && !peer.isMulticastAddress()
                && CastNetwork.sameSubnet(local, peer, prefix);
    }

    @Override public void close() {
        // Set first, so exceptions caused by the closes below are treated as shutdown by receive.
        closed = true;
        try { server.close(); } catch (IOException ignored) {}
        // Read once into a local because receive may clear the field at the same time.
        Socket active = pending;
        if (active != null) try { active.close(); } catch (IOException ignored) {}
    }
}
