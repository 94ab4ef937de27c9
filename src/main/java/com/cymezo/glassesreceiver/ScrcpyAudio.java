/*
 * Pushes a bundled scrcpy server jar to the paired device over ADB and starts it in audio-only
 * mode. It then reads the AAC stream and passes each packet to a listener, optionally playing it
 * locally as well. run blocks its thread for the whole session. close, from another thread, sets
 * the stopped flag and closes the active audio channel to end the blocking read. setPlaying
 * toggles local output at any time, and packets still reach the listener while output is off.
 */
package com.cymezo.glassesreceiver;

import android.content.Context;
import android.util.Log;

import com.cymezo.glassesprotocol.AdbSession;
import com.cymezo.glassesprotocol.ScrcpyAac;
import com.cymezo.ui.GlassesAudioPlayback;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Locale;

final class ScrcpyAudio implements Closeable {
    interface Listener {
        void packet(byte[] config, byte[] encoded, long presentationUs, long clockOffsetUs);
        void playbackFailed();
    }

    private volatile boolean stopped;
    private volatile boolean playing;
    private volatile AdbSession.Channel active;

    void setPlaying(boolean enabled) {
        playing = enabled;
    }

    void run(Context context, AdbSession adb, Listener listener) throws IOException, InterruptedException {
        if (stopped) return;
        // Masking to a non-negative int keeps the hex at most eight digits. The same suffix names
        // the remote jar and the scid, so the socket name below matches; for example 0xff gives
        // "000000ff".
        String suffix = String.format(Locale.ROOT, "%08x", new SecureRandom().nextInt() & 0x7fffffff);
        String remote = "/data/local/tmp/leqi-pad-audio-" + suffix + ".jar";
        try {
            try (InputStream input = context.getAssets().open("scrcpy-server")) {
                adb.push(input, remote);
            }
            // The push can take a while, so a stop during it skips starting the server.
            if (stopped) return;
            String command = "shell:CLASSPATH=" + remote
                    + " app_process / com.genymobile.scrcpy.Server 5.0.1"
                    + " scid=" + suffix
                    + " log_level=error"
                    + " cleanup=false"
                    + " tunnel_forward=true video=false control=false"
                    + " audio=true audio_codec=aac audio_bit_rate=128000"
                    + " audio_source=playback audio_dup=true"
                    + " send_device_meta=false send_dummy_byte=false"
                    + " send_frame_meta=true";
            try (AdbSession.Channel server = adb.open(command)) {
                // The server's shell output is read and discarded on a daemon thread, so it does
                // not keep the process alive.
                Thread log = new Thread(() -> drain(server.input()), "pad-audio-log");
                log.setDaemon(true);
                log.start();
                AdbSession.Channel audio = null;
                // The server needs time to create its socket, so connecting is retried up to 24
                // times with 150 ms sleeps (about 3.6 s). It stops early on stop or a closed
                // session.
                for (int attempt = 0; attempt < 24 && !stopped && !adb.isClosed(); attempt++) {
                    try {
                        audio = adb.open("localabstract:scrcpy_" + suffix);
                        break;
                    } catch (IOException ignored) {
                        Thread.sleep(150L);
                    }
                }
                if (audio == null) {
                    // A stop during the retries returns quietly instead of reporting a failure.
                    if (stopped) return;
                    throw new IOException("无法连接眼镜音频通道");
                }
                // Published so close() can shut this channel from another thread.
                active = audio;
                try (AdbSession.Channel ownedAudio = audio) {
                    if (!stopped) read(ownedAudio.input(), listener);
                } finally {
                    active = null;
                }
            }
        } finally {
            // Runs even after a failure or a stop, with a deadline 1.5 seconds past now on the
            // nanoTime clock.
            if (!adb.isClosed()) {
                try (AdbSession.Channel cleanup = adb.open("shell:rm -f " + remote, System.nanoTime() + 1_500_000_000L)) {
                    drain(cleanup.input());
                } catch (IOException ignored) {
                    // Best-effort removal of the pushed server file.
                }
            }
        }
    }

    private void read(InputStream input, Listener listener) throws IOException {
        // The playback is built lazily from a packet's config. configChanged and switching playing
        // off release it, so the next played packet rebuilds it.
        class Output implements ScrcpyAac.Listener, Closeable {
            private GlassesAudioPlayback playback;

            @Override public void packet(byte[] config, byte[] encoded, long presentationUs, long clockOffsetUs) {
                listener.packet(config, encoded, presentationUs, clockOffsetUs);
                // The listener sees every packet first; with playing off, local output is released
                // but reading continues.
                if (!playing) {
                    close();
                    return;
                }
                try {
                    if (playback == null) playback = new GlassesAudioPlayback(config, null, "LeqiPad");
                    playback.write(encoded, presentationUs);
                } catch (IOException | RuntimeException error) {
                    close();
                    playing = false;
                    Log.w("LeqiPad", "Audio output failed", error);
                    listener.playbackFailed();
                }
            }

            @Override public void configChanged() { close(); }
            @Override public void close() {
                if (playback != null) {
                    playback.close();
                    playback = null;
                }
            }
        }
        // Closing output releases any playback when reading returns or throws.
        try (Output output = new Output()) {
            ScrcpyAac.read(input, () -> stopped, output);
        }
    }

    /**
     * Reads until end of stream, swallowing IOException; used for the server log and the cleanup
     * command.
     */
    private static void drain(InputStream input) {
        try {
            byte[] buffer = new byte[1024];
            while (input.read(buffer) != -1) {
                // Discard everything until end of stream.
            }
        } catch (IOException ignored) {
            // Stream closed; nothing left to read.
        }
    }

    @Override public void close() {
        // The flag is set before closing the channel, so the read and run's checks see the stop.
        stopped = true;
        AdbSession.Channel channel = active;
        if (channel != null) channel.close();
    }
}
