/*
 * Reads scrcpy's audio socket (send_frame_meta=true, no device meta, no dummy byte): the codec id,
 * then for each packet a 12-byte header (an 8-byte pts whose top bit marks codec config and next
 * bit a key frame, then a 4-byte size) and the AAC bytes.
 */
package com.cymezo.glassesprotocol;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

public final class ScrcpyAac {
    static final int CODEC_AAC = 0x00616163;
    private static final long CONFIG = 1L << 63;
    private static final long KEY_FRAME = 1L << 62;

    public interface Listener {
        /**
         * One encoded AAC frame with the config (AudioSpecificConfig) in force, its pts in
         * microseconds, and the local monotonic time in microseconds minus that pts at the first
         * frame after the config.
         */
        void packet(byte[] config, byte[] encoded, long presentationUs, long clockOffsetUs);

        /** The config changed: what was built from the old one must be rebuilt. */
        void configChanged();
    }

    private ScrcpyAac() {
    }

    public static void read(InputStream stream, BooleanSupplier stopped, Listener listener) throws IOException {
        DataInputStream input = new DataInputStream(new BufferedInputStream(stream));
        int codec = input.readInt();
        if (codec == 0) throw new IOException("眼镜没有可用的音频");
        if (codec != CODEC_AAC) throw new IOException("眼镜音频不是 AAC");
        byte[] config = null;
        long offset = 0;
        boolean offsetKnown = false;
        while (!stopped.getAsBoolean()) {
            long header = input.readLong();
            int size = input.readInt();
            if (size < 1 || size > 1024 * 1024) throw new IOException("眼镜音频数据无效");
            byte[] packet = new byte[size];
            input.readFully(packet);
            if ((header & CONFIG) != 0) {
                if (config != null && !Arrays.equals(config, packet)) listener.configChanged();
                config = packet;
                offsetKnown = false;
                continue;
            }
            // Frames before any config cannot be decoded and are skipped.
            if (config == null) continue;
            long pts = header & ~(CONFIG | KEY_FRAME);
            if (!offsetKnown) {
                offset = System.nanoTime() / 1000 - pts;
                offsetKnown = true;
            }
            listener.packet(config, packet, pts, offset);
        }
    }
}
