/*
 * Turns touches on the preview into the glasses' navigation gestures while the launcher menu is
 * open: a tap selects (D-pad centre), a horizontal swipe moves through the menu (a right-to-left
 * swipe is forward), a vertical swipe sends D-pad up or down, and a double tap goes back. A tap
 * waits out the double-tap timeout before it is sent. After each gesture the target refreshes its
 * menu context.
 */
package com.cymezo.ui;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public final class NavigationTouch {
    public interface Target {
        boolean isOpen();
        boolean key(int keyCode);
        boolean swipe(boolean forward);
        void refresh();
    }

    private final View view;
    private final Target target;
    private final int slop;
    private final Runnable select = this::select;
    private float downX, downY;
    private boolean tracking, moved, tapPending, secondTap;
    private long lastTapUp;
    private float lastTapX, lastTapY;

    public NavigationTouch(View view, Target target) {
        this.view = view;
        this.target = target;
        this.slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    public void touch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracking = true;
                moved = false;
                downX = event.getX();
                downY = event.getY();
                // A press soon after a held tap, and near it, finishes a double tap when it lifts.
                secondTap = tapPending && event.getEventTime() - lastTapUp <= ViewConfiguration.getDoubleTapTimeout()
                        && distance(downX - lastTapX, downY - lastTapY)
                        <= ViewConfiguration.get(view.getContext()).getScaledDoubleTapSlop();
                if (secondTap) view.removeCallbacks(select);
                break;
            case MotionEvent.ACTION_MOVE:
                if (tracking && distance(event.getX() - downX, event.getY() - downY) > slop) moved = true;
                break;
            case MotionEvent.ACTION_UP:
                if (!tracking) return;
                tracking = false;
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (moved || distance(dx, dy) > slop) {
                    if (secondTap) select();
                    cancelTap();
                    if (Math.abs(dx) >= Math.abs(dy)) target.swipe(dx < 0);
                    else target.key(dy < 0 ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_DOWN);
                    target.refresh();
                } else if (secondTap) {
                    cancelTap();
                    back();
                } else {
                    cancelTap();
                    tapPending = true;
                    lastTapUp = event.getEventTime();
                    lastTapX = event.getX();
                    lastTapY = event.getY();
                    view.postDelayed(select, ViewConfiguration.getDoubleTapTimeout());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                cancel();
                break;
            default:
                // Extra fingers do not change a navigation gesture.
        }
    }

    /** Sends the back key, as a double tap does. */
    public void back() {
        if (!target.isOpen()) return;
        target.key(KeyEvent.KEYCODE_BACK);
        target.refresh();
    }

    /** Forgets the gesture in progress and a tap still waiting. */
    public void cancel() {
        tracking = false;
        cancelTap();
    }

    private void select() {
        tapPending = false;
        if (!target.isOpen()) return;
        target.key(KeyEvent.KEYCODE_DPAD_CENTER);
        target.refresh();
    }

    private void cancelTap() {
        tapPending = false;
        view.removeCallbacks(select);
    }

    private static float distance(float dx, float dy) {
        return (float) Math.hypot(dx, dy);
    }
}
