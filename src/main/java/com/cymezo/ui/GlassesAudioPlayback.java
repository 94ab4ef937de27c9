/*
 * Plays the glasses' AAC-LC audio: a MediaCodec decoder built from the AudioSpecificConfig, and an
 * AudioTrack that the decoded PCM is written to. write() queues one encoded frame and plays what
 * the decoder has ready.
 */
package com.cymezo.ui;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One instance per audio stream: the constructor opens and starts both the decoder and the track,
 * write feeds frames in arrival order, and close releases both.
 */
public final class GlassesAudioPlayback {
    /**
     * Sampling rates in the order of the MPEG-4 sampling frequency index, so RATES[i] is the rate
     * for index i; indices 13 and up are rejected below.
     */
    private static final int[] RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000,
            12000, 11025, 8000, 7350};
    private final MediaCodec decoder;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private AudioTrack track;
    /**
     * Reusable PCM copy buffer; it only grows, to the largest decoded chunk seen so far.
     */
    private byte[] pcm = new byte[0];

    /** config is the AudioSpecificConfig; attributes default to media playback; name is the log tag. */
    public GlassesAudioPlayback(byte[] config, AudioAttributes attributes, String name) throws IOException {
        if (config == null || config.length < 2) throw new IOException("眼镜音频配置无效");
        // The frequency index is the low three bits of the first byte and the top bit of the
        // second. For example, config 0x12 0x10 gives (2 << 1) | 0 = 4, which is 44100 Hz, and
        // channels (0x10 >> 3) & 0x0f = 2.
        int rateIndex = ((config[0] & 0x07) << 1) | ((config[1] & 0xff) >> 7);
        int channels = (config[1] >> 3) & 0x0f;
        // Only mono and stereo are accepted, because the channel mask below has only those two
        // cases.
        if (rateIndex >= RATES.length || channels < 1 || channels > 2) throw new IOException("眼镜音频格式不受支持");
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, RATES[rateIndex], channels);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(config));
        decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        try {
            decoder.configure(format, null, null, 0);
            decoder.start();
            int mask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            int minimum = AudioTrack.getMinBufferSize(RATES[rateIndex], mask, AudioFormat.ENCODING_PCM_16BIT);
            // The track buffer is twice the larger of the platform minimum and 4096 bytes, so a
            // minimum of 3528 gives 8192 bytes.
            track = new AudioTrack.Builder()
                    .setAudioAttributes(attributes != null ? attributes : new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                    .setAudioFormat(new AudioFormat.Builder().setSampleRate(RATES[rateIndex])
                            .setChannelMask(mask).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                    .setBufferSizeInBytes(Math.max(minimum, 4096) * 2)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            track.play();
            Log.i(name, "Glasses audio " + RATES[rateIndex] + " Hz, " + channels + " channel(s)");
        } catch (RuntimeException failure) {
            // Releases whatever was created before the failure; track may still be null here.
            close();
            throw new IOException("无法打开眼镜音频", failure);
        }
    }

    public void write(byte[] encoded, long presentationUs) {
        // Waits at most 20 ms for a free input buffer. If none comes, this frame is dropped and
        // only output that is already decoded is played.
        int input = decoder.dequeueInputBuffer(20_000);
        if (input >= 0) {
            ByteBuffer buffer = decoder.getInputBuffer(input);
            buffer.clear();
            // A frame longer than the buffer is cut to the buffer's capacity, and the same length
            // is queued.
            buffer.put(encoded, 0, Math.min(encoded.length, buffer.capacity()));
            decoder.queueInputBuffer(input, 0, Math.min(encoded.length, buffer.capacity()), presentationUs, 0);
        }
        int output;
        // Drains every output buffer that is ready now, without waiting. Negative codes other than
        // try-again, such as format or buffer changes, are skipped.
        while ((output = decoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (output < 0) continue;
            ByteBuffer decoded = decoder.getOutputBuffer(output);
            if (decoded != null && info.size > 0) {
                if (pcm.length < info.size) pcm = new byte[info.size];
                decoded.position(info.offset);
                decoded.get(pcm, 0, info.size);
                // In stream mode this write can block until the track has room, so the caller is
                // held to the playback rate.
                track.write(pcm, 0, info.size);
            }
            // Each output buffer goes back to the decoder even when it held no data, or the
            // decoder would run out of output buffers.
            decoder.releaseOutputBuffer(output, false);
        }
    }

    public void close() {
        if (track != null) {
            // track is set to null so that the constructor's failure path and a later close do not
            // release it twice.
            track.release();
            track = null;
        }
        decoder.release();
    }
}
