/*
 * Draws the glasses' screen onto the preview's SurfaceTexture. The decoder renders into
 * screenSurface(); with EGL, that is an external texture that a GL thread draws: flat in SCREEN
 * mode, and in IMMERSIVE and THIRD_PERSON as the glasses' light added over a background (the
 * glasses' camera, or the tablet's front camera) in the HUD's place. Where EGL is missing, as
 * under Robolectric, screenSurface() is a plain Surface on the texture and only SCREEN exists.
 */
package com.cymezo.vision;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class PreviewScene {
    /**
     * Order matters: the ordinal indexes PLACES, so each mode needs a matching row there.
     */
    public enum Mode {
        SCREEN("屏幕"),
        IMMERSIVE("沉浸"),
        THIRD_PERSON("第三人称");

        public final String title;

        Mode(String title) {
            this.title = title;
        }
    }

    /**
     * The quad's corners, -1 to 1, become 0 to 1 in unit; the texture matrix maps unit to texture
     * coordinates, and unit is spread over rect, x from rect.x to rect.z and y from rect.w to
     * rect.y, before place is mapped back to clip space between -1 and 1.
     */
    private static final String VERTEX = "attribute vec2 position;\n"
            + "uniform vec4 rect;\n"
            + "uniform mat4 texture;\n"
            + "varying vec2 coord;\n"
            + "void main() {\n"
            + "  vec2 unit = position * 0.5 + 0.5;\n"
            + "  coord = (texture * vec4(unit, 0.0, 1.0)).xy;\n"
            + "  vec2 place = vec2(mix(rect.x, rect.z, unit.x), mix(rect.w, rect.y, unit.y));\n"
            + "  gl_Position = vec4(place * 2.0 - 1.0, 0.0, 1.0);\n"
            + "}\n";
    /**
     * SurfaceTexture images need the external OES sampler; with green set, only the sampled green
     * channel is kept and shown in one fixed green tint at full alpha, otherwise the colour passes
     * through.
     */
    private static final String FRAGMENT = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES image;\n"
            + "uniform float green;\n"
            + "varying vec2 coord;\n"
            + "void main() {\n"
            + "  vec4 color = texture2D(image, coord);\n"
            + "  gl_FragColor = green > 0.5 ? vec4(vec3(0.25, 1.0, 0.369) * color.g, 1.0) : color;\n"
            + "}\n";
    /** Where the HUD sits in each mode, as left, top, right, bottom fractions of the view. */
    private static final float[][] PLACES = {{0, 0, 1, 1}, {0.2f, 0.16f, 0.8f, 0.64f}, {0.3f, 0.1f, 0.7f, 0.42f}};

    private final Context context;
    private final SurfaceTexture output;
    private final Consumer<String> error;
    /**
     * Actions given to onReady before setUp finishes, guarded by the list's own monitor.
     */
    private final List<Runnable> waiting = new ArrayList<>();
    /**
     * views is true only while GL drawing works: it starts as whether an EGL display was found and
     * turns false when setUp fails.
     */
    private volatile boolean views;
    private volatile Surface screen;
    /**
     * ready turns true once screen is set, in the constructor without EGL or at the end of setUp.
     */
    private volatile boolean ready;
    private volatile Mode mode = Mode.SCREEN;
    private volatile boolean monochrome;
    /**
     * size() keeps both at least 1, so the viewport is never empty.
     */
    private volatile int viewWidth = 1, viewHeight = 1;
    /**
     * The fields below are touched only on the scene thread.
     */
    private HandlerThread thread;
    private Handler gl;
    private EGLDisplay display;
    private EGLContext eglContext;
    private EGLSurface window;
    private int program;
    /**
     * textures[0] receives the glasses' screen and textures[1] the background camera.
     */
    private final int[] textures = new int[2];
    private SurfaceTexture screenTexture, backgroundTexture;
    private Surface backgroundSurface;
    private GlassesCamera.Source source;
    private Camera frontCamera;
    private final float[] screenMatrix = new float[16], backgroundMatrix = new float[16];

    public PreviewScene(Context context, SurfaceTexture output, Consumer<String> error) {
        this.context = context;
        this.output = output;
        this.error = error;
        boolean egl;
        try {
            // Any Throwable counts as having no EGL, so a missing native library also falls back.
            EGLDisplay found = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            egl = found != null && found != EGL14.EGL_NO_DISPLAY;
        } catch (Throwable missing) {
            egl = false;
        }
        views = egl;
        if (!egl) {
            // Without GL the decoder draws straight onto the preview's texture and onReady runs at
            // once.
            screen = new Surface(output);
            ready = true;
            return;
        }
        thread = new HandlerThread("pad-scene");
        thread.start();
        gl = new Handler(thread.getLooper());
        // All EGL and GL state is created on the scene thread, the only thread that draws.
        gl.post(this::setUp);
    }

    public boolean supportsViews() {
        return views;
    }

    public Surface screenSurface() {
        return screen;
    }

    /** Runs the action once the screen surface exists: at once when it already does. */
    public void onReady(Runnable action) {
        // The check and the add share the lock with setUp's hand-over, so an action is either
        // queued before ready flips or run directly, and none is lost.
        synchronized (waiting) {
            if (!ready) {
                waiting.add(action);
                return;
            }
        }
        // Runs outside the lock on the caller's thread, whereas queued actions run on the scene
        // thread.
        action.run();
    }

    public void size(int width, int height) {
        viewWidth = Math.max(1, width);
        viewHeight = Math.max(1, height);
        // Without GL there is nothing to redraw; the sizes are only stored.
        if (gl != null) gl.post(this::draw);
    }

    public void displayRotation(int rotation) {
        if (gl != null) gl.post(() -> {
            // Turns a rotation in quarter turns into the front camera's orientation: 0 gives 270,
            // 1 gives 180, 2 gives 90 and 3 gives 0.
            if (frontCamera != null) frontCamera.setDisplayOrientation((360 - rotation * 90 + 270) % 360);
        });
    }

    /** The glasses' frame size and whether it lights only green. */
    public void screen(int width, int height, boolean monochrome) {
        this.monochrome = monochrome;
        // Called off the scene thread; the buffer size tells the producer the frame size, and the
        // check skips it before setUp has made the texture.
        if (screenTexture != null) screenTexture.setDefaultBufferSize(width, height);
        if (gl != null) gl.post(this::draw);
    }

    public void mode(Mode value, GlassesCamera.Source camera, int rotation) {
        // Without GL only SCREEN is accepted; any other mode is ignored and the current one kept.
        if (!views && value != Mode.SCREEN) return;
        // Stored at once, so toHud and the next draw use the new placement before the background
        // has changed.
        mode = value;
        if (gl == null) return;
        gl.post(() -> {
            // The previous background is stopped before a new one starts, so at most one camera
            // feeds backgroundTexture.
            stopBackground();
            try {
                // IMMERSIVE without a glasses source changes the layout but starts no background
                // stream.
                if (value == Mode.IMMERSIVE && camera != null) {
                    source = camera;
                    camera.open(backgroundSurface);
                } else if (value == Mode.THIRD_PERSON) {
                    frontCamera = openFront();
                    frontCamera.setDisplayOrientation((360 - rotation * 90 + 270) % 360);
                    frontCamera.setPreviewTexture(backgroundTexture);
                    frontCamera.startPreview();
                }
            } catch (Exception failure) {
                stopBackground();
                // The error text names the mode by its title; the mode itself stays as chosen.
                error.accept("无法打开" + value.title + "视角");
            }
            draw();
        });
    }

    /** Maps a point of the view (fractions) to the HUD's own fractions; false outside the HUD. */
    public boolean toHud(float x, float y, float[] out) {
        // For IMMERSIVE, (0.5, 0.4) gives ((0.5 − 0.2) / 0.6, (0.4 − 0.16) / 0.48) = (0.5, 0.5)
        // and true; (0.1, 0.4) clamps x to 0 and returns false.
        float[] place = PLACES[mode.ordinal()];
        out[0] = Math.max(0, Math.min(1, (x - place[0]) / (place[2] - place[0])));
        out[1] = Math.max(0, Math.min(1, (y - place[1]) / (place[3] - place[1])));
        return x >= place[0] && x <= place[2] && y >= place[1] && y <= place[3];
    }

    public void close() {
        // Without GL only the plain Surface exists to release.
        if (gl == null) {
            if (screen != null) screen.release();
            return;
        }
        gl.post(() -> {
            // Cameras and streams stop first so nothing writes into the surfaces as they are
            // released; EGL goes last and the thread ends after this task.
            stopBackground();
            if (screen != null) screen.release();
            if (backgroundSurface != null) backgroundSurface.release();
            if (screenTexture != null) screenTexture.release();
            if (backgroundTexture != null) backgroundTexture.release();
            if (display != null) {
                // The context is detached from this thread before the window surface and the
                // context are destroyed.
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                if (window != null) EGL14.eglDestroySurface(display, window);
                if (eglContext != null) EGL14.eglDestroyContext(display, eglContext);
                EGL14.eglTerminate(display);
            }
            thread.quitSafely();
        });
    }

    private static Camera openFront() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            // Opens the first front-facing camera by index; when there is none the exception
            // reaches mode(), which reports its error.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) return Camera.open(i);
        }
        throw new IllegalStateException("no front camera");
    }

    private void stopBackground() {
        if (source != null) source.close();
        source = null;
        if (frontCamera != null) {
            frontCamera.stopPreview();
            frontCamera.release();
            frontCamera = null;
        }
    }

    private void setUp() {
        try {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            // eglInitialize writes the major and minor version into version[0] and version[1].
            if (!EGL14.eglInitialize(display, version, 0, version, 1)) throw new IllegalStateException("EGL");
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // Asks for one config with 8-bit red, green and blue that supports OpenGL ES 2.
            EGL14.eglChooseConfig(display, new int[] {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE},
                    0, configs, 0, 1, count, 0);
            if (count[0] < 1) throw new IllegalStateException("EGL config");
            eglContext = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            // The window surface is built on the preview's SurfaceTexture, so each swap shows in
            // the view.
            window = EGL14.eglCreateWindowSurface(display, configs[0], output, new int[] {EGL14.EGL_NONE}, 0);
            if (!EGL14.eglMakeCurrent(display, window, window, eglContext)) throw new IllegalStateException("EGL current");
            program = link(compile(GLES20.GL_VERTEX_SHADER, VERTEX), compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
            GLES20.glGenTextures(2, textures, 0);
            for (int texture : textures) {
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
                // External textures allow no mipmaps, so both filters are set to linear.
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            }
            screenTexture = new SurfaceTexture(textures[0]);
            // A new frame on either texture runs draw on the scene thread, so the scene redraws at
            // the pace of its inputs.
            screenTexture.setOnFrameAvailableListener(ignored -> draw(), gl);
            backgroundTexture = new SurfaceTexture(textures[1]);
            backgroundTexture.setOnFrameAvailableListener(ignored -> draw(), gl);
            backgroundSurface = new Surface(backgroundTexture);
            // screen is published last, after both textures exist, since draw uses them once
            // screen is non-null.
            screen = new Surface(screenTexture);
        } catch (RuntimeException failure) {
            Log.w("LeqiPad", "GL preview unavailable", failure);
            error.accept("眼镜画面无法绘制");
            views = false;
            screen = new Surface(output);
        }
        List<Runnable> actions;
        synchronized (waiting) {
            // ready is set and the queue copied under the lock, then the actions run outside it,
            // so an action may call onReady without blocking.
            ready = true;
            actions = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable action : actions) action.run();
    }

    private void draw() {
        if (!views || screen == null) return;
        // updateTexImage latches the newest decoded frame, and getTransformMatrix gives that
        // frame's texture coordinate transform.
        screenTexture.updateTexImage();
        screenTexture.getTransformMatrix(screenMatrix);
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        Mode current = mode;
        if (current != Mode.SCREEN) {
            backgroundTexture.updateTexImage();
            backgroundTexture.getTransformMatrix(backgroundMatrix);
            // The background fills the whole view and is never tinted green.
            quad(textures[1], backgroundMatrix, PLACES[0], false);
            // The glasses' display adds light to what is behind it.
            GLES20.glEnable(GLES20.GL_BLEND);
            // ONE, ONE adds the screen's colour onto the background, so black pixels of the
            // glasses leave the background unchanged.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        }
        quad(textures[0], screenMatrix, PLACES[current.ordinal()], monochrome);
        // Blending is turned off again so the next frame's background, or a SCREEN frame, replaces
        // what is there instead of adding to it.
        GLES20.glDisable(GLES20.GL_BLEND);
        EGL14.eglSwapBuffers(display, window);
    }

    private void quad(int texture, float[] matrix, float[] place, boolean green) {
        // 32 bytes hold four corners of two floats each, in triangle-strip order: bottom-left,
        // bottom-right, top-left, top-right.
        FloatBuffer corners = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
        corners.put(new float[] {-1, -1, 1, -1, -1, 1, 1, 1}).position(0);
        int position = GLES20.glGetAttribLocation(program, "position");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, corners);
        GLES20.glUniform4f(GLES20.glGetUniformLocation(program, "rect"), place[0], place[1], place[2], place[3]);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "texture"), 1, false, matrix, 0);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "green"), green ? 1 : 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        // The sampler reads texture unit 0, where the texture was just bound.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "image"), 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private static int compile(int type, String code) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A failed compile throws with the driver's log; setUp catches it and falls back to the
        // plain surface.
        if (status[0] == 0) throw new IllegalStateException(GLES20.glGetShaderInfoLog(shader));
        return shader;
    }

    private static int link(int vertex, int fragment) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // A failed link throws the same way and reaches the same fallback in setUp.
        if (status[0] == 0) throw new IllegalStateException(GLES20.glGetProgramInfoLog(program));
        return program;
    }
}
