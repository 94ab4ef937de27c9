/*
 * A QR scanner screen that accepts a scanned string only when it parses as an ADB pairing; the
 * parsed pairing is discarded, so parsing serves purely as validation.
 */
package com.cymezo.glassesreceiver;

import com.cymezo.glassesprotocol.AdbSession;
import com.cymezo.ui.ProjectionQrScanner;

import java.io.IOException;

public final class ScanActivity extends ProjectionQrScanner {
    @Override
    protected String instructions() {
        return "将安卓手机上的投屏二维码放进取景框。";
    }

    @Override
    protected String unavailableMessage() {
        return "摄像头暂不可用。可返回并导入二维码截图。";
    }

    @Override
    protected boolean accepts(String raw) {
        try {
            AdbSession.Pairing.parse(raw);
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }
}
