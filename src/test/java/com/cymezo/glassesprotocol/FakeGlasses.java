/*
 * Test helper: plays the phone relay and the glasses' ADB daemon on 127.0.0.1 at the relay port.
 * It checks the relay handshake, seals records as the phone does, asks for the tablet's public key
 * until it knows it, verifies the signatures, and hands each opened service to a handler.
 */
package com.cymezo.glassesprotocol;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each accepted connection gets its own thread and its own Adb record stream. Only the learned
 * public key and the request count outlive a connection, so a later connect from the same tablet
 * can sign without sending its key again.
 */
public final class FakeGlasses implements AutoCloseable {
    /**
     * Runs one opened service: in carries the bytes the tablet writes to it, and out sends back to
     * the tablet in payloads of at most 4096 bytes. When serve returns or throws, the glasses
     * close the stream.
     */
    public interface Service {
        void serve(InputStream in, OutputStream out) throws Exception;
    }

    public interface Services {
        /** The handler for an opened service, or null to refuse it. */
        Service find(String name);
    }

    /**
     * Fixed fills, every byte 7 for key and 9 for session, so tests can build pairings that match
     * or differ from this fake.
     */
    public final byte[] key = new byte[32];
    public final byte[] session = new byte[16];
    /**
     * Counts messages that carry a public key (command 0x48545541 with arg0 3), across all
     * connections.
     */
    public volatile int keyRequests;
    private final ServerSocket server;
    private final Services services;
    /**
     * The last public key any connection received; volatile because the per-connection threads set
     * and read it.
     */
    private volatile PublicKey known;

    public FakeGlasses(Services services) throws IOException {
        Arrays.fill(key, (byte) 7);
        Arrays.fill(session, (byte) 9);
        this.services = services;
        // Listens on loopback only, at AdbSession.RELAY_PORT with a backlog of 4; binding fails if
        // another FakeGlasses holds the port.
        server = new ServerSocket(AdbSession.RELAY_PORT, 4, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            // Exits once close() makes accept throw.
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    /**
     * Points the tablet at loopback with this fake's key and session, so connect passes the relay
     * handshake.
     */
    public AdbSession.Pairing pairing() {
        return new AdbSession.Pairing(new String[] {"127.0.0.1"}, key, session);
    }

    @Override public void close() throws IOException {
        server.close();
    }

    /**
     * Relay handshake in order: a 36-byte hello (first 4 bytes not checked, then the 16-byte
     * session, then the 16-byte tablet nonce), the phone nonce and phone MAC, then the tablet's
     * 32-byte proof. Any mismatch just closes the socket, which the tablet sees as a failed
     * connect.
     */
    private void serve(Socket socket) {
        try (Socket open = socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] hello = new byte[36];
            in.readFully(hello);
            if (!Arrays.equals(Arrays.copyOfRange(hello, 4, 20), session)) return;
            byte[] tabletNonce = Arrays.copyOfRange(hello, 20, 36);
            byte[] phoneNonce = new byte[16];
            Arrays.fill(phoneNonce, (byte) 3);
            out.write(phoneNonce);
            // The phone's MAC covers session and both nonces under a label distinct from the one
            // the tablet's proof must use.
            out.write(AdbSession.Link.mac(key, "relay-phone", session, tabletNonce, phoneNonce));
            byte[] proof = new byte[32];
            in.readFully(proof);
            if (!Arrays.equals(proof, AdbSession.Link.mac(key, "relay-tablet", session, tabletNonce, phoneNonce))) return;
            // Each direction gets its own AES key derived from both nonces; here the
            // tablet-to-phone key decrypts and the phone-to-tablet key encrypts.
            new Adb(in, out, AdbSession.Link.mac(key, "tablet-to-phone", tabletNonce, phoneNonce),
                    AdbSession.Link.mac(key, "phone-to-tablet", tabletNonce, phoneNonce)).run();
        } catch (Exception ended) {
            // The tablet went away.
        }
    }

    /**
     * One ADB conversation over sealed records: each is a 4-byte big-endian length, then AES-GCM
     * output of a 24-byte little-endian header plus payload.
     */
    private final class Adb {
        private final DataInputStream in;
        private final OutputStream out;
        private final SecretKeySpec receiveKey, sendKey;
        /**
         * Per-direction record counters starting at 0; they form the GCM nonces, so a lost or
         * reordered record fails to decrypt and ends the connection.
         */
        private long received, sent;
        private final Map<Integer, PipedOutputStream> streams = new ConcurrentHashMap<>();
        /**
         * Local stream ids start at 100 and grow by one for each service opened on this
         * connection.
         */
        private int nextLocal = 100;

        Adb(DataInputStream in, OutputStream out, byte[] receiveKey, byte[] sendKey) {
            this.in = in;
            this.out = out;
            this.receiveKey = new SecretKeySpec(receiveKey, "AES");
            this.sendKey = new SecretKeySpec(sendKey, "AES");
        }

        void run() throws Exception {
            // A fresh random 20-byte token per connection, which the tablet has to sign.
            byte[] token = new byte[20];
            new java.security.SecureRandom().nextBytes(token);
            while (true) {
                ByteBuffer header = ByteBuffer.wrap(record()).order(ByteOrder.LITTLE_ENDIAN);
                int command = header.getInt(), arg0 = header.getInt(), arg1 = header.getInt();
                // The payload is everything after the 24-byte header; the header's length and
                // check words are not read.
                byte[] payload = Arrays.copyOfRange(header.array(), 24, header.array().length);
                // Since && binds tighter than ||, the token is sent for a connect message, and for
                // a signature (arg0 2) that the known key does not verify; a verified signature
                // falls to the next branch.
                if (command == 0x4e584e43 || command == 0x48545541 && arg0 == 2 && !verified(token, payload)) {
                    send(0x48545541, 1, 0, token);
                } else if (command == 0x48545541) {
                    // A public key (arg0 3) is stored and accepted at once without a signature;
                    // the next connection's signature then verifies against it.
                    if (arg0 == 3) {
                        keyRequests++;
                        known = parseKey(new String(payload, StandardCharsets.UTF_8).split(" ")[0]);
                    }
                    // Both a verified signature and a received key end in this connect reply with
                    // a device banner.
                    send(0x4e584e43, 0x01000001, 4096, "device::ro.product.model=fake;\0".getBytes(StandardCharsets.UTF_8));
                } else if (command == 0x4e45504f) {
                    // The service name arrives NUL-terminated, so its last byte is dropped.
                    open(arg0, new String(payload, 0, payload.length - 1, StandardCharsets.UTF_8));
                } else if (command == 0x45545257) {
                    // Every write is acknowledged before its id is looked up; arg1 is this side's
                    // local id.
                    send(0x59414b4f, arg1, arg0, new byte[0]);
                    PipedOutputStream stream = streams.get(arg1);
                    if (stream != null) {
                        // Data for a pipe whose reader has gone is dropped.
                        try { stream.write(payload); stream.flush(); } catch (IOException gone) {}
                    }
                } else if (command == 0x45534c43) {
                    // A close from the tablet gives the service's input end of stream.
                    PipedOutputStream stream = streams.remove(arg1);
                    if (stream != null) stream.close();
                }
            }
        }

        /**
         * NONEwithRSA verifies the signature over this fixed prefix followed by the raw token, so
         * the tablet must sign exactly that byte sequence.
         */
        private boolean verified(byte[] token, byte[] signature) throws Exception {
            if (known == null) return false;
            Signature check = Signature.getInstance("NONEwithRSA");
            check.initVerify(known);
            check.update(new byte[] {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14});
            check.update(token);
            return check.verify(signature);
        }

        /**
         * With no handler, a close addressed to the tablet's id refuses the service; otherwise the
         * service is acknowledged with a new local id and its handler runs on its own thread.
         */
        private void open(int remote, String name) throws IOException {
            Service service = services.find(name);
            if (service == null) {
                send(0x45534c43, 0, remote, new byte[0]);
                return;
            }
            int local = nextLocal++;
            PipedOutputStream feed = new PipedOutputStream();
            // The 1 MiB buffer lets run keep feeding incoming data without blocking on a slow
            // handler until that much is pending.
            PipedInputStream input = new PipedInputStream(feed, 1 << 20);
            streams.put(local, feed);
            send(0x59414b4f, local, remote, new byte[0]);
            OutputStream output = new OutputStream() {
                @Override public void write(int value) throws IOException {
                    write(new byte[] {(byte) value}, 0, 1);
                }

                @Override public void write(byte[] data, int offset, int length) throws IOException {
                    // Splits writes into payloads of at most 4096 bytes; 10,000 bytes go as 4096,
                    // 4096 and 1808.
                    for (int at = offset; at < offset + length; at += 4096) {
                        send(0x45545257, local, remote, Arrays.copyOfRange(data, at, Math.min(offset + length, at + 4096)));
                    }
                }
            };
            new Thread(() -> {
                try {
                    service.serve(input, output);
                } catch (Exception ended) {
                    // The stream ended.
                }
                // After the handler finishes, the glasses close the stream so the tablet's input
                // ends; a failure here means the connection is gone.
                try { send(0x45534c43, local, remote, new byte[0]); } catch (IOException gone) {}
            }).start();
        }

        /**
         * Reads one length-prefixed record and decrypts it with the next receive counter; a bad
         * tag throws and ends run.
         */
        private byte[] record() throws Exception {
            byte[] sealed = new byte[in.readInt()];
            in.readFully(sealed);
            return cipher(Cipher.DECRYPT_MODE, receiveKey, received++).doFinal(sealed);
        }

        /**
         * Synchronized because run and each service thread send on one socket, and the send
         * counter must follow the order records reach the wire.
         */
        private synchronized void send(int command, int arg0, int arg1, byte[] payload) throws IOException {
            ByteBuffer message = ByteBuffer.allocate(24 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
            // Header words: command, arg0, arg1, payload length, a zero word, and the bitwise
            // complement of the command.
            message.putInt(command).putInt(arg0).putInt(arg1).putInt(payload.length).putInt(0).putInt(~command).put(payload);
            try {
                byte[] sealed = cipher(Cipher.ENCRYPT_MODE, sendKey, sent++).doFinal(message.array());
                out.write(ByteBuffer.allocate(4 + sealed.length).putInt(sealed.length).put(sealed).array());
                out.flush();
            } catch (java.security.GeneralSecurityException failure) {
                throw new IOException(failure);
            }
        }

        private Cipher cipher(int mode, SecretKeySpec key, long counter) throws IOException {
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // 12-byte nonce of four zero bytes then the counter as a big-endian long, with a
                // 128-bit tag.
                cipher.init(mode, key, new GCMParameterSpec(128, ByteBuffer.allocate(12).putLong(4, counter).array()));
                return cipher;
            } catch (java.security.GeneralSecurityException failure) {
                throw new IOException(failure);
            }
        }
    }

    /** ADB's key text: the modulus is 64 little-endian words after the length and n0inv. */
    private static PublicKey parseKey(String text) throws Exception {
        // Reads the word count, skips one word, reads the modulus, skips a block of the same size,
        // then reads the exponent.
        ByteBuffer in = ByteBuffer.wrap(Base64.getDecoder().decode(text)).order(ByteOrder.LITTLE_ENDIAN);
        int words = in.getInt();
        in.getInt();
        byte[] modulus = new byte[words * 4];
        // Reverses the little-endian bytes into the big-endian order BigInteger expects; signum 1
        // keeps the modulus positive.
        for (int i = 0; i < modulus.length; i++) modulus[modulus.length - 1 - i] = in.get();
        in.position(in.position() + words * 4);
        return KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(1, modulus), BigInteger.valueOf(in.getInt())));
    }

    /** Reads a sync push from the stream and answers OKAY; returns the file's content. */
    public static byte[] receivePush(InputStream stream, OutputStream out, String[] path) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        while (true) {
            byte[] id = new byte[4];
            in.readFully(id);
            // The length is little-endian, so it is read big-endian and byte-swapped.
            int length = Integer.reverseBytes(in.readInt());
            String name = new String(id, StandardCharsets.US_ASCII);
            // DONE's length word is read but ignored, and no data follows it.
            if (name.equals("DONE")) break;
            byte[] data = new byte[length];
            in.readFully(data);
            // SEND's data is the destination text, kept in path[0]; every other chunk's data is
            // appended to the content.
            if (name.equals("SEND")) path[0] = new String(data, StandardCharsets.UTF_8);
            else content.write(data);
        }
        // OKAY with a zero length word, which ends the tablet's push.
        out.write("OKAY\0\0\0\0".getBytes(StandardCharsets.US_ASCII));
        return content.toByteArray();
    }
}
