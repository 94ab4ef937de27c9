/*
 * Keeps one ADB session for a pairing, connecting it lazily and reconnecting once the previous
 * session has closed. ready connects on demand, while connected only returns an existing live
 * session. close may be called from another thread: it sets the volatile flag and closes whatever
 * session is current. The flag is also passed to connect as a supplier.
 */
package com.cymezo.glassesreceiver;

import android.content.Context;
import android.util.Log;

import com.cymezo.glassesprotocol.AdbSession;

import java.io.Closeable;
import java.io.IOException;
import java.util.function.Consumer;

final class PlaybackLink implements Closeable {
    private final AdbSession.Pairing pairing;
    private volatile AdbSession adb;
    private volatile boolean closed;

    PlaybackLink(AdbSession.Pairing pairing) {
        this.pairing = pairing;
    }

    AdbSession ready(Context context, Consumer<String> authorization) throws Exception {
        if (closed) throw new IOException("连接已关闭");
        AdbSession session = adb;
        if (session == null || session.isClosed()) {
            session = AdbSession.connect(context, pairing, authorization, () -> closed);
            adb = session;
            // close may run during connect and see the old adb value, so the new session is closed
            // here instead of being left open.
            if (closed) {
                session.close();
                throw new IOException("连接已关闭");
            }
            Log.i("LeqiPad", "ADB transport ready");
        }
        return session;
    }

    AdbSession connected() {
        AdbSession session = adb;
        return closed || session == null || session.isClosed() ? null : session;
    }

    @Override
    public void close() {
        closed = true;
        AdbSession session = adb;
        if (session != null) session.close();
    }
}
