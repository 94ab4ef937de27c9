/*
 * A camera screen that reads QR codes. It asks for the camera, shows the back camera's preview on
 * a TextureView, decodes the preview frames with zxing on a worker thread, and finishes with the
 * first text that accepts() takes, as the "pairing" extra of an OK result. Without a camera it
 * shows unavailableMessage().
 */
package com.cymezo.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Gravity;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

public abstract class ProjectionQrScanner extends Activity {
    /**
     * Request code passed to requestPermissions, so onRequestPermissionsResult can ignore answers
     * to any other request.
     */
    private static final int PERMISSION = 1;
    private ProjectionStyle style;
    private TextureView preview;
    private TextView message;
    private Camera camera;
    private HandlerThread decoder;
    private Handler decoding;
    /**
     * busy is true while one frame waits on or runs in the decoder thread; frames that arrive
     * meanwhile are dropped, so at most one decode runs at a time. It is set on the preview
     * callback thread and cleared on the decoder thread, hence volatile.
     */
    private volatile boolean busy;
    /**
     * done turns true at the first delivered result; it stops new scans and also a second deliver
     * for a code that was already queued.
     */
    private volatile boolean done;

    /**
     * Shown in the bottom panel while scanning; the label passes it through
     * ProjectionLanguage.text.
     */
    protected abstract String instructions();

    protected abstract String unavailableMessage();

    /**
     * Called on the decoder thread for each decoded text; only an accepted text finishes the
     * screen, and any other leaves scanning going.
     */
    protected abstract boolean accepts(String raw);

    @Override protected void onCreate(Bundle state) {
        // The theme must be set before super.onCreate builds the window.
        ProjectionStyle.selectTheme(this);
        super.onCreate(state);
        style = new ProjectionStyle(this);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        preview = new TextureView(this);
        root.addView(preview, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout panel = style.column();
        panel.setBackground(style.shape(0xCC0E1116, 0, 0));
        panel.setPadding(24, 24, 24, 24);
        message = style.centeredLabel(instructions(), 16, 0xFFF1F5F9, false);
        style.add(panel, message, 0);
        Button back = style.button("取消", ProjectionStyle.Action.SECONDARY, this::finish);
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        backParams.gravity = Gravity.CENTER_HORIZONTAL;
        backParams.topMargin = 16;
        panel.addView(back, backParams);
        root.addView(panel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
        setContentView(root);
        // A dedicated thread keeps zxing's work off the main thread; it lives from onCreate to
        // onDestroy, across pauses and resumes.
        decoder = new HandlerThread("pad-qr-decoder");
        decoder.start();
        decoding = new Handler(decoder.getLooper());
    }

    @Override protected void onResume() {
        super.onResume();
        // Runs on every resume, so the camera released in onPause is opened again; without the
        // permission the system dialog is shown and the answer arrives in
        // onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) startCamera();
        else requestPermissions(new String[] {Manifest.permission.CAMERA}, PERMISSION);
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request != PERMISSION) return;
        // An empty results array, as for an interrupted request, counts as a refusal and shows the
        // unavailable text.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) startCamera();
        else message.setText(ProjectionLanguage.text(unavailableMessage()));
    }

    private void startCamera() {
        // Guards against opening twice, for example when both a resume and a permission result
        // call this.
        if (camera != null) return;
        if (preview.isAvailable()) {
            openCamera(preview.getSurfaceTexture());
            return;
        }
        // Until the TextureView has its surface, opening waits for onSurfaceTextureAvailable.
        preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                openCamera(texture);
            }

            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                stopCamera();
                // Returning true lets the TextureView release the texture itself once the camera
                // has stopped drawing into it.
                return true;
            }

            @Override public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
    }

    private void openCamera(SurfaceTexture texture) {
        // The texture may arrive after finish() was called, or after another path already opened
        // the camera.
        if (camera != null || isFinishing()) return;
        try {
            if (Camera.getNumberOfCameras() == 0) throw new IOException("no camera");
            // Camera.open() without an index opens the first back-facing camera and returns null
            // when there is none.
            camera = Camera.open();
            if (camera == null) throw new IOException("no back camera");
            Camera.Parameters parameters = camera.getParameters();
            // Continuous focus is set only when the camera lists it, since an unsupported mode
            // makes setParameters throw.
            if (parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes()
                    .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            camera.setPreviewTexture(texture);
            camera.setPreviewCallback((frame, source) -> scan(frame, source));
            camera.startPreview();
        } catch (IOException | RuntimeException unavailable) {
            stopCamera();
            message.setText(ProjectionLanguage.text(unavailableMessage()));
        }
    }

    private void scan(byte[] frame, Camera source) {
        if (busy || done || frame == null) return;
        // The preview size is read here, on the callback thread, because the decoder thread may
        // run after stopCamera has released the camera.
        Camera.Size size = source.getParameters().getPreviewSize();
        busy = true;
        decoding.post(() -> {
            try {
                String text = decode(frame, size.width, size.height);
                // deliver is posted to the main thread, where setResult and finish belong.
                if (text != null && accepts(text)) runOnUiThread(() -> deliver(text));
            } finally {
                // Cleared in finally so an exception thrown by accepts cannot leave busy set and
                // block every later frame.
                busy = false;
            }
        });
    }

    /** The text of the QR code in an NV21 frame, or null when there is none. */
    static String decode(byte[] frame, int width, int height) {
        try {
            // Only the luminance plane is used: in an NV21 frame that is the first width×height
            // bytes, taken whole with no crop and no mirroring; HybridBinarizer turns it black and
            // white before the QR reader looks for a code.
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false)))).getText();
        } catch (Exception none) {
            return null;
        }
    }

    private void deliver(String text) {
        // Two accepted frames can both post deliver before done is set; this check keeps the
        // result single.
        if (done) return;
        done = true;
        setResult(RESULT_OK, new Intent().putExtra("pairing", text));
        finish();
    }

    private void stopCamera() {
        if (camera == null) return;
        // Clearing the callback first keeps frames from reaching scan after the camera is
        // released.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override protected void onPause() {
        // The camera is released on every pause so other apps can use it; onResume opens it again.
        stopCamera();
        super.onPause();
    }

    @Override protected void onDestroy() {
        // quitSafely lets a decode that was already posted finish before the thread ends.
        decoder.quitSafely();
        super.onDestroy();
    }
}
