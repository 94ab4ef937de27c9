/*
 * Queues touch, key and swipe events from callers and sends them from a daemon writer thread over
 * one ADB channel, packing at most 32 events into each write. A new move event (action 2) replaces
 * the newest queued move of the same pointer, as long as only moves follow that one. When 128
 * events are queued, older moves are dropped; if the queue stays full, a new move is discarded and
 * any other event closes the control. Swipes become key codes only when written, using the menu
 * value read at that moment.
 */
package com.cymezo.glassesreceiver;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cymezo.glassesprotocol.AdbSession;
import com.cymezo.ui.LauncherNavigation;

import java.io.Closeable;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;
import java.util.function.IntSupplier;

/** Finger and temple-key protocol over the single pad-eye-touch ADB stream. */
final class TouchControl implements Closeable {
    /**
     * Serves both as the largest batch and as the byte room per event: a touch event encodes to
     * exactly 32 bytes and a key press to 28.
     */
    private static final int MAX_MESSAGE_SIZE = 32;
    private static final int QUEUE_LIMIT = 128;
    /**
     * Negative actions mark internal key and swipe events; they never collide with MotionEvent
     * actions.
     */
    private static final int KEY_PRESS = -1;
    private static final int SWIPE = -2;

    private final AdbSession.Channel channel;
    private final IntSupplier readMenu;
    private final ArrayDeque<Event> pending = new ArrayDeque<>();
    /**
     * Guarded by this object's monitor together with pending.
     */
    private boolean closed;

    TouchControl(AdbSession.Channel channel, IntSupplier readMenu) {
        this.channel = channel;
        this.readMenu = readMenu;
        // The writer runs for the object's whole life and exits when closed or the channel fails.
        Thread writer = new Thread(this::sendLoop, "pad-eye-touch");
        writer.setDaemon(true);
        writer.start();
    }

    void sendTempleKey(int keyCode) {
        // Key presses go through the same ordered queue as touch events.
        send(KEY_PRESS, keyCode, 0, 0, 0, 0);
    }

    void sendSwipe(boolean rightToLeft) {
        // The pointer field carries the direction, 1 for right to left.
        send(SWIPE, rightToLeft ? 1 : 0, 0, 0, 0, 0);
    }

    synchronized void send(int action, int pointer, int x, int y, int width, int height) {
        if (closed) return;
        // Example: with [down p0, move p0, move p1] queued, a new move for p0 skips move p1,
        // removes move p0 and is appended, so a pointer's moves never jump past a down or up.
        if (action == MotionEvent.ACTION_MOVE) {
            Iterator<Event> newest = pending.descendingIterator();
            while (newest.hasNext()) {
                Event candidate = newest.next();
                if (candidate.action != MotionEvent.ACTION_MOVE) break;
                if (candidate.pointer == pointer) {
                    newest.remove();
                    break;
                }
            }
        }
        if (pending.size() >= QUEUE_LIMIT) {
            // Under backpressure drop only queued move events; if the queue is still full, drop a new
            // move or stop delivery altogether.
            Iterator<Event> old = pending.iterator();
            while (old.hasNext() && pending.size() >= QUEUE_LIMIT) {
                if (old.next().action == MotionEvent.ACTION_MOVE) old.remove();
            }
            if (pending.size() >= QUEUE_LIMIT) {
                // A down, up, key or swipe that cannot be queued ends delivery instead of being
                // silently lost.
                if (action != MotionEvent.ACTION_MOVE) {
                    closed = true;
                    pending.clear();
                    notifyAll();
                }
                return;
            }
        }
        pending.add(new Event(action, pointer, x, y, width, height));
        notifyAll();
    }

    private void sendLoop() {
        try {
            while (true) {
                Event[] batch;
                synchronized (this) {
                    while (!closed && pending.isEmpty()) wait();
                    if (closed) return;
                    int count = Math.min(pending.size(), MAX_MESSAGE_SIZE);
                    batch = new Event[count];
                    for (int index = 0; index < batch.length; index++) batch[index] = pending.remove();
                }
                // Every event writes at most 32 bytes, so this buffer never overflows.
                ByteBuffer message = ByteBuffer.allocate(batch.length * MAX_MESSAGE_SIZE);
                for (Event event : batch) {
                    // Each swipe starts a new write.
                    if (event.action == SWIPE) flush(message);
                    event.encode(message, readMenu);
                }
                flush(message);
            }
        } catch (IOException | InterruptedException ignored) {
            // A write failure or interrupt closes the control so later sends are ignored.
            close();
        } finally {
            // The channel is closed on every exit, including a normal close.
            channel.close();
        }
    }

    private void flush(ByteBuffer message) throws IOException {
        if (message.position() == 0) return;
        // Only the bytes written so far are sent; clear then resets the buffer for reuse.
        channel.write(Arrays.copyOf(message.array(), message.position()));
        ((Buffer)message).clear();
    }

    synchronized boolean isAvailable() {
        return !closed && !channel.isClosed();
    }

    @Override
    public void close() {
        synchronized (this) {
            // Repeated calls do nothing after the first.
            if (closed) return;
            closed = true;
            pending.clear();
            notifyAll();
        }
        channel.close();
    }

    private static final class Event {
        final int action, pointer, x, y, width, height;

        Event(int action, int pointer, int x, int y, int width, int height) {
            this.action = action;
            this.pointer = pointer;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        void encode(ByteBuffer out, IntSupplier readMenu) {
            if (action == KEY_PRESS || action == SWIPE) {
                int keyCode = pointer;
                if (action == SWIPE) {
                    int menu = readMenu.getAsInt();
                    keyCode = LauncherNavigation.swipeKey(this.pointer != 0, menu);
                    // Swipes for which leavesMenuAtEdge returns true write nothing.
                    if (LauncherNavigation.leavesMenuAtEdge(keyCode, menu)) return;
                }
                // Each key message is type 0, the key action byte, the key code and two zero ints,
                // 14 bytes.
                encodeKey(out, KeyEvent.ACTION_DOWN, keyCode);
                encodeKey(out, KeyEvent.ACTION_UP, keyCode);
                return;
            }
            // The touch layout is type 2, action, pointer as a long, x, y, width and height as
            // shorts, a 16-bit value, then two zero ints: 32 bytes in all.
            out.put((byte)2)
                    .put((byte)action)
                    .putLong(pointer)
                    .putInt(x)
                    .putInt(y)
                    .putShort((short)width)
                    .putShort((short)height);
            // The 16-bit value is 0 for ACTION_UP and 65535 for any other action.
            out.putShort((short)(action == MotionEvent.ACTION_UP ? 0 : 65535));
            out.putInt(0).putInt(0);
        }

        private void encodeKey(ByteBuffer out, int keyAction, int keyCode) {
            out.put((byte)0).put((byte)keyAction).putInt(keyCode).putInt(0).putInt(0);
        }
    }
}
