/*
 * Checks that a GlassesCamera.Source can be opened, closed and opened again on the same surface,
 * and that each open makes the glasses accept one new scrcpy socket. FakeGlasses accepts the push,
 * rm and other shells, and counts the scrcpy socket opens. Each stream writes one int, then drains
 * its input until closed.
 */
package com.cymezo.vision;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.cymezo.glassesprotocol.AdbSession;
import com.cymezo.glassesprotocol.FakeGlasses;

import java.io.DataOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlassesCameraTest {
    @Test
    public void aClosedSourceStreamsAgainWhenTheViewIsChosenAgain() throws Exception {
        AtomicInteger streams = new AtomicInteger();
        try (FakeGlasses glasses = new FakeGlasses(name -> {
            if (name.equals("sync:")) return (in, out) -> FakeGlasses.receivePush(in, out, new String[1]);
            if (name.startsWith("shell:rm ")) return (in, out) -> { };
            if (name.startsWith("shell:")) return (in, out) -> { while (in.read() != -1) { } };
            if (!name.startsWith("localabstract:scrcpy_")) return null;
            streams.incrementAndGet();
            return (in, out) -> {
                new DataOutputStream(out).writeInt(0x68323634);
                while (in.read() != -1) { }
            };
        })) {
            Context context = RuntimeEnvironment.getApplication();
            AdbSession session = AdbSession.connect(context, glasses.pairing(), text -> { }, () -> false);
            GlassesCamera.Source source = new GlassesCamera.Source(session, context, "scrcpy-server");
            Surface surface = new Surface(new SurfaceTexture(0));
            source.open(surface);
            // Polls up to 100 times at 50 ms, about 5 seconds, for the first stream before
            // closing. The final check needs exactly two, so the reopen must open one new stream.
            for (int i = 0; i < 100 && streams.get() < 1; i++) Thread.sleep(50);
            source.close();
            source.open(surface);
            for (int i = 0; i < 100 && streams.get() < 2; i++) Thread.sleep(50);
            assertEquals(2, streams.get());
            source.close();
            session.close();
        }
    }
}
