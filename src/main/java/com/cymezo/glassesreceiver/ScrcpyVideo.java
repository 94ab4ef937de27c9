/*
 * Starts a scrcpy server on the glasses over an AdbSession, decodes its H.264 stream onto a
 * Surface, and exposes touch, key, swipe and launcher-menu control. run() pushes the server jar,
 * launches it, connects the video and then the control socket, and hands the stream to decode(),
 * which feeds MediaCodec and calls keepPacket() for each packet. keepPacket() holds the packets
 * since the last key frame under recordingLock, so a recording started later can be primed with
 * them. close() may be called from another thread: it sets stopped and closes the channels, which
 * ends the blocking reads in run() and decode().
 */
package com.cymezo.glassesreceiver;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.genymobile.scrcpy.model.HudDisplayMode;
import com.cymezo.glassesprotocol.AdbSession;
import com.cymezo.ui.GlassesCapture;
import com.cymezo.ui.LauncherNavigation;
import com.cymezo.vision.GlassesCamera;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/** 通过 AdbSession 启动 scrcpy 服务端，接收并解码其 H.264 视频流，同时提供触控控制。 */
final class ScrcpyVideo implements Closeable {
    /**
     * Callbacks from the decoder: size() on every size header, monochrome() once after the device
     * name is read, and rendered() on the main looper for each frame shown.
     */
    interface FrameListener {
        void size(int width, int height);
        void rendered();
        void monochrome(boolean monochrome);
    }

    private final Context context;
    private final Surface surface;
    private final Consumer<String> status;
    private final FrameListener video;
    private final AtomicBoolean probing = new AtomicBoolean();
    private final ExecutorService navigation = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "pad-menu-probe");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Guards recent, recentBytes, codecConfig, recording and the recording size, which are written
     * by the decode thread and read by callers of startRecording.
     */
    private final Object recordingLock = new Object();
    private final ArrayList<GlassesCapture.Packet> recent = new ArrayList<>();
    private volatile boolean stopped;
    private volatile AdbSession.Channel streamChannel;
    private volatile TouchControl touchControl;
    private volatile AdbSession navigationSession;
    private volatile String navigationScript = "";
    private volatile int menuContext;
    private volatile long contextReadAt;
    private volatile GlassesCamera.Source visionSource;
    private GlassesCapture.Recording recording;
    private byte[] codecConfig;
    private int recordingWidth;
    private int recordingHeight;
    private int recentBytes;

    GlassesCamera.Source visionSource() {
        // Returns null once stopped, even if run() has not yet cleared the field.
        return stopped ? null : visionSource;
    }

    ScrcpyVideo(Context context, Surface surface, Consumer<String> status, FrameListener video) {
        this.context = context;
        this.surface = surface;
        this.status = status;
        this.video = video;
    }

    void startRecording(GlassesCapture.Recording next) {
        // Holding the lock while replaying and assigning keeps any new packet from being missed or
        // sent twice between the replay and the switch to live packets.
        synchronized (recordingLock) {
            if (stopped) return;
            if (!recent.isEmpty()) {
                // The preroll length is the pts span of the buffered group; for example, packets
                // at 1000000 and 1966666 give 966666.
                next.setPreroll(recent.get(recent.size() - 1).pts - recent.get(0).pts);
            }
            for (GlassesCapture.Packet packet: recent) {
                // The buffered packets are passed with the last argument true; live packets from
                // keepPacket pass false.
                next.accept(packet, codecConfig, recordingWidth, recordingHeight, true);
            }
            recording = next;
        }
    }

    void stopRecording(GlassesCapture.Recording current) {
        synchronized (recordingLock) {
            // Clears only the recording it was given, so a stale stop cannot end a newer
            // recording.
            if (recording == current) recording = null;
        }
    }

    private void keepPacket(byte[] data, long pts, boolean config, boolean keyFrame) {
        synchronized (recordingLock) {
            // Config packets are kept apart and passed with every later packet, so they are never
            // counted in the buffer.
            if (config) {
                codecConfig = data;
                return;
            }
            GlassesCapture.Packet packet = new GlassesCapture.Packet(data, pts, keyFrame);
            // Each key frame starts a new group, because the buffer must begin with a frame that
            // decodes on its own.
            if (keyFrame) {
                recent.clear();
                recentBytes = 0;
            }
            // A group is kept only while it is under 60 packets and 8 MiB. At 30 fps with one key
            // frame per second, a group is about 30 packets. If a group overflows, the buffer
            // empties and stays empty until the next key frame.
            if ((keyFrame || !recent.isEmpty()) && recent.size() < 60
                    && recentBytes + data.length < 8 * 1024 * 1024) {
                recent.add(packet);
                recentBytes += data.length;
            } else if (!recent.isEmpty()) {
                recent.clear();
                recentBytes = 0;
            }
            if (recording != null) {
                recording.accept(packet, codecConfig, recordingWidth, recordingHeight, false);
            }
        }
    }

    void run(PlaybackLink link) throws Exception {
        if (stopped) return;
        AdbSession session = link.ready(context, status);
        if (stopped) return;
        try (InputStream asset = context.getAssets().open("launcher-menu.sh")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            int count;
            while ((count = asset.read(buffer)) != -1) output.write(buffer, 0, count);
            navigationScript = new String(output.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException error) {
            Log.w("LeqiPad", "Cannot load launcher navigation", error);
        }
        // Masks to 31 bits and formats as 8 hex digits; for example, 0xdeadbeef becomes
        // "5eadbeef". The same id names both the pushed jar and the abstract socket.
        String scid = String.format(Locale.ROOT, "%08x", new SecureRandom().nextInt() & 0x7fffffff);
        String remote = "/data/local/tmp/leqi-pad-scrcpy-" + scid + ".jar";
        status.accept("正在加载眼镜投屏组件…");
        try (InputStream asset = context.getAssets().open("scrcpy-server")) {
            session.push(asset, remote);
        }
        if (stopped) return;
        String command = "CLASSPATH=" + remote + " app_process / com.genymobile.scrcpy.Server 5.0.1"
                + " scid=" + scid
                + " log_level=info audio=false clipboard_autosync=false tunnel_forward=true control=true"
                + " video_bit_rate=12000000 max_fps=30 max_size=0 downsize_on_error=false"
                + " video_codec_options=i-frame-interval:int=1,leqi-single-green:int=1";
        try (AdbSession.Channel server = session.open("shell:" + command)) {
            StringBuffer log = new StringBuffer();
            Thread logThread = new Thread(() -> readLogs(server.input(), log), "pad-scrcpy-log");
            logThread.setDaemon(true);
            logThread.start();
            AdbSession.Channel socket = null;
            // Up to 25 attempts 160 ms apart, about 4 s in all, give the server time to create its
            // socket. The loop stops early if the session closes or close() is called.
            for (int attempt = 0; attempt < 25 && !stopped && !session.isClosed(); attempt++) {
                try {
                    socket = session.open("localabstract:scrcpy_" + scid);
                    break;
                } catch (IOException retry) {
                    Thread.sleep(160);
                }
            }
            if (socket == null) {
                // A stop during startup returns quietly instead of reporting a failure.
                if (stopped) return;
                Log.w("LeqiPad", "scrcpy startup failed: " + log);
                throw new IOException("眼镜投屏组件没有启动");
            }
            streamChannel = socket;
            try (AdbSession.Channel video = socket) {
                if (stopped) return;
                DataInputStream input = new DataInputStream(new BufferedInputStream(video.input()));
                // The first byte on the video socket must be zero before anything else is read.
                if (input.readUnsignedByte() != 0) throw new IOException("眼镜投屏握手无效");
                // The control socket is opened only after the video handshake, so the first
                // connection accepted on the socket name is the video one.
                touchControl = new TouchControl(session.open("localabstract:scrcpy_" + scid), this::readMenu);
                if (stopped) return;
                navigationSession = session;
                visionSource = new GlassesCamera.Source(session, context, "scrcpy-server");
                refreshMenu();
                decode(input);
            } catch (IOException error) {
                // When close() ends the stream, the IOException is swallowed. Otherwise the log
                // thread gets a moment to collect the server output before the error is thrown.
                if (!stopped) {
                    logThread.join(250);
                    Log.w("LeqiPad", "scrcpy stopped: " + log);
                    throw error;
                }
            } finally {
                // Clears the shared state so that the control methods and visionSource() stop
                // using a dead session.
                streamChannel = null;
                navigationSession = null;
                visionSource = null;
                navigation.shutdownNow();
                TouchControl control = touchControl;
                if (control != null) control.close();
                touchControl = null;
                logThread.join(650);
            }
        }
    }

    private static void readLogs(InputStream input, StringBuffer log) {
        try {
            byte[] buffer = new byte[1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                log.append(new String(buffer, 0, count, StandardCharsets.UTF_8));
                // Keeps only the last 8192 characters of server output.
                if (log.length() > 8192) log.delete(0, log.length() - 8192);
            }
        } catch (IOException ignored) {
        }
    }

    private void decode(DataInputStream input) throws IOException {
        byte[] nameBytes = new byte[64];
        input.readFully(nameBytes);
        // The 64-byte name is read before the codec id. Any id other than this constant is
        // rejected as not H.264.
        if (input.readInt() != 0x68323634) throw new IOException("眼镜没有提供 H.264 视频");
        int nameLength = 0;
        while (nameLength < nameBytes.length && nameBytes[nameLength] != 0) nameLength++;
        String deviceName = new String(nameBytes, 0, nameLength, StandardCharsets.UTF_8);
        video.monochrome(HudDisplayMode.fromModel(deviceName) == HudDisplayMode.SINGLE_GREEN);
        MediaCodec codec = null;
        int width = 0;
        int height = 0;
        long firstPts = -1;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (!stopped) {
                int rawPts = input.readInt();
                int first = input.readInt();
                int second = input.readInt();
                // A negative first word marks a size header. It resets the decoder, the buffered
                // packets and the config, and restarts the pts base.
                if (rawPts < 0) {
                    width = first;
                    height = second;
                    // Sizes outside 1 to 3840 on either side are rejected.
                    if (width < 1 || height < 1 || width > 3840 || height > 3840) {
                        throw new IOException("眼镜画面尺寸无效");
                    }
                    if (codec != null) {
                        codec.release();
                        codec = null;
                    }
                    synchronized (recordingLock) {
                        recordingWidth = width;
                        recordingHeight = height;
                        codecConfig = null;
                        recent.clear();
                        recentBytes = 0;
                    }
                    video.size(width, height);
                    firstPts = -1;
                    continue;
                }
                int packetSize = second;
                // A frame that arrives before any size header (width 0) is invalid.
                if (packetSize < 1 || packetSize > 4 * 1024 * 1024 || width == 0) {
                    throw new IOException("眼镜视频帧无效");
                }
                byte[] packet = new byte[packetSize];
                input.readFully(packet);
                // Bit 30 marks codec config, and bit 29 marks a key frame.
                boolean config = (rawPts & 0x40000000) != 0;
                if (codec == null) {
                    codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                    MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2 * 1024 * 1024);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
                    codec.configure(format, surface, null, 0);
                    codec.setOnFrameRenderedListener((ignored, ignoredPresentation, ignoredNanoTime) -> video.rendered(), new Handler(Looper.getMainLooper()));
                    codec.start();
                }
                // Waits up to 10 ms at a time for an input buffer and drains output between tries.
                // If close() is called first, the packet is dropped.
                while (true) {
                    drain(codec, info, 0);
                    int inputIndex = codec.dequeueInputBuffer(10_000);
                    if (inputIndex >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(inputIndex);
                        if (buffer == null || packetSize > buffer.capacity()) throw new IOException("视频帧超出解码容量");
                        buffer.clear();
                        buffer.put(packet);
                        // The low 29 bits of the first word are the high half of the pts, and the
                        // next word is the low half. For example, 0x20000001 and 0x10 give a key
                        // frame at pts 4294967312.
                        long pts = ((long) (rawPts & 0x1fffffff) << 32) | (first & 0xffffffffL);
                        boolean keyFrame = (rawPts & 0x20000000) != 0;
                        keepPacket(packet, pts, config, keyFrame);
                        if (!config && firstPts < 0) firstPts = pts;
                        // Presentation time counts from the first non-config packet and is clamped
                        // at zero. Config packets are queued with time 0 and the codec-config
                        // flag.
                        codec.queueInputBuffer(inputIndex, 0, packetSize,
                                config ? 0 : Math.max(0, pts - firstPts),
                                config ? MediaCodec.BUFFER_FLAG_CODEC_CONFIG : 0);
                        // After a frame, output is awaited for up to 10 ms so it can be shown at
                        // once. After config, output is not awaited.
                        drain(codec, info, config ? 0 : 10_000);
                        break;
                    }
                    if (stopped) break;
                }
            }
        } finally {
            if (codec != null) codec.release();
        }
    }

    /**
     * Releases every ready output buffer but the newest without rendering, then renders only the
     * newest. When the decoder falls behind, only the latest frame is shown.
     */
    private static void drain(MediaCodec codec, MediaCodec.BufferInfo info, long timeout) {
        int index = codec.dequeueOutputBuffer(info, timeout);
        int pending = -1;
        while (index != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (index >= 0) {
                if (pending >= 0) codec.releaseOutputBuffer(pending, false);
                pending = index;
            }
            index = codec.dequeueOutputBuffer(info, 0);
        }
        if (pending >= 0) codec.releaseOutputBuffer(pending, true);
    }

    boolean canTouch() {
        TouchControl control = touchControl;
        return control != null && control.isAvailable();
    }

    void sendTouch(int action, int pointer, int x, int y, int width, int height) {
        TouchControl control = touchControl;
        if (control != null) control.send(action, pointer, x, y, width, height);
    }

    boolean sendKey(int keyCode) {
        TouchControl control = touchControl;
        if (control == null || !control.isAvailable()) return false;
        control.sendTempleKey(keyCode);
        return true;
    }

    boolean swipe(boolean forward) {
        TouchControl control = touchControl;
        if (control == null || !control.isAvailable()) return false;
        control.sendSwipe(forward);
        return true;
    }

    boolean usesNavigation() {
        return menuContext > 0;
    }

    long contextReadAt() {
        return contextReadAt;
    }

    void refreshMenu() {
        // The probing flag allows only one menu probe to be queued or running at a time.
        if (stopped || navigationSession == null || !probing.compareAndSet(false, true)) return;
        try {
            navigation.execute(() -> {
                try {
                    readMenu();
                } finally {
                    probing.set(false);
                }
            });
        } catch (RejectedExecutionException raced) {
            probing.set(false);
        }
    }

    /** 查询启动器菜单上下文；查询成功时更新缓存值和读取时间。 */
    private synchronized int readMenu() {
        if (stopped) return menuContext;
        int context = LauncherNavigation.query(navigationSession, navigationScript);
        if (context >= 0) {
            menuContext = context;
            contextReadAt = SystemClock.uptimeMillis();
        }
        return menuContext;
    }

    @Override public void close() {
        // Setting stopped first makes run() and decode() treat the errors from the channels closed
        // below as a normal stop.
        stopped = true;
        navigationSession = null;
        navigation.shutdownNow();
        TouchControl control = touchControl;
        if (control != null) control.close();
        AdbSession.Channel socket = streamChannel;
        if (socket != null) socket.close();
    }
}
