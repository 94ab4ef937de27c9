/*
 * The glasses' launcher menu as the touch path sees it. launcher-menu.sh prints the menu context:
 * 0 when an app has the focus, else 1 plus EDGE_FIRST when the selection is on the first item and
 * EDGE_LAST when it is on the last. A swipe moves the selection with a D-pad key; at an edge the
 * swipe that would leave the menu sends nothing.
 */
package com.cymezo.ui;

import android.view.KeyEvent;

import com.cymezo.glassesprotocol.AdbSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

public final class LauncherNavigation {
    static final int IN_MENU = 1;
    static final int EDGE_FIRST = 2;
    static final int EDGE_LAST = 4;

    private LauncherNavigation() {
    }

    /** Runs the script on the glasses and returns the number it prints, or -1 on any failure. */
    public static int query(AdbSession session, String script) {
        if (session == null || script == null || script.isEmpty() || session.isClosed()) return -1;
        try (AdbSession.Channel shell = session.open("shell:" + script,
                System.nanoTime() + TimeUnit.SECONDS.toNanos(2))) {
            InputStream input = shell.input();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int count;
            while ((count = input.read(buffer)) != -1 && output.size() < 4096) output.write(buffer, 0, count);
            int value = Integer.parseInt(new String(output.toByteArray(), StandardCharsets.UTF_8).trim());
            return value < 0 ? -1 : value;
        } catch (IOException | NumberFormatException failed) {
            return -1;
        }
    }

    /** A right-to-left swipe selects the next item, the other way the previous one. */
    public static int swipeKey(boolean rightToLeft, int menu) {
        return rightToLeft ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
    }

    /** True when the key would move the menu's selection past the edge it is on. */
    public static boolean leavesMenuAtEdge(int keyCode, int menu) {
        if ((menu & IN_MENU) == 0) return false;
        return keyCode == KeyEvent.KEYCODE_DPAD_LEFT && (menu & EDGE_FIRST) != 0
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && (menu & EDGE_LAST) != 0;
    }
}
