/*
 * One finger on the preview outside the launcher menu. A drag is forwarded as it goes: DOWN at
 * the start once the finger passes the touch slop, then MOVEs and the UP. A tap is held for the
 * double-tap timeout and then sent as DOWN and UP where it landed; a second tap inside that time
 * and near the first runs back instead. commitTap sends a held tap at once.
 */
package com.cymezo.ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public final class PreviewTap {
    public interface Sender {
        void send(int action, float x, float y);
    }

    private final View view;
    private final Sender sender;
    private final Runnable back;
    private final int slop;
    private final Runnable commit = this::commitTap;
    private float downX, downY;
    private boolean tracking, dragging, secondTap, tapPending;
    private long tapUp;
    private float tapX, tapY;

    public PreviewTap(View view, Sender sender, Runnable back) {
        this.view = view;
        this.sender = sender;
        this.back = back;
        this.slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    public void touch(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                secondTap = isSecondTap(event);
                if (!secondTap) commitTap();
                else view.removeCallbacks(commit);
                tracking = true;
                dragging = false;
                downX = x;
                downY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!tracking) return;
                if (!dragging && Math.hypot(x - downX, y - downY) > slop) {
                    if (secondTap) commitTap();
                    secondTap = false;
                    dragging = true;
                    sender.send(MotionEvent.ACTION_DOWN, downX, downY);
                }
                if (dragging) sender.send(MotionEvent.ACTION_MOVE, x, y);
                break;
            case MotionEvent.ACTION_UP:
                if (!tracking) return;
                tracking = false;
                if (dragging) {
                    sender.send(MotionEvent.ACTION_UP, x, y);
                } else if (secondTap) {
                    view.removeCallbacks(commit);
                    tapPending = false;
                    back.run();
                } else {
                    tapPending = true;
                    tapUp = event.getEventTime();
                    tapX = downX;
                    tapY = downY;
                    view.postDelayed(commit, ViewConfiguration.getDoubleTapTimeout());
                }
                secondTap = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                cancel();
                break;
            default:
                // A second finger is handled by the caller's multi-touch path.
        }
    }

    /** True for a DOWN that lands soon enough after a held tap, and near it, to make a double tap. */
    public boolean isSecondTap(MotionEvent event) {
        long elapsed = event.getEventTime() - tapUp;
        return tapPending && elapsed >= 0 && elapsed <= ViewConfiguration.getDoubleTapTimeout()
                && Math.hypot(event.getX() - tapX, event.getY() - tapY)
                <= ViewConfiguration.get(view.getContext()).getScaledDoubleTapSlop();
    }

    /** Sends a held tap now. */
    public void commitTap() {
        view.removeCallbacks(commit);
        if (!tapPending) return;
        tapPending = false;
        sender.send(MotionEvent.ACTION_DOWN, tapX, tapY);
        sender.send(MotionEvent.ACTION_UP, tapX, tapY);
    }

    /** Forgets the gesture in progress and any held tap, sending nothing. */
    public void cancel() {
        view.removeCallbacks(commit);
        tapPending = false;
        tracking = false;
        dragging = false;
        secondTap = false;
    }
}
