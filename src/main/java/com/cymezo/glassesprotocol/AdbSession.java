/*
 * An ADB connection to the glasses through the phone relay. connect tries each paired address on
 * RELAY_PORT, proves the pairing's session id and key in a short handshake, and from then on
 * seals every record with AES-GCM (one key per direction). Over that link it speaks the ADB wire
 * protocol: CNXN, AUTH with the RSA key kept in the app's files directory, OPEN/OKAY/WRTE/CLSE
 * streams as Channel, and sync SEND/DATA/DONE for push. A daemon reader thread hands incoming
 * messages to their channels.
 */
package com.cymezo.glassesprotocol;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Wraps one relay socket. connect builds the session and start runs the ADB handshake. A reader
 * thread then feeds Channel objects, while callers write through send, which seals each message as
 * one Link record.
 */
public final class AdbSession implements Closeable {
    /** The one TCP port the phone relay listens on. */
    public static final int RELAY_PORT = 27183;
    /**
     * Sent first in the Link handshake, ahead of the session id and the tablet nonce.
     */
    static final byte[] HANDSHAKE_MAGIC = "GRL1".getBytes(StandardCharsets.US_ASCII);
    /**
     * ADB command words as they sit in the little-endian header; read requires the header's last
     * word to be the bitwise NOT of one of these.
     */
    private static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f,
            OKAY = 0x59414b4f, CLSE = 0x45534c43, WRTE = 0x45545257;
    private static final int VERSION = 0x01000001;
    /**
     * Our own payload ceiling: announced in CNXN and enforced on every incoming message in read
     * (256 KiB).
     */
    private static final int MAX_PAYLOAD = 256 * 1024;
    /**
     * AUTH arg0 values: the glasses send a token, and the tablet answers with a signature or, when
     * that was not accepted, its public key.
     */
    private static final int AUTH_TOKEN = 1, AUTH_SIGNATURE = 2, AUTH_PUBLIC_KEY = 3;
    /** DER prefix of a SHA-1 DigestInfo: ADB signs its 20-byte token as if it were a SHA-1 digest. */
    private static final byte[] SHA1_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03,
            0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};

    /** The relay addresses and the secrets shared with the phone. */
    public static final class Pairing {
        /**
         * Must equal the first field of the code exactly; parse rejects any other tag.
         */
        private static final String TAG = "glasses-relay/1";
        public final String[] addresses;
        /**
         * 32-byte HMAC key used for the handshake proofs and for deriving both AES keys.
         */
        final byte[] key;
        /**
         * 16-byte session id, sent as is in the hello and mixed into both proofs.
         */
        final byte[] session;

        public Pairing(String[] addresses, byte[] key, byte[] session) {
            // The arrays are cloned, so the caller cannot change a pairing after building it.
            this.addresses = addresses.clone();
            this.key = key.clone();
            this.session = session.clone();
        }

        /** Reads the phone code {@code glasses-relay/1|addr,addr|key-hex64|session-hex32}. */
        public static Pairing parse(String text) throws IOException {
            String[] fields = text == null ? new String[0] : text.trim().split("\\|", -1);
            if (fields.length != 4 || !TAG.equals(fields[0])) throw invalid();
            // An empty address field splits into one empty string, which validAddress rejects, so
            // a parsed pairing has at least one address.
            String[] addresses = fields[1].split(",", -1);
            for (String address : addresses) if (!validAddress(address)) throw invalid();
            return new Pairing(addresses, hex(fields[2], 32), hex(fields[3], 16));
        }

        /** Dotted IPv4 only: four decimal parts from 0 to 255. */
        public static boolean validAddress(String text) {
            // The regex caps each part at three digits, so parseInt cannot overflow; leading zeros
            // such as 010 pass and read as decimal 10.
            if (text == null || !text.matches("(\\d{1,3}\\.){3}\\d{1,3}")) return false;
            for (String part : text.split("\\.")) if (Integer.parseInt(part) > 255) return false;
            return true;
        }

        /** Puts a non-empty fallback address first; an empty one leaves the pairing as it is. */
        public Pairing withPreferredAddress(String address) {
            if (address == null || address.isEmpty()) return this;
            // LinkedHashSet keeps insertion order and drops the later duplicate. With addresses
            // [A, B], preferring B gives [B, A], and preferring C gives [C, A, B].
            LinkedHashSet<String> ordered = new LinkedHashSet<>();
            ordered.add(address);
            ordered.addAll(Arrays.asList(addresses));
            return new Pairing(ordered.toArray(new String[0]), key, session);
        }

        private static byte[] hex(String text, int length) throws IOException {
            // Length is checked first, so 32 bytes need exactly 64 hex digits; upper and lower
            // case are both accepted.
            if (text.length() != length * 2 || !text.matches("[0-9a-fA-F]+")) throw invalid();
            byte[] value = new byte[length];
            // Each pair of digits becomes one byte: "0aFF" gives 0x0a then 0xff. The cast keeps
            // the bits of values above 127.
            for (int i = 0; i < length; i++) value[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
            return value;
        }

        private static IOException invalid() {
            return new IOException("投屏码无效，请扫描手机上显示的眼镜投屏码。");
        }
    }

    /** One ADB stream. Reads end at the remote close; writes wait for each OKAY. */
    public final class Channel implements Closeable {
        /**
         * Id this side chose for the stream; it is the key in channels.
         */
        final int local;
        /**
         * Set by deliver on the reader thread and read by send on writer threads, hence volatile.
         */
        volatile int remote;
        /**
         * WRTE payloads in arrival order, guarded by the Channel monitor like the flags below.
         */
        private final ArrayDeque<byte[]> received = new ArrayDeque<>();
        private int readOffset;
        /**
         * acknowledged starts true so the first write goes out at once. Each write clears it and
         * the next OKAY sets it, so one WRTE is in flight per channel.
         */
        private boolean opened, closed, acknowledged = true;
        private final InputStream input = new InputStream() {
            @Override public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override public int read(byte[] buffer, int offset, int length) throws IOException {
                synchronized (Channel.this) {
                    while (received.isEmpty() && !closed) waitQuietly();
                    byte[] head = received.peekFirst();
                    if (head == null) return -1;
                    // Copies at most the rest of the head entry, so one call never spans two
                    // payloads. A 10-byte head with 4 bytes already read, asked for 100, returns
                    // 6.
                    int count = Math.min(length, head.length - readOffset);
                    System.arraycopy(head, readOffset, buffer, offset, count);
                    readOffset += count;
                    if (readOffset == head.length) {
                        received.removeFirst();
                        readOffset = 0;
                    }
                    return count;
                }
            }
        };

        Channel(int local) {
            this.local = local;
        }

        public InputStream input() {
            return input;
        }

        public void write(byte[] data) throws IOException {
            // Splits data into WRTE messages of at most maxPayload bytes. With maxPayload 4096,
            // 10000 bytes go as 4096, 4096 and 1808; empty data sends nothing.
            for (int offset = 0; offset < data.length; offset += maxPayload) {
                byte[] chunk = Arrays.copyOfRange(data, offset, Math.min(data.length, offset + maxPayload));
                synchronized (this) {
                    while (!acknowledged && !closed) waitQuietly();
                    if (closed) throw new IOException("通道已关闭");
                    acknowledged = false;
                }
                // send runs outside the monitor, so deliver on the reader thread is not held up by
                // this link write.
                send(WRTE, local, remote, chunk);
            }
        }

        public synchronized boolean isClosed() {
            return closed;
        }

        @Override public void close() {
            boolean notify;
            synchronized (this) {
                // A CLSE goes out only for a stream the glasses opened and that is not yet closed,
                // so a second close, or a close after the remote CLSE, sends nothing.
                notify = opened && !closed;
                closed = true;
                notifyAll();
            }
            // Once removed, readLoop no longer routes messages here and answers late WRTEs for
            // this id with CLSE.
            channels.remove(local);
            if (notify) {
                // A send failure is ignored because the channel is already closed locally.
                try { send(CLSE, local, remote, new byte[0]); } catch (IOException ignored) {}
            }
        }

        synchronized void deliver(int command, int from, byte[] payload) {
            if (command == OKAY) {
                // The first OKAY answers OPEN and carries the glasses' id for the stream; later
                // OKAYs only acknowledge writes.
                if (!opened) remote = from;
                opened = true;
                acknowledged = true;
            } else if (command == WRTE) {
                // Empty payloads are not queued, so read never meets an empty head and returns 0.
                if (payload.length > 0) received.addLast(payload);
            } else if (command == CLSE) {
                // Remote close: blocked readers drain what is queued and then get -1, and blocked
                // writers get an IOException.
                closed = true;
                channels.remove(local);
            }
            notifyAll();
        }

        private synchronized void awaitOpen(long deadlineNanos) throws IOException {
            while (!opened && !closed) {
                long left = deadlineNanos - System.nanoTime();
                if (left <= 0) break;
                try {
                    // wait(0) would wait without limit, so the timeout is at least 1 ms. With 0.4
                    // ms left it waits 1 ms, and the next pass breaks.
                    wait(Math.max(1, TimeUnit.NANOSECONDS.toMillis(left)));
                } catch (InterruptedException interrupted) {
                    // An interrupt ends the wait with the flag kept set; it becomes the refusal
                    // below unless the OKAY already came.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // Covers timeout, interrupt and a CLSE answering OPEN. The id is dropped so later
            // messages for it are not routed here.
            if (!opened) {
                closed = true;
                channels.remove(local);
                throw new IOException("眼镜拒绝了服务");
            }
        }

        /**
         * Must be called while holding the Channel monitor, as every caller does.
         */
        private void waitQuietly() throws IOException {
            try {
                wait();
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new IOException("已中断", interrupted);
            }
        }
    }

    private final Socket socket;
    private final Link link;
    /**
     * Keyed by local id; readLoop looks up each incoming message's arg1 here.
     */
    private final Map<Integer, Channel> channels = new ConcurrentHashMap<>();
    private volatile boolean closed;
    /**
     * Next local stream id, handed out under the channels lock in open.
     */
    private int nextLocal = 1;
    /**
     * Largest WRTE payload Channel.write sends; it is 4096 until the glasses' CNXN sets it in
     * start.
     */
    private int maxPayload = 4096;

    private AdbSession(Socket socket, Link link) {
        this.socket = socket;
        this.link = link;
    }

    public static AdbSession connect(Context context, Pairing pairing, Consumer<String> authorization,
            BooleanSupplier closed) throws Exception {
        IOException last = null;
        // Addresses are tried in pairing order, and the first that completes both handshakes is
        // returned.
        for (String address : pairing.addresses) {
            if (closed.getAsBoolean()) throw new IOException("连接已关闭");
            Socket socket = new Socket();
            // The watcher polls the caller's flag every 200 ms. Once the flag is true it closes
            // the socket, which makes a blocked connect or handshake read in this attempt fail.
            Thread watch = new Thread(() -> {
                while (!socket.isClosed() && !closed.getAsBoolean()) {
                    try { Thread.sleep(200); } catch (InterruptedException done) { return; }
                }
                try { socket.close(); } catch (IOException ignored) {}
            }, "pad-adb-connect");
            // Daemon, so a watcher still polling never keeps the process alive.
            watch.setDaemon(true);
            watch.start();
            try {
                // Each address gets a 3-second connect timeout.
                socket.connect(new InetSocketAddress(address, RELAY_PORT), 3000);
                socket.setTcpNoDelay(true);
                AdbSession session = new AdbSession(socket, Link.open(socket, pairing));
                session.start(context, authorization, closed);
                // The interrupt wakes the watcher from its sleep, and it returns without closing
                // the socket, which now belongs to the session.
                watch.interrupt();
                return session;
            } catch (IOException failure) {
                watch.interrupt();
                try { socket.close(); } catch (IOException ignored) {}
                // A failure caused by the caller closing is reported as closed instead of moving
                // on to the next address.
                if (closed.getAsBoolean()) throw new IOException("连接已关闭");
                // Only the latest failure is kept, as the cause of the final error.
                last = failure;
            }
        }
        throw new IOException("无法连接手机，请确认两台设备在同一 Wi-Fi。", last);
    }

    private void start(Context context, Consumer<String> authorization, BooleanSupplier stop)
            throws IOException, GeneralSecurityException {
        // The pair is kept in adbkey and adbkey.pub under the app's files directory, so the same
        // key is offered on every connection.
        KeyPair keys = loadKeys(new File(context.getFilesDir(), "adbkey"));
        // CNXN carries VERSION in arg0, our MAX_PAYLOAD in arg1 and a NUL-terminated system
        // identity.
        send(CNXN, VERSION, MAX_PAYLOAD, "host::\0".getBytes(StandardCharsets.UTF_8));
        boolean signed = false;
        // Loops until the glasses answer CNXN; the only other message accepted here is an AUTH
        // token.
        while (true) {
            Message message = read();
            if (message.command == CNXN) {
                // The glasses' arg1 is clamped to 256..MAX_PAYLOAD, so 1048576 becomes 262144 and
                // 100 becomes 256.
                maxPayload = Math.max(256, Math.min(MAX_PAYLOAD, message.arg1));
                break;
            }
            if (message.command != AUTH || message.arg0 != AUTH_TOKEN) throw new IOException("眼镜 ADB 响应无效");
            // The first token is signed with the stored key. Any later token means the signature
            // was not accepted, so the public key is sent and authorization asks the user to allow
            // it on the glasses while the loop waits.
            if (!signed) {
                // NONEwithRSA pads and signs the given bytes as they are, so prefix plus token are
                // signed as a SHA-1 DigestInfo.
                Signature signature = Signature.getInstance("NONEwithRSA");
                signature.initSign(keys.getPrivate());
                signature.update(SHA1_INFO);
                signature.update(message.payload);
                send(AUTH, AUTH_SIGNATURE, 0, signature.sign());
                signed = true;
            } else {
                // Appended to the key text, after a space, and ended with NUL.
                String user = " pad@" + context.getPackageName() + "\0";
                send(AUTH, AUTH_PUBLIC_KEY, 0, (publicKeyText((RSAPublicKey) keys.getPublic()) + user)
                        .getBytes(StandardCharsets.UTF_8));
                authorization.accept("请在眼镜上允许 USB 调试");
            }
        }
        // The reader starts only after the handshake, so start's own read calls never compete with
        // it on the Link.
        Thread reader = new Thread(this::readLoop, "pad-adb-reader");
        reader.setDaemon(true);
        reader.start();
    }

    private static KeyPair loadKeys(File file) throws IOException, GeneralSecurityException {
        File publicFile = new File(file.getPath() + ".pub");
        KeyFactory factory = KeyFactory.getInstance("RSA");
        // Stored keys are reused only when both files exist; otherwise a new 2048-bit pair
        // replaces both files.
        if (file.isFile() && publicFile.isFile()) {
            return new KeyPair(
                    factory.generatePublic(new X509EncodedKeySpec(Files.readAllBytes(publicFile.toPath()))),
                    factory.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(file.toPath()))));
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        // The public key is written as X.509 and the private key as PKCS#8, the forms the specs
        // above read back.
        Files.write(publicFile.toPath(), keys.getPublic().getEncoded());
        Files.write(file.toPath(), keys.getPrivate().getEncoded());
        return keys;
    }

    /** ADB's public key text: base64 of {len, n0inv, n[64], rr[64], exponent}, little-endian words. */
    private static String publicKeyText(RSAPublicKey key) {
        // 64 words of 32 bits match the 2048-bit modulus loadKeys generates.
        int words = 64;
        BigInteger n = key.getModulus();
        BigInteger word = BigInteger.ONE.shiftLeft(32);
        // rr is R squared mod n with R = 2^2048, the Montgomery constant of this layout.
        BigInteger rr = BigInteger.ONE.shiftLeft(words * 32).pow(2).mod(n);
        // 4 * (3 + 128) = 524 bytes: three single words plus n and rr.
        ByteBuffer out = ByteBuffer.allocate(4 * (3 + 2 * words)).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(words);
        // n0inv is -n^-1 mod 2^32, taken from n's low word; an RSA modulus is odd, so the inverse
        // exists.
        out.putInt(n.mod(word).modInverse(word).negate().mod(word).intValue());
        // Words go least significant first, and intValue keeps the low 32 bits of each shifted
        // value.
        for (int i = 0; i < words; i++) out.putInt(n.shiftRight(32 * i).mod(word).intValue());
        for (int i = 0; i < words; i++) out.putInt(rr.shiftRight(32 * i).mod(word).intValue());
        out.putInt(key.getPublicExponent().intValue());
        return Base64.getEncoder().encodeToString(out.array());
    }

    private void readLoop() {
        try {
            while (!closed) {
                Message message = read();
                // An incoming arg1 is our local id, and arg0 is the glasses' id for the stream.
                Channel channel = channels.get(message.arg1);
                // Each WRTE is acknowledged on arrival, before anyone reads it, so the glasses
                // keep sending while data queues in the channel.
                if (message.command == WRTE && channel != null) send(OKAY, channel.local, message.arg0, new byte[0]);
                // A WRTE for an unknown or closed stream is answered with CLSE; other messages for
                // unknown ids are dropped.
                if (channel != null) channel.deliver(message.command, message.arg0, message.payload);
                else if (message.command == WRTE) send(CLSE, 0, message.arg0, new byte[0]);
            }
        } catch (IOException ended) {
            // The link is gone: close() below ends every channel.
        } finally {
            // Any exit, a link failure included, closes the session and wakes every channel.
            close();
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public Channel open(String service) throws IOException {
        return open(service, System.nanoTime() + TimeUnit.SECONDS.toNanos(10));
    }

    public Channel open(String service, long deadlineNanos) throws IOException {
        if (closed) throw new IOException("连接已关闭");
        Channel channel;
        synchronized (channels) {
            // The counter is read and advanced under the channels lock, so concurrent opens get
            // distinct ids.
            channel = new Channel(nextLocal++);
        }
        // Registered before OPEN goes out, so the reader can route the OKAY even if it arrives
        // before awaitOpen starts waiting.
        channels.put(channel.local, channel);
        send(OPEN, channel.local, 0, (service + "\0").getBytes(StandardCharsets.UTF_8));
        channel.awaitOpen(deadlineNanos);
        return channel;
    }

    /** Stores the stream at the remote path with mode 0644 through the sync service. */
    public void push(InputStream content, String remote) throws IOException {
        // try-with-resources closes the sync stream on both success and failure.
        try (Channel sync = open("sync:")) {
            // 420 is octal 0644 written in decimal, sent after the comma in the path.
            sync.write(syncRequest("SEND", (remote + ",420").getBytes(StandardCharsets.UTF_8)));
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = content.read(buffer)) != -1) sync.write(syncRequest("DATA", Arrays.copyOf(buffer, count)));
            ByteBuffer done = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            // DONE carries the modification time in seconds where a length would be.
            done.put("DONE".getBytes(StandardCharsets.US_ASCII)).putInt((int) (System.currentTimeMillis() / 1000));
            sync.write(done.array());
            DataInputStream reply = new DataInputStream(sync.input());
            byte[] header = new byte[8];
            // The reply starts with one 8-byte header. OKAY ends the push; any other id is a
            // failure followed by a little-endian message length.
            reply.readFully(header);
            String id = new String(header, 0, 4, StandardCharsets.US_ASCII);
            if (!"OKAY".equals(id)) {
                int length = ByteBuffer.wrap(header, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                // At most 4096 bytes of the message are read, and a negative length reads nothing.
                byte[] text = new byte[Math.max(0, Math.min(length, 4096))];
                reply.readFully(text);
                throw new IOException("推送失败：" + new String(text, StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] syncRequest(String id, byte[] data) {
        ByteBuffer out = ByteBuffer.allocate(8 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        // The layout is a 4-byte ASCII id, a little-endian length, then the data, so DATA with 3
        // bytes makes 11 bytes.
        out.put(id.getBytes(StandardCharsets.US_ASCII)).putInt(data.length).put(data);
        return out.array();
    }

    @Override public void close() {
        // Closing the socket makes the reader's next read fail, so readLoop ends and repeats these
        // steps on the already closed socket.
        closed = true;
        try { socket.close(); } catch (IOException ignored) {}
        // Iterates over a copy because Channel.close removes each entry from the map.
        for (Channel channel : new ArrayList<>(channels.values())) {
            synchronized (channel) {
                // Clearing opened keeps Channel.close from sending CLSE over the socket just
                // closed; the channel is still marked closed and its waiters are woken.
                channel.opened = false;
            }
            channel.close();
        }
    }

    private static final class Message {
        int command, arg0, arg1;
        byte[] payload;
    }

    private void send(int command, int arg0, int arg1, byte[] payload) throws IOException {
        // Header of six little-endian words: command, arg0, arg1, length, checksum and the NOT of
        // command.
        ByteBuffer out = ByteBuffer.allocate(24 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        int sum = 0;
        // Checksum is the unsigned sum of payload bytes, so {1, 255} gives 256.
        for (byte value : payload) sum += value & 0xff;
        out.putInt(command).putInt(arg0).putInt(arg1).putInt(payload.length).putInt(sum).putInt(~command).put(payload);
        // Each ADB message becomes one sealed record. Link.write is synchronized, so messages from
        // the reader and writer threads do not interleave.
        link.write(out.array());
    }

    private Message read() throws IOException {
        // readFully joins records as needed, so a header or payload may span record boundaries.
        ByteBuffer header = ByteBuffer.wrap(link.readFully(24)).order(ByteOrder.LITTLE_ENDIAN);
        Message message = new Message();
        message.command = header.getInt();
        message.arg0 = header.getInt();
        message.arg1 = header.getInt();
        int length = header.getInt();
        // The checksum word is skipped.
        header.getInt();
        // Checked before any payload is read: the last word must be NOT command, and the length
        // must be within 0..MAX_PAYLOAD.
        if (header.getInt() != ~message.command || length < 0 || length > MAX_PAYLOAD) {
            throw new IOException("眼镜 ADB 数据无效");
        }
        message.payload = link.readFully(length);
        return message;
    }

    /**
     * The sealed relay link. The tablet sends the magic, the session id and a nonce; the phone
     * answers with its nonce and an HMAC proof over both; the tablet answers with its own proof.
     * Each direction then uses AES-GCM records (4-byte length, sealed bytes) with a counter nonce.
     */
    static final class Link {
        private final DataInputStream input;
        private final OutputStream output;
        /**
         * One key per direction, each with its own counter below, so a key never meets the same
         * nonce twice while the counter runs.
         */
        private final SecretKeySpec sendKey, receiveKey;
        /**
         * Per-direction record counters used as GCM nonces; both ends must advance them in the
         * same record order.
         */
        private long sent, received;
        /**
         * Plaintext of the last record not yet consumed by readFully; pendingOffset marks the next
         * unread byte.
         */
        private byte[] pending = new byte[0];
        private int pendingOffset;

        private Link(Socket socket, SecretKeySpec sendKey, SecretKeySpec receiveKey) throws IOException {
            this.input = new DataInputStream(socket.getInputStream());
            this.output = socket.getOutputStream();
            this.sendKey = sendKey;
            this.receiveKey = receiveKey;
        }

        static Link open(Socket socket, Pairing pairing) throws IOException {
            try {
                byte[] tabletNonce = new byte[16];
                new SecureRandom().nextBytes(tabletNonce);
                OutputStream output = socket.getOutputStream();
                ByteArrayOutputStream hello = new ByteArrayOutputStream();
                hello.write(HANDSHAKE_MAGIC);
                // The hello is 36 bytes: 4 of magic, 16 of session id and 16 of nonce.
                hello.write(pairing.session);
                hello.write(tabletNonce);
                output.write(hello.toByteArray());
                output.flush();
                DataInputStream input = new DataInputStream(socket.getInputStream());
                byte[] phoneNonce = new byte[16];
                byte[] proof = new byte[32];
                input.readFully(phoneNonce);
                input.readFully(proof);
                // The phone's proof is HMAC-SHA256 under the pairing key over label, session and
                // both nonces, so a wrong key fails here. isEqual takes the same time wherever the
                // bytes differ.
                if (!MessageDigest.isEqual(proof, mac(pairing.key, "relay-phone", pairing.session, tabletNonce, phoneNonce))) {
                    throw new IOException("手机投屏码已失效，请重新扫描。");
                }
                // A different label means the phone's proof cannot be sent back as the tablet's.
                output.write(mac(pairing.key, "relay-tablet", pairing.session, tabletNonce, phoneNonce));
                output.flush();
                // Both AES keys are 32-byte HMAC outputs, so AES-256, and they depend on both
                // fresh nonces, giving new keys on each connection.
                return new Link(socket,
                        new SecretKeySpec(mac(pairing.key, "tablet-to-phone", tabletNonce, phoneNonce), "AES"),
                        new SecretKeySpec(mac(pairing.key, "phone-to-tablet", tabletNonce, phoneNonce), "AES"));
            } catch (EOFException closed) {
                // The phone closing mid-handshake surfaces as EOFException and is reported as a
                // refused connection.
                throw new IOException("手机拒绝了连接", closed);
            }
        }

        static byte[] mac(byte[] key, String label, byte[]... parts) throws IOException {
            try {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(key, "HmacSHA256"));
                // Label and parts are concatenated without separators; every part passed here has
                // a fixed length.
                mac.update(label.getBytes(StandardCharsets.US_ASCII));
                for (byte[] part : parts) mac.update(part);
                return mac.doFinal();
            } catch (GeneralSecurityException failure) {
                throw new IOException(failure);
            }
        }

        private static Cipher cipher(int mode, SecretKeySpec key, long counter) throws IOException {
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // The 12-byte nonce is four zero bytes, then the counter as a big-endian long:
                // counter 5 gives eleven zero bytes then 0x05. The tag is 128 bits.
                cipher.init(mode, key, new GCMParameterSpec(128, ByteBuffer.allocate(12).putLong(4, counter).array()));
                return cipher;
            } catch (GeneralSecurityException failure) {
                throw new IOException(failure);
            }
        }

        /**
         * Synchronized so the counter and the write order agree, since the phone decrypts with its
         * own counter in arrival order.
         */
        synchronized void write(byte[] data) throws IOException {
            try {
                byte[] sealed = cipher(Cipher.ENCRYPT_MODE, sendKey, sent++).doFinal(data);
                // Frame: a 4-byte big-endian length, then the ciphertext with its 16-byte tag.
                output.write(ByteBuffer.allocate(4 + sealed.length).putInt(sealed.length).put(sealed).array());
                output.flush();
            } catch (GeneralSecurityException failure) {
                throw new IOException(failure);
            }
        }

        byte[] readFully(int length) throws IOException {
            byte[] out = new byte[length];
            for (int offset = 0; offset < length;) {
                if (pendingOffset == pending.length) {
                    // A new record is read only once pending is used up.
                    int size = input.readInt();
                    // 16 bytes is a sealed empty record, just the tag. Sizes above 2 MiB are
                    // refused before allocating.
                    if (size < 16 || size > (1 << 21)) throw new IOException("手机链路数据无效");
                    byte[] sealed = new byte[size];
                    input.readFully(sealed);
                    try {
                        // A failed tag check, including a reordered or replayed record, ends the
                        // link with an IOException.
                        pending = cipher(Cipher.DECRYPT_MODE, receiveKey, received++).doFinal(sealed);
                    } catch (GeneralSecurityException forged) {
                        throw new IOException("手机链路校验失败", forged);
                    }
                    pendingOffset = 0;
                }
                // Leftover plaintext stays in pending, so a 100-byte record read with
                // readFully(24) leaves 76 bytes for the next call.
                int count = Math.min(length - offset, pending.length - pendingOffset);
                System.arraycopy(pending, pendingOffset, out, offset, count);
                pendingOffset += count;
                offset += count;
            }
            return out;
        }
    }
}
