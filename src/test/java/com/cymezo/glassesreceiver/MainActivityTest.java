/*
 * Drives MainActivity under Robolectric through its home screen, its 其他连接方式 menu and a whole
 * connection to FakeGlasses, checking the labels it shows, the dialogs it opens, what it copies
 * and what it sends to the glasses. Each test builds a fresh activity. choose opens the menu and
 * picks an item by index, while texts, find and click walk the view tree from the content root. In
 * the connection test the FakeGlasses handler answers each ADB service name, and await waits until
 * the background work has opened both scrcpy sockets.
 */
package com.cymezo.glassesreceiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cymezo.glassesprotocol.FakeGlasses;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void homeScreenPrivacyNoticeAndDiagnostics() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String home = texts(root(activity));
        assertTrue(home, home.contains("[眼镜投屏]") && home.contains("[显示投屏码]") && home.contains("[其他连接方式]"));

        // Menu index 4 opens the privacy dialog, 5 opens a help dialog and 3 copies diagnostics to
        // the clipboard.
        choose(activity, 4);
        AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(texts(privacy.getWindow().getDecorView()).contains("不经过任何服务器"));
        privacy.dismiss();

        choose(activity, 5);
        assertTrue(texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("眼镜 ADB 调试"));

        choose(activity, 3);
        // Nothing has been granted or connected at this point, so the copied text must report the
        // camera as not granted and the link as not connected.
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.contains("摄像头权限：未授权") && copied.contains("连接状态：未连接"));
    }

    @Test
    public void scanOpensTheScannerAndABadCodeOrAddressIsRefused() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The camera is granted before item 0 is chosen, and the test then expects the scanner as
        // the next started activity.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        choose(activity, 0);
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        // Answers the scanner with a pairing extra that is not a code, so the activity must show
        // the invalid-code status instead of connecting.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("pairing", "not a code"));
        assertTrue(texts(root(activity)).contains("[投屏码无效，请扫描手机上显示的眼镜投屏码。]"));

        choose(activity, 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
        // 300 is out of range for an IPv4 octet, so the positive button must put an error on the
        // field and leave the dialog showing.
        input.setText("300.1.1.1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("请输入有效的 IPv4 地址", input.getError().toString());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void connectPushesAndStartsTheServerAndOpensVideoAndControl() throws Exception {
        // One-element arrays let the service handlers hand the pushed path and bytes back to the
        // test. The list and the counter are safe to update from other threads.
        List<String> shells = new CopyOnWriteArrayList<>();
        String[] path = new String[1];
        byte[][] pushed = new byte[1][];
        AtomicInteger sockets = new AtomicInteger();
        try (FakeGlasses glasses = new FakeGlasses(name -> {
            if (name.equals("sync:")) return (in, out) -> pushed[0] = FakeGlasses.receivePush(in, out, path);
            if (name.startsWith("shell:")) {
                shells.add(name);
                if (name.contains("dumpsys")) return (in, out) -> out.write("1\n".getBytes(StandardCharsets.UTF_8));
                return (in, out) -> { while (in.read() != -1) { } };
            }
            if (!name.startsWith("localabstract:scrcpy_")) return null;
            // Only the first scrcpy socket gets the video reply; later ones just drain their
            // input. Counting opens tells the test when both sockets exist.
            if (sockets.incrementAndGet() > 1) return (in, out) -> { while (in.read() != -1) { } };
            return (in, out) -> {
                // Follows the layout GlassesStandIn.video writes: a zero byte, a 64-byte zero name
                // block and four header ints ending in width 640 and height 480. Then comes one
                // packet of two header ints, a length of 4 and four body bytes.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream video = new DataOutputStream(bytes);
                video.write(0);
                video.write(new byte[64]);
                video.writeInt(0x68323634);
                video.writeInt(0x80000000);
                video.writeInt(640);
                video.writeInt(480);
                video.writeInt(0x40000000);
                video.writeInt(0);
                video.writeInt(4);
                video.write(new byte[] {0, 0, 0, 1});
                out.write(bytes.toByteArray());
                while (in.read() != -1) { }
            };
        })) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            TextureView texture = find(root(activity), TextureView.class);
            SurfaceTexture surface = new SurfaceTexture(0);
            // The TextureView gets a surface, and its listener is called by hand at 1280x720, so
            // the activity has somewhere to show video before pairing starts.
            texture.setSurfaceTexture(surface);
            texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1280, 720);
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            choose(activity, 0);
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().putExtra("pairing", "glasses-relay/1|127.0.0.1|" + hex(glasses.key) + "|" + hex(glasses.session)));
            // Two socket opens means the push and the server start have already happened, so the
            // path and shell checks below can read their results.
            assertTrue(await(() -> sockets.get() == 2));
            // The pushed jar name carries eight lowercase hex digits, and the push ends in the
            // mode 420 after a comma.
            assertTrue(path[0].matches("/data/local/tmp/leqi-pad-scrcpy-[0-9a-f]{8}\\.jar,420"));
            try (InputStream asset = activity.getAssets().open("scrcpy-server")) {
                assertArrayEquals(asset.readAllBytes(), pushed[0]);
            }
            // The first shell opened must be the server start, and it must name version 5.0.1 and
            // a scid.
            assertTrue(shells.get(0), shells.get(0).contains("com.genymobile.scrcpy.Server 5.0.1 scid="));
            assertTrue(texts(root(activity)).contains("[正在接收眼镜画面…]"));

            // Ending the cast brings back the home screen, with a status saying the cast has
            // ended.
            click(root(activity), "结束投屏");
            assertTrue(texts(root(activity)).contains("[投屏已结束，可以换一台设备连接。]"));
            assertTrue(texts(root(activity)).contains("[显示投屏码]"));
        }
    }

    /**
     * Polls up to 200 times, idling the main looper and sleeping 50 ms each round, so it gives up
     * after about 10 seconds. Idling lets work posted to the main thread run. It returns the last
     * check so that callers can assert on it.
     */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /**
     * Opens the menu through its label, then clicks the item at the given index in the dialog that
     * appears.
     */
    private static void choose(MainActivity activity, int item) {
        click(root(activity), "其他连接方式");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static View root(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /**
     * Writes two lowercase hex digits per byte; masking with 0xff stops a negative byte from
     * printing as eight digits.
     */
    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte value : bytes) out.append(String.format("%02x", value & 0xff));
        return out.toString();
    }

    /**
     * Joins the text of every visible TextView, each in brackets, so contains("[label]") matches a
     * whole label. A view that is not visible hides its whole subtree.
     */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) out.append('[').append(((TextView) view).getText()).append(']');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /**
     * Searches depth-first in child order and returns the first view of the type, the root
     * included, or null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Clicks every TextView whose text equals the label, not only the first one. It fails when
     * performClick reports that no click listener ran.
     */
    private static void click(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            assertNotNull(view.performClick() ? view : null);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) click(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
