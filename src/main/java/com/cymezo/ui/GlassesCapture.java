/*
 * Screenshots and recordings of the glasses' screen, saved into the gallery through MediaStore
 * (Pictures/乐奇眼镜 and Movies/乐奇眼镜). A Recording muxes the H.264 packets, starting with the
 * preroll from the last key frame, and the AAC audio into an MP4 with MediaMuxer. The muxer needs
 * every track before it starts, so video is held back until the audio config arrives or two
 * seconds of video have passed without it; the file then has no sound.
 */
package com.cymezo.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers for gallery files plus the Recording class. Every file is inserted as pending and
 * made visible by publish only after its data is written.
 */
public final class GlassesCapture {
    private static final String ALBUM = "乐奇眼镜";
    /**
     * How long a recording waits for audio before starting without it, measured in microseconds of
     * video pts after the first key frame.
     */
    private static final long AUDIO_WAIT_US = 2_000_000;

    private GlassesCapture() {
    }

    /** One H.264 packet with its pts in microseconds. */
    public static final class Packet {
        public final byte[] data;
        public final long pts;
        public final boolean keyFrame;

        public Packet(byte[] data, long pts, boolean keyFrame) {
            this.data = data;
            this.pts = pts;
            this.keyFrame = keyFrame;
        }
    }

    /** The frame as the single-green glasses show it: the green level in the glasses' green. */
    public static Bitmap singleGreenCapture(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int green = (pixels[i] >> 8) & 0xff;
            // Alpha is kept, green stays green, red becomes a quarter of green and blue 0.369 of
            // it; a green of 200 gives red 50 and blue round(73.8) = 74.
            pixels[i] = (pixels[i] & 0xff000000) | Math.round(green * 0.25f) << 16 | green << 8
                    | Math.round(green * 0.369f);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /** Saves the bitmap as a PNG in the gallery and returns its entry. */
    public static Uri saveImage(ContentResolver resolver, Bitmap bitmap) throws IOException {
        ContentValues values = entry("png", "image/png", Environment.DIRECTORY_PICTURES);
        // The row starts pending, so other apps cannot see it until publish clears the flag.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) throw new IOException("相册不可用");
        try (OutputStream output = resolver.openOutputStream(uri)) {
            if (output == null || !bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                throw new IOException("图片无法写入");
            }
        } catch (IOException | RuntimeException failure) {
            // On any write failure the half-made entry is removed before the error is passed on.
            resolver.delete(uri, null, null);
            throw failure;
        }
        publish(resolver, uri);
        return uri;
    }

    private static ContentValues entry(String extension, String type, String directory) {
        ContentValues values = new ContentValues();
        // A timestamp to the millisecond keeps the names of captures made in the same second
        // apart.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "glasses-"
                + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.ROOT).format(new Date()) + "." + extension);
        values.put(MediaStore.MediaColumns.MIME_TYPE, type);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/" + ALBUM);
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        return values;
    }

    private static void publish(ContentResolver resolver, Uri uri) {
        ContentValues done = new ContentValues();
        done.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, done, null, null);
    }

    /**
     * One MP4 in the making. The file's time zero is the first video packet. The last preroll
     * packet stands for the moment the recording was made, so an audio frame, whose local time is
     * its pts plus the clock offset, lands at preroll plus its local time since then.
     */
    public static final class Recording {
        private final ContentResolver resolver;
        private final int orientation;
        private final boolean withAudio;
        /**
         * The recording's own start on the monotonic clock, the reference from which audio times
         * are measured.
         */
        private final long startedUs = System.nanoTime() / 1000;
        private final List<Packet> held = new ArrayList<>();
        /**
         * Each audio time is held in a one-element array whose index matches its frame in
         * heldAudio.
         */
        private final List<long[]> heldAudioTimes = new ArrayList<>();
        private final List<byte[]> heldAudio = new ArrayList<>();
        private long preroll;
        private byte[] videoConfig;
        private byte[] audioConfig;
        private int width, height;
        /**
         * Stays -1 until the first key frame with a config arrives; all video times are relative
         * to it.
         */
        private long firstVideoPts = -1;
        /**
         * These start at -1 so that a first sample at time 0 is written; each later sample must be
         * strictly later.
         */
        private long lastVideoUs = -1, lastAudioUs = -1;
        private Uri uri;
        private ParcelFileDescriptor file;
        private MediaMuxer muxer;
        private int videoTrack = -1, audioTrack = -1;
        private int audioSamples;
        private boolean finished;
        /**
         * A failure in begin is kept here and thrown from finish; until then, further packets are
         * ignored.
         */
        private IOException failure;

        /** orientation is the hint in degrees; withAudio waits for the glasses' sound. */
        public Recording(ContentResolver resolver, int orientation, boolean withAudio) {
            this.resolver = resolver;
            this.orientation = orientation;
            this.withAudio = withAudio;
        }

        public synchronized void setPreroll(long prerollUs) {
            preroll = Math.max(0, prerollUs);
        }

        public synchronized void accept(Packet packet, byte[] config, int width, int height, boolean preroll) {
            if (finished || failure != null) return;
            if (firstVideoPts < 0) {
                // The file must begin with a frame that decodes on its own.
                if (!packet.keyFrame || config == null) return;
                // The first key frame fixes the time zero, the codec config and the size for the
                // whole file; later values passed in are not used.
                firstVideoPts = packet.pts;
                videoConfig = config;
                this.width = width;
                this.height = height;
            }
            if (muxer == null) {
                held.add(packet);
                // Example with audio wanted and none yet: if the first key frame is at pts
                // 5000000, the packet at 7000000 starts the file with video only, and any audio
                // that comes later is dropped.
                if (!withAudio || audioConfig != null || packet.pts - firstVideoPts >= AUDIO_WAIT_US) begin();
                return;
            }
            writeVideo(packet);
        }

        public synchronized void acceptAudio(byte[] config, byte[] data, long pts, long clockOffsetUs) {
            if (finished || failure != null || !withAudio) return;
            // Example: with preroll 1500000, startedUs 10000000 and pts plus offset 10200000, at =
            // 1500000 + 200000 = 1700000.
            long at = preroll + (pts + clockOffsetUs - startedUs);
            if (audioConfig == null) {
                // The muxer has already started without an audio track, and a track can no longer
                // be added.
                if (muxer != null) return;
                audioConfig = config;
            } else if (!Arrays.equals(audioConfig, config)) {
                // Only frames with the first config seen are kept; a frame with a different config
                // would not match the track's format.
                return;
            }
            if (muxer == null) {
                heldAudio.add(data);
                heldAudioTimes.add(new long[] {at});
                // Audio can arrive before any video. It then waits, and the first key frame in
                // accept starts the file because audioConfig is set.
                if (firstVideoPts >= 0) begin();
                return;
            }
            writeAudio(data, at);
        }

        /** Ends the file: true when it has sound, false when it was saved without. */
        public synchronized boolean finish() throws Exception {
            // A second call fails, because the muxer and the file are gone after the first.
            if (finished) throw new IOException("录制已结束");
            finished = true;
            // Held video whose audio never came is still written, as a file without sound.
            if (muxer == null && failure == null && !held.isEmpty()) begin();
            if (failure != null) {
                discard();
                throw failure;
            }
            // No key frame with a config ever arrived, so nothing was muxed.
            if (muxer == null) throw new IOException("没有录到眼镜画面");
            try {
                muxer.stop();
            } finally {
                // Release and close run even when stop throws; the entry is then never published
                // and stays pending.
                muxer.release();
                muxer = null;
                file.close();
            }
            publish(resolver, uri);
            // audioSamples counts the audio frames written, so a file that has an audio track but
            // no frame written also reports false.
            return audioSamples > 0;
        }

        private void begin() {
            try {
                ContentValues values = entry("mp4", "video/mp4", Environment.DIRECTORY_MOVIES);
                uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) throw new IOException("相册不可用");
                file = resolver.openFileDescriptor(uri, "rw");
                if (file == null) throw new IOException("视频无法写入");
                muxer = new MediaMuxer(file.getFileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                muxer.setOrientationHint(orientation);
                MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                // Splits the Annex B config into the SPS for csd-0 and the PPS for csd-1. With no
                // second start code, all of it goes into csd-0.
                int split = secondStartCode(videoConfig);
                video.setByteBuffer("csd-0", ByteBuffer.wrap(videoConfig, 0, split));
                if (split < videoConfig.length) {
                    video.setByteBuffer("csd-1", ByteBuffer.wrap(videoConfig, split, videoConfig.length - split));
                }
                videoTrack = muxer.addTrack(video);
                if (audioConfig != null) {
                    // The same frequency-index table as in playback, clamped to index 12 so that a
                    // reserved index stays inside the table.
                    int rate = new int[] {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000,
                            12000, 11025, 8000, 7350}[Math.min(12, ((audioConfig[0] & 7) << 1)
                            | ((audioConfig[1] & 0xff) >> 7))];
                    MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate,
                            Math.max(1, (audioConfig[1] >> 3) & 0x0f));
                    audio.setByteBuffer("csd-0", ByteBuffer.wrap(audioConfig));
                    audioTrack = muxer.addTrack(audio);
                }
                // Tracks can only be added before start, which is why video was held until the
                // audio decision was made.
                muxer.start();
                // Held packets are written in arrival order; writeVideo and writeAudio drop any
                // that do not move forward in time.
                for (Packet packet : held) writeVideo(packet);
                for (int i = 0; i < heldAudio.size(); i++) writeAudio(heldAudio.get(i), heldAudioTimes.get(i)[0]);
            } catch (IOException | RuntimeException problem) {
                // Runtime errors from MediaStore or the muxer are wrapped so that finish throws a
                // single IOException type.
                failure = problem instanceof IOException ? (IOException) problem : new IOException("录制失败", problem);
                if (muxer != null) muxer.release();
                muxer = null;
            } finally {
                // Held data is dropped whether or not the start worked; after a failure, nothing
                // more is accepted.
                held.clear();
                heldAudio.clear();
                heldAudioTimes.clear();
            }
        }

        private void discard() {
            if (file != null) {
                try { file.close(); } catch (IOException ignored) {}
            }
            // Deletes the pending entry so that no broken file is left in the gallery.
            if (uri != null) resolver.delete(uri, null, null);
        }

        private void writeVideo(Packet packet) {
            long at = packet.pts - firstVideoPts;
            // Duplicate or out-of-order pts are dropped, since each track's times must rise.
            if (at <= lastVideoUs) return;
            lastVideoUs = at;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            info.set(0, packet.data.length, at, packet.keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            muxer.writeSampleData(videoTrack, ByteBuffer.wrap(packet.data), info);
        }

        private void writeAudio(byte[] data, long at) {
            // Audio from before time zero, meaning frames older than the preroll window, is
            // dropped, and so is audio whose time does not rise.
            if (audioTrack < 0 || at < 0 || at <= lastAudioUs) return;
            lastAudioUs = at;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Every AAC frame is marked as a sync sample.
            info.set(0, data.length, at, MediaCodec.BUFFER_FLAG_KEY_FRAME);
            muxer.writeSampleData(audioTrack, ByteBuffer.wrap(data), info);
            audioSamples++;
        }

        /** Where the second Annex B start code begins: SPS before it, PPS from it. */
        private static int secondStartCode(byte[] config) {
            // Starts at 4 to step over the first start code at the head. Example: 00 00 00 01,
            // seven SPS bytes at 4 to 10, then 00 00 00 01 at 11. The match is found at i = 12,
            // and because config[11] = 0, 11 is returned, so csd-0 is bytes 0 to 10.
            for (int i = 4; i + 3 < config.length; i++) {
                if (config[i] == 0 && config[i + 1] == 0 && config[i + 2] == 1) {
                    return i > 0 && config[i - 1] == 0 ? i - 1 : i;
                }
            }
            return config.length;
        }
    }
}
