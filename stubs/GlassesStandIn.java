/*
 * Stand-in for the phone relay and the glasses, which these machines lack. It plays both: it
 * prints a phone code for the address it is given, serves the relay port with the handshake
 * AdbSession uses, answers ADB (an unknown key is allowed once on this console and then kept in
 * glasses-standin-keys), stores pushed files under glasses-standin-files/, runs the shell services
 * the app sends (the scrcpy command, launcher-menu.sh through /bin/sh with dumpsys and getprop
 * shims, rm), serves localabstract:scrcpy_<id> with an H.264 stream it encodes from frames it
 * draws (I_PCM macroblocks), AAC-LC audio (silent frames), and prints each control message.
 *
 *   java stubs/GlassesStandIn.java <this machine's IPv4> [--yes] [--invitation '<tablet code>']
 *
 * --yes allows an unknown key without asking; --invitation answers a tablet's QR invitation as
 * the phone does (the 76-byte request) instead of printing a phone code.
 */
import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.security.spec.RSAPublicKeySpec;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class GlassesStandIn {
    static final int RELAY_PORT = 27183, WIDTH = 320, HEIGHT = 240;
    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
            CLSE = 0x45534c43, WRTE = 0x45545257;
    static final byte[] SHA1_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};
    static final Path KEYS = Paths.get("glasses-standin-keys"), FILES = Paths.get("glasses-standin-files");
    static byte[] key = new byte[32], session = new byte[16];
    static boolean allowAll;
    static final SecureRandom random = new SecureRandom();
    /** Per scid: how many connections its socket has accepted, and whether it carries audio. */
    static final Map<String, int[]> servers = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/GlassesStandIn.java <IPv4> [--yes] [--invitation '<tablet code>']");
            System.exit(2);
        }
        String address = args[0];
        String invitation = null;
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--yes")) allowAll = true;
            else if (args[i].equals("--invitation") && i + 1 < args.length) invitation = args[++i];
        }
        random.nextBytes(key);
        random.nextBytes(session);
        ServerSocket server = new ServerSocket(RELAY_PORT, 8, InetAddress.getByName(address));
        if (invitation != null) answerInvitation(invitation);
        else System.out.println("Phone code:\nglasses-relay/1|" + address + "|" + hex(key) + "|" + hex(session));
        System.out.println("Relay listening on " + address + ":" + RELAY_PORT);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void answerInvitation(String code) throws Exception {
        String[] fields = code.trim().split("\\|");
        byte[] tabletKey = new byte[32];
        for (int i = 0; i < 32; i++) tabletKey[i] = (byte) Integer.parseInt(fields[3].substring(2 * i, 2 * i + 2), 16);
        SecretKeySpec aes = new SecretKeySpec(tabletKey, "AES");
        for (String host : fields[1].split(",")) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, Integer.parseInt(fields[2])), 3000);
                byte[] nonce = new byte[12];
                random.nextBytes(nonce);
                Cipher seal = Cipher.getInstance("AES/GCM/NoPadding");
                seal.init(Cipher.ENCRYPT_MODE, aes, new GCMParameterSpec(128, nonce));
                seal.updateAAD("tablet-pairing-request".getBytes(StandardCharsets.US_ASCII));
                ByteArrayOutputStream request = new ByteArrayOutputStream();
                request.write(nonce);
                request.write(seal.doFinal(concat(key, session)));
                socket.getOutputStream().write(request.toByteArray());
                byte[] ack = new DataInputStream(socket.getInputStream()).readNBytes(28);
                Cipher open = Cipher.getInstance("AES/GCM/NoPadding");
                open.init(Cipher.DECRYPT_MODE, aes, new GCMParameterSpec(128, ack, 0, 12));
                open.updateAAD("tablet-pairing-ack".getBytes(StandardCharsets.US_ASCII));
                open.doFinal(ack, 12, ack.length - 12);
                System.out.println("Tablet " + host + " accepted the pairing");
                return;
            } catch (IOException | GeneralSecurityException failed) {
                System.out.println("Tablet " + host + " did not pair: " + failed);
            }
        }
    }

    static void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] hello = in.readNBytes(36);
            if (hello.length < 36 || !Arrays.equals(Arrays.copyOfRange(hello, 4, 20), session)) {
                System.out.println("Relay: refused a tablet with another session");
                return;
            }
            byte[] tabletNonce = Arrays.copyOfRange(hello, 20, 36), phoneNonce = new byte[16];
            random.nextBytes(phoneNonce);
            out.write(concat(phoneNonce, mac("relay-phone", session, tabletNonce, phoneNonce)));
            if (!MessageDigest.isEqual(in.readNBytes(32), mac("relay-tablet", session, tabletNonce, phoneNonce))) {
                System.out.println("Relay: the tablet's proof is wrong");
                return;
            }
            System.out.println("Relay: tablet " + socket.getInetAddress().getHostAddress() + " linked");
            new Adb(in, out, mac("tablet-to-phone", tabletNonce, phoneNonce), mac("phone-to-tablet", tabletNonce, phoneNonce)).run();
        } catch (Exception ended) {
            System.out.println("Relay: link ended (" + ended + ")");
        }
    }

    interface Service {
        void serve(InputStream in, OutputStream out) throws Exception;
    }

    static final class Adb {
        final DataInputStream in;
        final OutputStream out;
        final SecretKeySpec receiveKey, sendKey;
        long received, sent;
        final Map<Integer, PipedOutputStream> streams = new ConcurrentHashMap<>();
        int nextLocal = 1;

        Adb(DataInputStream in, OutputStream out, byte[] receiveKey, byte[] sendKey) {
            this.in = in;
            this.out = out;
            this.receiveKey = new SecretKeySpec(receiveKey, "AES");
            this.sendKey = new SecretKeySpec(sendKey, "AES");
        }

        void run() throws Exception {
            byte[] token = new byte[20];
            while (true) {
                byte[] record = record();
                ByteBuffer header = ByteBuffer.wrap(record).order(ByteOrder.LITTLE_ENDIAN);
                int command = header.getInt(), arg0 = header.getInt(), arg1 = header.getInt();
                byte[] payload = Arrays.copyOfRange(record, 24, record.length);
                // Incoming messages have their checksum and magic fields ignored, and only CNXN,
                // AUTH, OPEN, WRTE and CLSE are acted on, so an OKAY from the tablet is dropped.
                // Real adbd rejects a message whose magic is not the complement of its command.
                if (command == CNXN || command == AUTH && arg0 == 2 && !known(token, payload)) {
                    random.nextBytes(token);
                    send(AUTH, 1, 0, token);
                } else if (command == AUTH && (arg0 == 2 || arg0 == 3 && allow(payload))) {
                    System.out.println("ADB: tablet connected");
                    send(CNXN, 0x01000001, 256 * 1024, "device::ro.product.model=stand-in glasses;\0".getBytes(StandardCharsets.UTF_8));
                } else if (command == OPEN) {
                    open(arg0, new String(payload, 0, Math.max(0, payload.length - 1), StandardCharsets.UTF_8));
                } else if (command == WRTE) {
                    send(OKAY, arg1, arg0, new byte[0]);
                    PipedOutputStream stream = streams.get(arg1);
                    if (stream != null) {
                        try { stream.write(payload); stream.flush(); } catch (IOException gone) { }
                    }
                } else if (command == CLSE) {
                    PipedOutputStream stream = streams.remove(arg1);
                    if (stream != null) stream.close();
                }
            }
        }

        void open(int remote, String name) throws IOException {
            Service service = service(name);
            if (service == null) {
                send(CLSE, 0, remote, new byte[0]);
                return;
            }
            int local = nextLocal++;
            PipedOutputStream feed = new PipedOutputStream();
            PipedInputStream input = new PipedInputStream(feed, 1 << 20);
            streams.put(local, feed);
            send(OKAY, local, remote, new byte[0]);
            OutputStream output = new OutputStream() {
                @Override public void write(int value) throws IOException {
                    write(new byte[] {(byte) value}, 0, 1);
                }

                @Override public void write(byte[] data, int offset, int length) throws IOException {
                    if (!streams.containsKey(local)) throw new IOException("stream closed");
                    for (int at = offset; at < offset + length; at += 64 * 1024) {
                        send(WRTE, local, remote, Arrays.copyOfRange(data, at, Math.min(offset + length, at + 64 * 1024)));
                    }
                }
            };
            new Thread(() -> {
                try {
                    service.serve(input, output);
                } catch (Exception ended) {
                    // The tablet closed the stream.
                }
                streams.remove(local);
                try { send(CLSE, local, remote, new byte[0]); } catch (IOException gone) { }
            }).start();
        }

        byte[] record() throws Exception {
            byte[] sealed = new byte[in.readInt()];
            in.readFully(sealed);
            return cipher(Cipher.DECRYPT_MODE, receiveKey, received++).doFinal(sealed);
        }

        synchronized void send(int command, int arg0, int arg1, byte[] payload) throws IOException {
            ByteBuffer message = ByteBuffer.allocate(24 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
            int sum = 0;
            for (byte value : payload) sum += value & 0xff;
            message.putInt(command).putInt(arg0).putInt(arg1).putInt(payload.length).putInt(sum).putInt(~command).put(payload);
            try {
                byte[] sealed = cipher(Cipher.ENCRYPT_MODE, sendKey, sent++).doFinal(message.array());
                out.write(ByteBuffer.allocate(4 + sealed.length).putInt(sealed.length).put(sealed).array());
                out.flush();
            } catch (GeneralSecurityException failure) {
                throw new IOException(failure);
            }
        }
    }

    /** True when the token's signature verifies with a key kept in the keys file. */
    static boolean known(byte[] token, byte[] signature) throws Exception {
        if (!Files.exists(KEYS)) return false;
        for (String line : Files.readAllLines(KEYS)) {
            if (line.isBlank()) continue;
            Signature check = Signature.getInstance("NONEwithRSA");
            check.initVerify(parseKey(line.split(" ")[0]));
            check.update(SHA1_INFO);
            check.update(token);
            try {
                if (check.verify(signature)) return true;
            } catch (SignatureException wrongKey) {
                // Another key's signature size.
            }
        }
        return false;
    }

    /** The glasses' "Allow USB debugging?" prompt, on this console. */
    static synchronized boolean allow(byte[] payload) throws Exception {
        String text = new String(payload, StandardCharsets.UTF_8).replace("\0", "").trim();
        parseKey(text.split(" ")[0]);
        boolean yes = allowAll;
        if (!yes) {
            System.out.println("Allow USB debugging for " + text.substring(text.indexOf(' ') + 1) + "? [y/N]");
            String answer = new BufferedReader(new InputStreamReader(System.in)).readLine();
            yes = answer != null && answer.trim().equalsIgnoreCase("y");
        }
        if (yes) Files.write(KEYS, (text + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return yes;
    }

    /** ADB's key text: base64 of {words, n0inv, n[words], rr[words], exponent}, little-endian. */
    static PublicKey parseKey(String text) throws Exception {
        ByteBuffer in = ByteBuffer.wrap(Base64.getDecoder().decode(text)).order(ByteOrder.LITTLE_ENDIAN);
        int words = in.getInt();
        in.getInt();
        byte[] modulus = new byte[words * 4];
        for (int i = 0; i < modulus.length; i++) modulus[modulus.length - 1 - i] = in.get();
        in.position(in.position() + words * 4);
        return KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(1, modulus), BigInteger.valueOf(in.getInt())));
    }

    static Service service(String name) {
        if (name.equals("sync:")) return GlassesStandIn::receivePush;
        if (name.startsWith("shell:")) return shell(name.substring(6));
        if (name.startsWith("localabstract:scrcpy_")) {
            int[] state = servers.get(name.substring(21));
            if (state == null) return null;
            int order = state[0]++;
            if (state[1] == 1) return order == 0 ? GlassesStandIn::audio : null;
            return order == 0 ? GlassesStandIn::video : order == 1 ? GlassesStandIn::control : null;
        }
        return null;
    }

    static Service shell(String command) {
        if (command.contains("com.genymobile.scrcpy.Server")) {
            String scid = command.replaceAll(".* scid=([0-9a-f]+).*", "$1");
            String jar = command.replaceAll("^CLASSPATH=(\\S+) .*", "$1");
            return (in, out) -> {
                if (!Files.exists(stored(jar))) {
                    out.write(("[server] ERROR: " + jar + " not found\n").getBytes(StandardCharsets.UTF_8));
                    return;
                }
                servers.put(scid, new int[] {0, command.contains(" audio=true") ? 1 : 0});
                System.out.println("Server " + scid + " started" + (command.contains(" audio=true") ? " (audio)" : ""));
                out.write(("[server] INFO: scrcpy stand-in " + scid + "\n").getBytes(StandardCharsets.UTF_8));
                while (in.read() != -1) { }
                servers.remove(scid);
                System.out.println("Server " + scid + " stopped");
            };
        }
        if (command.startsWith("rm -f ")) {
            return (in, out) -> Files.deleteIfExists(stored(command.substring(6).trim()));
        }
        return (in, out) -> {
            // dumpsys and getprop answer as the glasses' launcher would with its menu on the first item.
            Process shell = new ProcessBuilder("/bin/sh", "-c",
                    "dumpsys() { echo '  mCurrentFocus=Window{1 u0 com.glasses.launcher/.Home}'; }\n"
                            + "getprop() { echo first; }\n" + command).redirectErrorStream(true).start();
            shell.getInputStream().transferTo(out);
            shell.waitFor();
        };
    }

    static Path stored(String remote) {
        return FILES.resolve(remote.replaceAll("^/+", "").replace('/', '_'));
    }

    /**
     * Every sync request other than SEND and DONE is appended to the file content here, and the
     * mode after the comma in SEND is dropped, so files get default permissions. adbd's sync
     * service also answers STAT, LIST and RECV and applies the mode that was sent.
     */
    static void receivePush(InputStream stream, OutputStream out) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        String path = null;
        while (true) {
            String id = new String(in.readNBytes(4), StandardCharsets.US_ASCII);
            int length = Integer.reverseBytes(in.readInt());
            if (id.equals("DONE")) break;
            byte[] data = in.readNBytes(length);
            if (id.equals("SEND")) path = new String(data, StandardCharsets.UTF_8).replaceAll(",\\d+$", "");
            else content.write(data);
        }
        Files.createDirectories(FILES);
        Files.write(stored(path), content.toByteArray());
        System.out.println("Pushed " + path + " (" + content.size() + " bytes)");
        out.write("OKAY\0\0\0\0".getBytes(StandardCharsets.US_ASCII));
    }

    static void control(InputStream stream, OutputStream out) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        while (true) {
            // Only key (0) and touch (2) messages are read, and any other type ends the control
            // stream. The scrcpy server handles more control messages, such as text and scroll.
            int type = in.readUnsignedByte();
            if (type == 2) {
                int action = in.readUnsignedByte();
                long pointer = in.readLong();
                int x = in.readInt(), y = in.readInt(), width = in.readUnsignedShort(), height = in.readUnsignedShort();
                int pressure = in.readUnsignedShort();
                in.readNBytes(8);
                System.out.println("Control: touch action=" + action + " pointer=" + pointer + " at " + x + "," + y
                        + " of " + width + "x" + height + " pressure=" + pressure);
            } else if (type == 0) {
                int action = in.readUnsignedByte();
                int keyCode = in.readInt();
                in.readNBytes(8);
                System.out.println("Control: key " + (action == 0 ? "down" : "up") + " code=" + keyCode);
            } else {
                System.out.println("Control: unknown message type " + type);
                return;
            }
        }
    }

    static void video(InputStream in, OutputStream stream) throws Exception {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream, 1 << 18));
        out.write(0);
        out.write(Arrays.copyOf("stand-in glasses single-green".getBytes(StandardCharsets.UTF_8), 64));
        out.writeInt(0x68323634);
        out.writeInt(0x80000000);
        out.writeInt(WIDTH);
        out.writeInt(HEIGHT);
        byte[] config = concat(nal(0x67, sps()), nal(0x68, pps()));
        out.writeInt(0x40000000);
        out.writeInt(0);
        out.writeInt(config.length);
        out.write(config);
        out.flush();
        long start = System.nanoTime();
        for (int frame = 0; ; frame++) {
            byte[] picture = nal(0x65, slice(frame));
            long pts = (System.nanoTime() - start) / 1000;
            out.writeInt(0x20000000 | (int) (pts >>> 32));
            out.writeInt((int) pts);
            out.writeInt(picture.length);
            out.write(picture);
            out.flush();
            Thread.sleep(100);
        }
    }

    static void audio(InputStream in, OutputStream stream) throws Exception {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(0x00616163);
        out.writeLong(1L << 63);
        out.writeInt(2);
        out.write(new byte[] {0x11, (byte) 0x90});
        // One silent AAC-LC stereo frame: a channel pair of two empty channel streams, then END.
        Bits bits = new Bits();
        bits.put(1, 3).put(0, 4).put(0, 1);
        for (int channel = 0; channel < 2; channel++) bits.put(100, 8).put(0, 1).put(0, 2).put(0, 1).put(0, 6).put(0, 1).put(0, 3);
        bits.put(7, 3).align();
        byte[] silence = bits.bytes();
        long start = System.nanoTime();
        for (long frame = 0; ; frame++) {
            long pts = frame * 1024 * 1_000_000 / 48_000;
            long wait = start + pts * 1000 - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000);
            out.writeLong(pts | 1L << 62);
            out.writeInt(silence.length);
            out.write(silence);
            out.flush();
        }
    }

    /** Baseline SPS: WIDTH x HEIGHT in macroblocks, picture order count type 2. */
    static byte[] sps() {
        Bits bits = new Bits().put(66, 8).put(0xc0, 8).put(30, 8).ue(0).ue(0).ue(2).ue(1).put(0, 1)
                .ue(WIDTH / 16 - 1).ue(HEIGHT / 16 - 1).put(1, 1).put(1, 1).put(0, 1).put(0, 1);
        return bits.trailing().bytes();
    }

    static byte[] pps() {
        Bits bits = new Bits().ue(0).ue(0).put(0, 1).put(0, 1).ue(0).ue(0).ue(0).put(0, 1).put(0, 2)
                .se(0).se(0).se(0).put(1, 1).put(0, 1).put(0, 1);
        return bits.trailing().bytes();
    }

    /** An IDR picture of I_PCM macroblocks holding the drawn frame: a gradient and a moving block. */
    static byte[] slice(int frame) {
        Bits bits = new Bits().ue(0).ue(7).ue(0).put(0, 4).ue(frame & 0xffff).put(0, 1).put(0, 1).se(0).ue(1);
        int boxX = (frame * 4) % (WIDTH - 48), boxY = HEIGHT / 2 - 24;
        for (int mbY = 0; mbY < HEIGHT / 16; mbY++) {
            for (int mbX = 0; mbX < WIDTH / 16; mbX++) {
                bits.ue(25).align();
                for (int y = 0; y < 16; y++) {
                    for (int x = 0; x < 16; x++) {
                        int px = mbX * 16 + x, py = mbY * 16 + y;
                        boolean box = px >= boxX && px < boxX + 48 && py >= boxY && py < boxY + 48;
                        bits.put(box ? 235 : 16 + (px + py + frame) % 128, 8);
                    }
                }
                for (int plane = 0; plane < 2; plane++) {
                    for (int i = 0; i < 64; i++) bits.put(plane == 0 ? 128 : 96 + mbX * 4, 8);
                }
            }
        }
        return bits.trailing().bytes();
    }

    /** A start code, the NAL header and the payload with emulation prevention bytes. */
    static byte[] nal(int header, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(payload.length + 64);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(1);
        out.write(header);
        int zeros = 0;
        for (byte value : payload) {
            if (zeros >= 2 && (value & 0xff) <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(value);
            zeros = value == 0 ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }

    static final class Bits {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int current, count;

        Bits put(long value, int width) {
            for (int i = width - 1; i >= 0; i--) {
                current = current << 1 | (int) (value >>> i & 1);
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            int length = 32 - Integer.numberOfLeadingZeros(value + 1);
            return put(0, length - 1).put(value + 1, length);
        }

        Bits se(int value) {
            return ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        Bits align() {
            while (count != 0) put(0, 1);
            return this;
        }

        Bits trailing() {
            return put(1, 1).align();
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    static byte[] mac(String label, byte[]... parts) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        mac.update(label.getBytes(StandardCharsets.US_ASCII));
        for (byte[] part : parts) mac.update(part);
        return mac.doFinal();
    }

    static Cipher cipher(int mode, SecretKeySpec key, long counter) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key, new GCMParameterSpec(128, ByteBuffer.allocate(12).putLong(4, counter).array()));
        return cipher;
    }

    static byte[] concat(byte[] first, byte[] second) {
        byte[] out = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, out, first.length, second.length);
        return out;
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte value : bytes) out.append(String.format("%02x", value & 0xff));
        return out.toString();
    }
}
