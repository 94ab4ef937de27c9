/*
 * Tests the screen's parts one at a time: LauncherNavigation shell queries, TouchControl messages
 * on the scrcpy control socket, NavigationTouch and PreviewTap gestures, GlassesCapture images and
 * recordings, PreviewScene and HudDisplayMode. The socket test goes through an AdbSession
 * connected to FakeGlasses, whose handler answers only the service names this test uses. The
 * gesture tests feed synthetic MotionEvents and advance Robolectric's main looper, so that timed
 * steps such as the double-tap timeout run.
 */
package com.cymezo.glassesreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.cymezo.glassesprotocol.AdbSession;
import com.cymezo.glassesprotocol.FakeGlasses;
import com.cymezo.ui.GlassesCapture;
import com.cymezo.ui.LauncherNavigation;
import com.cymezo.ui.NavigationTouch;
import com.cymezo.ui.PreviewTap;
import com.cymezo.vision.PreviewScene;
import com.genymobile.scrcpy.model.HudDisplayMode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenPartsTest {
    @Test
    public void touchesKeysAndSwipesReachTheControlSocketAndTheMenuIsQueried() throws Exception {
        ByteArrayOutputStream control = new ByteArrayOutputStream();
        try (FakeGlasses glasses = new FakeGlasses(name -> {
            // The control handler copies each byte the tablet writes into control. It holds the
            // lock because the test reads the buffer from another thread.
            if (name.equals("localabstract:scrcpy_1")) return (in, out) -> {
                for (int value; (value = in.read()) != -1; ) synchronized (control) { control.write(value); }
            };
            // Two shells each answer with one fixed line: one a number, one not a number.
            if (name.equals("shell:echo 5")) return (in, out) -> out.write("5\n".getBytes(StandardCharsets.UTF_8));
            if (name.equals("shell:echo menu")) return (in, out) -> out.write("menu\n".getBytes(StandardCharsets.UTF_8));
            return null;
        })) {
            AdbSession session = AdbSession.connect(RuntimeEnvironment.getApplication(), glasses.pairing(), text -> { }, () -> false);
            // query gives the number a shell prints, and -1 when the output is not a number or
            // when the command is empty and no service answers it.
            assertEquals(5, LauncherNavigation.query(session, "echo 5"));
            assertEquals(-1, LauncherNavigation.query(session, "echo menu"));
            assertEquals(-1, LauncherNavigation.query(session, ""));

            // The menu index TouchControl reads comes from a supplier backed by a one-element
            // array, here 5.
            int[] menu = {5};
            TouchControl touch = new TouchControl(session.open("localabstract:scrcpy_1"), () -> menu[0]);
            // Sends a touch-down at 10,20 in a 640x480 frame, a forward swipe, a backward swipe
            // and a temple BACK key; the checks below read them from the bytes at fixed offsets.
            touch.send(MotionEvent.ACTION_DOWN, 0, 10, 20, 640, 480);
            touch.sendSwipe(true);
            touch.sendSwipe(false);
            touch.sendTempleKey(KeyEvent.KEYCODE_BACK);
            // Waits until 88 bytes have arrived. The extra sleep lets any further bytes land
            // before the exact length is checked.
            assertTrue(MainActivityTest.await(() -> { synchronized (control) { return control.size() >= 88; } }));
            Thread.sleep(100);
            ByteBuffer sent = ByteBuffer.wrap(control.toByteArray());
            // The 32-byte touch message holds its type at 0, x at 10, y at 14 and width at 18.
            // Fourteen-byte key messages follow: DPAD_LEFT down at 32, up at 46 (action at 47),
            // then BACK at 60 (code at 62). The sum 32 + 28 + 28 = 88 means the backward swipe at
            // menu index 5 adds no bytes.
            assertEquals(88, sent.limit());
            assertEquals(2, sent.get(0));
            assertEquals(10, sent.getInt(10));
            assertEquals(20, sent.getInt(14));
            assertEquals(640, sent.getShort(18));
            assertEquals(KeyEvent.KEYCODE_DPAD_LEFT, sent.getInt(34));
            assertEquals(KeyEvent.ACTION_UP, sent.get(47));
            assertEquals(KeyEvent.KEYCODE_BACK, sent.getInt(62));
            // After close the control reports itself unavailable. Once the session is closed, a
            // query gives -1 instead of throwing.
            touch.close();
            assertFalse(touch.isAvailable());
            session.close();
            assertEquals(-1, LauncherNavigation.query(session, "echo 5"));
        }
        assertFalse(LauncherNavigation.leavesMenuAtEdge(KeyEvent.KEYCODE_DPAD_LEFT, 0));
        assertTrue(LauncherNavigation.leavesMenuAtEdge(KeyEvent.KEYCODE_DPAD_LEFT, 3));
        assertFalse(LauncherNavigation.leavesMenuAtEdge(KeyEvent.KEYCODE_DPAD_RIGHT, 3));
    }

    @Test
    public void navigationGesturesBecomeKeysAndSwipes() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(host);
        host.setContentView(view);
        List<String> got = new ArrayList<>();
        boolean[] open = {true};
        // The Target records each call as text. isOpen reads open[0], so the test can switch
        // navigation off part-way through.
        NavigationTouch navigation = new NavigationTouch(view, new NavigationTouch.Target() {
            @Override public boolean isOpen() { return open[0]; }
            @Override public boolean key(int keyCode) { got.add("key " + keyCode); return true; }
            @Override public boolean swipe(boolean forward) { got.add(forward ? "forward" : "backward"); return true; }
            @Override public void refresh() { got.add("refresh"); }
        });
        // Each gesture is a down, a move to the end point 20 ms later, and an up at 40 ms. A lone
        // tap at 100,100 must become DPAD_CENTER, and the looper is advanced past the double-tap
        // timeout before the next gesture starts.
        gesture(navigation, 100, 100, 100, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 10));
        // A 200 px leftward drag gives a forward swipe, a 200 px upward drag gives DPAD_UP, and
        // two quick taps at one spot give one BACK instead of two centers. Every action is
        // followed by a refresh.
        gesture(navigation, 300, 100, 100, 110);
        gesture(navigation, 100, 300, 110, 100);
        gesture(navigation, 50, 50, 50, 50);
        gesture(navigation, 50, 50, 50, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("key " + KeyEvent.KEYCODE_DPAD_CENTER, "refresh", "forward", "refresh",
                "key " + KeyEvent.KEYCODE_DPAD_UP, "refresh", "key " + KeyEvent.KEYCODE_BACK, "refresh"), got);
        got.clear();
        // With isOpen false, a tap produces nothing at all, not even a refresh.
        open[0] = false;
        gesture(navigation, 100, 100, 100, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList(), got);

        // A double tap whose second finger lands in time but lifts after the first tap's timeout.
        open[0] = true;
        // NavigationTouch still counts the slow double tap as BACK. PreviewTap reports it only
        // through its back callback and passes none of the four events to its touch callback.
        slowDoubleTap(navigation::touch);
        assertEquals(Arrays.asList("key " + KeyEvent.KEYCODE_BACK, "refresh"), got);
        got.clear();
        PreviewTap direct = new PreviewTap(view, (action, x, y) -> got.add("touch " + action), () -> got.add("back"));
        slowDoubleTap(direct::touch);
        assertEquals(Arrays.asList("back"), got);
    }

    /**
     * The second down comes 200 ms after the first tap and its up 200 ms later still. The looper
     * is advanced between events, so pending timeouts run as they would in real time.
     */
    private static void slowDoubleTap(Consumer<MotionEvent> touch) {
        long now = SystemClock.uptimeMillis();
        touch.accept(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        touch.accept(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 50, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        touch.accept(MotionEvent.obtain(now + 200, now + 200, MotionEvent.ACTION_DOWN, 50, 50, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        touch.accept(MotionEvent.obtain(now + 200, now + 400, MotionEvent.ACTION_UP, 50, 50, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void gesture(NavigationTouch navigation, float fromX, float fromY, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        navigation.touch(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        navigation.touch(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, toX, toY, 0));
        navigation.touch(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void capturesSingleGreenScreenshotsAndRefuseAnEmptyRecording() throws Exception {
        // A mid-gray pixel must become 0xff20802f and a pure red one black in the single-green
        // capture.
        Bitmap frame = Bitmap.createBitmap(new int[] {0xff808080, 0xffff0000}, 2, 1, Bitmap.Config.ARGB_8888);
        Bitmap green = GlassesCapture.singleGreenCapture(frame);
        assertEquals(0xff20802f, green.getPixel(0, 0));
        assertEquals(0xff000000, green.getPixel(1, 0));
        // saveImage must return a URI inside the external images collection.
        assertTrue(GlassesCapture.saveImage(RuntimeEnvironment.getApplication().getContentResolver(), green)
                .toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));

        GlassesCapture.Recording recording =
                new GlassesCapture.Recording(RuntimeEnvironment.getApplication().getContentResolver(), 0, false);
        // A recording that got no frames fails on finish with this message, and a second finish
        // throws again instead of succeeding.
        IOException empty = assertThrows(IOException.class, recording::finish);
        assertEquals("没有录到眼镜画面", empty.getMessage());
        assertThrows(IOException.class, recording::finish);
    }

    @Test
    public void previewHandsOutTheDecoderSurfaceAndSingleGreenIsToldByName() throws Exception {
        List<String> errors = new ArrayList<>();
        // PreviewScene runs on a plain SurfaceTexture and reports errors into a list. After
        // onReady it must offer the decoder a surface, accept a mode change and close with no
        // errors.
        PreviewScene scene = new PreviewScene(RuntimeEnvironment.getApplication(), new SurfaceTexture(0), errors::add);
        boolean[] ready = new boolean[1];
        scene.onReady(() -> ready[0] = true);
        assertTrue(MainActivityTest.await(() -> ready[0]));
        assertNotNull(scene.screenSurface());
        scene.mode(PreviewScene.Mode.IMMERSIVE, null, 0);
        scene.close();
        assertEquals(Arrays.asList(), errors);
        // fromModel gives SINGLE_GREEN for this single_green model string, and FULL_COLOR for
        // another model name and for null.
        assertEquals(HudDisplayMode.SINGLE_GREEN, HudDisplayMode.fromModel("Glasses single_green 2"));
        assertEquals(HudDisplayMode.FULL_COLOR, HudDisplayMode.fromModel("Pixel 8"));
        assertEquals(HudDisplayMode.FULL_COLOR, HudDisplayMode.fromModel(null));
    }
}
