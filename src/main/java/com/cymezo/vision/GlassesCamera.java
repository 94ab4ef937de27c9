/*
 * The glasses' own camera, seen through the scrcpy server: Source starts the server with the
 * camera as its video source over the session and decodes the H.264 stream into the Surface the
 * preview scene gives it, on its own thread, until it is closed.
 */
package com.cymezo.vision;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.cymezo.glassesprotocol.AdbSession;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Locale;

public final class GlassesCamera {
    /**
     * No instances; the class only holds Source.
     */
    private GlassesCamera() {
    }

    public static final class Source {
        private final AdbSession session;
        private final Context context;
        private final String assetName;
        /** Advanced by each open and close; a stream whose number is no longer current stops. */
        private volatile int generation;
        /**
         * The video channel of the current run, kept so close() can close it from another thread.
         */
        private volatile AdbSession.Channel stream;

        public Source(AdbSession session, Context context, String assetName) {
            this.session = session;
            this.context = context;
            this.assetName = assetName;
        }

        /** Starts the camera stream into the surface; a closed source may be opened again. */
        void open(Surface surface) {
            // Each open takes a new number; an older worker sees the change and winds down.
            int current = ++generation;
            Thread worker = new Thread(() -> {
                try {
                    run(surface, current);
                } catch (Exception failure) {
                    // Failures of a run that was already replaced or closed are expected and are
                    // not logged.
                    if (generation == current) Log.w("LeqiPad", "Glasses camera ended", failure);
                }
            }, "pad-glasses-camera");
            // A daemon thread, so a worker blocked on the stream does not keep the process alive.
            worker.setDaemon(true);
            worker.start();
        }

        private void run(Surface surface, int current) throws Exception {
            // A random non-negative int written as eight hex digits names both the pushed jar and
            // the server's socket, so separate runs do not touch each other's file or socket.
            String scid = String.format(Locale.ROOT, "%08x", new SecureRandom().nextInt() & 0x7fffffff);
            String remote = "/data/local/tmp/leqi-pad-camera-" + scid + ".jar";
            try (InputStream asset = context.getAssets().open(assetName)) {
                session.push(asset, remote);
            }
            // The server runs for as long as this shell channel stays open; leaving the try closes
            // it.
            try (AdbSession.Channel server = session.open("shell:CLASSPATH=" + remote
                    + " app_process / com.genymobile.scrcpy.Server 5.0.1 scid=" + scid
                    + " log_level=error tunnel_forward=true audio=false control=false video_source=camera"
                    + " camera_facing=back max_fps=30 send_device_meta=false send_dummy_byte=false")) {
                AdbSession.Channel video = null;
                // The server needs time to create its socket: up to 25 attempts 160 ms apart,
                // about four seconds, stopping early once close() or a new open has changed the
                // generation.
                for (int attempt = 0; attempt < 25 && generation == current && video == null; attempt++) {
                    try {
                        video = session.open("localabstract:scrcpy_" + scid);
                    } catch (IOException retry) {
                        Thread.sleep(160);
                    }
                }
                // Without a connection, or in a replaced run, the server channel closes and the
                // jar is removed below.
                if (video == null) return;
                stream = video;
                try (AdbSession.Channel owned = video) {
                    decode(new DataInputStream(new BufferedInputStream(owned.input())), surface, current);
                }
            } finally {
                // Runs on every exit, failures included; the open gets System.nanoTime() plus 1.5
                // s as its second argument.
                try (AdbSession.Channel cleanup = session.open("shell:rm -f " + remote,
                        System.nanoTime() + 1_500_000_000L)) {
                    // Reading to the end of the stream waits until the shell command has finished.
                    while (cleanup.input().read() != -1) {
                        // Waits for the removal to finish.
                    }
                } catch (IOException ignored) {
                    // Best effort.
                }
            }
        }

        private void decode(DataInputStream input, Surface surface, int current) throws IOException {
            // The stream must begin with this exact int; anything else ends the run with an
            // IOException.
            if (input.readInt() != 0x68323634) throw new IOException("眼镜摄像头没有提供 H.264 视频");
            MediaCodec codec = null;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            try {
                while (generation == current) {
                    // Every record starts with three ints: a negative first int marks a size
                    // header with width and height in the other two, otherwise the third int is
                    // the packet's byte length.
                    int high = input.readInt();
                    int first = input.readInt();
                    int second = input.readInt();
                    if (high < 0) {
                        if (codec != null) codec.release();
                        // Each header releases any earlier decoder and configures a new one for
                        // the new size, rendering straight into the surface.
                        codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                        codec.configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, first, second),
                                surface, null, 0);
                        codec.start();
                        continue;
                    }
                    // A length outside 1 byte to 4 MiB, or a packet before any header, ends the
                    // run.
                    if (second < 1 || second > 4 * 1024 * 1024 || codec == null) throw new IOException("眼镜摄像头数据无效");
                    byte[] packet = new byte[second];
                    // The packet is read in full even when no input buffer frees up, so the stream
                    // stays aligned on record boundaries; such a packet is dropped.
                    input.readFully(packet);
                    int index = codec.dequeueInputBuffer(50_000);
                    if (index >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(index);
                        buffer.clear();
                        buffer.put(packet);
                        boolean config = (high & 0x40000000) != 0;
                        // The low 29 bits of the first int and all 32 of the second form the
                        // timestamp: a high of 1 and a first of 16 give 2^32 + 16.
                        long pts = ((long) (high & 0x1fffffff) << 32) | (first & 0xffffffffL);
                        // Config packets carry the codec setup and go in with timestamp 0 and the
                        // CODEC_CONFIG flag.
                        codec.queueInputBuffer(index, 0, packet.length, config ? 0 : pts,
                                config ? MediaCodec.BUFFER_FLAG_CODEC_CONFIG : 0);
                    }
                    int output;
                    // Drains every ready output without waiting; true renders each frame to the
                    // surface, and negative codes such as a format change are skipped.
                    while ((output = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                        if (output >= 0) codec.releaseOutputBuffer(output, true);
                    }
                }
            } finally {
                if (codec != null) codec.release();
            }
        }

        void close() {
            // Bumping the generation first stops the loops and keeps the worker's failure
            // unlogged; the channel the decoder reads from is closed after.
            generation++;
            AdbSession.Channel current = stream;
            if (current != null) current.close();
        }
    }
}
