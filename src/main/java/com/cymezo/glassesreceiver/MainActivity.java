/*
 * Receives a mirrored glasses screen on a tablet, shows it live and sends the user's touches back
 * to it. Pairing data comes from a QR code the tablet shows, a code scanned by camera, or an
 * imported screenshot. Each path ends in connectPairing, which stores a PlaybackLink; begin then
 * runs a ScrcpyVideo player on a single-thread executor and draws into the PreviewScene surface
 * owned by the nested Viewer. The generation counter ties every player callback to the attempt
 * that created it, so late callbacks from a closed player are ignored. Audio playback, screenshots
 * and recording run on their own workers, but their UI state changes only on the main thread.
 */
package com.cymezo.glassesreceiver;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.cymezo.glassesprotocol.AdbSession;
import com.cymezo.glassesprotocol.CastNetwork;
import com.cymezo.ui.ActionFlow;
import com.cymezo.ui.GlassesCapture;
import com.cymezo.ui.NavigationTouch;
import com.cymezo.ui.PreviewTap;
import com.cymezo.ui.ProjectionIcons;
import com.cymezo.ui.ProjectionLanguage;
import com.cymezo.ui.ProjectionStyle;
import com.cymezo.vision.GlassesCamera;
import com.cymezo.vision.PreviewScene;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
  /**
   * Request codes for startActivityForResult and requestPermissions. onActivityResult and
   * onRequestPermissionsResult branch on these values, so each one must stay distinct within its
   * own call family.
   */
  private static final int SCAN = 1;
  private static final int IMAGE = 2;
  private static final int CAMERA_PERMISSION = 3;
  private static final int VISION_CAMERA_PERMISSION = 35;

  /**
   * Vertical view with the stage (texture plus recording badge) above a divider and the capture
   * bar. It owns the preview scene and the current video size, and it turns touches on the texture
   * into pointer events for the active player.
   */
  private final class Viewer extends LinearLayout {
    final TextureView texture = new TextureView(MainActivity.this);
    private final ScreenPixelEffect directPixelEffect = new ScreenPixelEffect(texture);
    /**
     * SCREEN shows the raw video fitted to its aspect ratio. setMode allows any other mode only
     * while the scene reports supportsViews.
     */
    PreviewScene.Mode mode = PreviewScene.Mode.SCREEN;
    PreviewScene scene;
    final float[] hudPoint = new float[2];
    /**
     * These are placeholder dimensions until the player reports a size through setSize. They drive
     * the aspect fit in onLayout and the bitmap size captureBitmap uses in SCREEN mode.
     */
    int videoWidth = 480;
    int videoHeight = 380;
    boolean monochrome;
    final FrameLayout stage = new FrameLayout(MainActivity.this) {
      @Override
      protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int availableWidth = right - left;
        int availableHeight = bottom - top;
        int displayWidth = availableWidth;
        int displayHeight = availableHeight;
        if (mode == PreviewScene.Mode.SCREEN) {
          double scale = Math.min((double) availableWidth / videoWidth, (double) availableHeight / videoHeight);
          displayWidth = (int) Math.round(videoWidth * scale);
          displayHeight = (int) Math.round(videoHeight * scale);
        }
        int offsetX = (availableWidth - displayWidth) / 2;
        int offsetY = (availableHeight - displayHeight) / 2;
        boolean resized = texture.getWidth() != displayWidth || texture.getHeight() != displayHeight;
        texture.layout(offsetX, offsetY, offsetX + displayWidth, offsetY + displayHeight);
        // Re-applied on every layout pass with the current video size and monochrome flag. The
        // first argument is true only when a scene exists without view support and a player is
        // running.
        directPixelEffect.apply(scene != null && !scene.supportsViews() && player != null,
            videoWidth, videoHeight, monochrome);
        // The scene is resized only when the texture bounds actually changed, not on every layout
        // pass. Rotation is passed only while the texture is attached to a display.
        if (scene != null && resized) {
          scene.size(displayWidth, displayHeight);
          if (texture.getDisplay() != null) scene.displayRotation(texture.getDisplay().getRotation());
        }
      }
    };
    final ActionFlow captureBar = style.actionFlow(8, false);
    final TextView recordTime = new TextView(MainActivity.this);
    final ActionFlow controlGroup;
    final ActionFlow captureGroup;
    final ActionFlow viewingGroup;
    final Button audio;
    final Button screenshot;
    final Button record;
    final Button vision;
    final Button fullControl;
    final Button endControl;

    /**
     * Two gesture interpreters. For each gesture, dispatchTouch routes events to navigationTouch
     * when the player reports navigation mode, and to directTouch or the multi-touch path
     * otherwise.
     */
    private final NavigationTouch navigationTouch;
    private final PreviewTap directTouch;
    /**
     * Holds the last position sent for each pointer id, in video coordinates. It is used to skip
     * duplicate MOVEs, to send UP at the last known position when a finger leaves the HUD area,
     * and to lift every pointer in releasePointers.
     */
    private final SparseArray<Point> pointers = new SparseArray<>();
    /**
     * Holds copies of events kept back while the player reports its input mode. Each copy comes
     * from MotionEvent.obtain and is recycled when drained or released.
     */
    private final ArrayDeque<MotionEvent> queuedTouches = new ArrayDeque<>();
    private final Runnable resolveTouch = this::resolveTouch;
    private final Runnable refreshMenu = this::refreshMenu;
    /**
     * Event times are uptime milliseconds, so this reset value puts the first DOWN at least 1000
     * ms after lastUp. That is beyond the standard double-tap timeout, so the first DOWN never
     * counts as a continuation.
     */
    private long lastUp = -1000;
    /**
     * contextAtDown stores the player's contextReadAt at the moment a DOWN is held back.
     * routeDeadline is the point after which the held events are dispatched anyway.
     */
    private long contextAtDown;
    private long routeDeadline;
    private boolean navigating;
    private boolean multiTouch;
    /**
     * Binds one gesture sequence to the player it started on. gestureWidth and gestureHeight are
     * captured when the binding is made, so a player swap or resize cannot mix coordinate spaces
     * mid-gesture. releaseTouches clears the binding.
     */
    ScrcpyVideo gesturePlayer;
    int gestureWidth;
    int gestureHeight;

    Viewer() {
      super(MainActivity.this);
      setOrientation(VERTICAL);
      setBackgroundColor(0xFF000000);
      stage.addView(texture, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      texture.setContentDescription(ProjectionLanguage.text("眼镜画面，可点按、滑动，双击返回"));
      // Each callback re-checks gestureAvailable. Key, swipe and open requests made after the
      // player stops or is replaced therefore return false.
      navigationTouch = new NavigationTouch(texture, new NavigationTouch.Target() {
        @Override
        public boolean isOpen() {
          return gestureAvailable();
        }

        @Override
        public boolean key(int keyCode) {
          return gestureAvailable() && gesturePlayer.sendKey(keyCode);
        }

        @Override
        public boolean swipe(boolean forward) {
          return gestureAvailable() && gesturePlayer.swipe(forward);
        }

        @Override
        public void refresh() {
          refreshMenu();
        }
      });
      // Single-pointer actions from PreviewTap are always sent as pointer id 0. Its back callback
      // is delegated to navigationTouch.
      directTouch = new PreviewTap(texture, (action, x, y) ->
          sendPointer(0, x, y, action), navigationTouch::back);
      recordTime.setTextColor(0xFFFFB4A8);
      recordTime.setTextSize(13);
      recordTime.setBackground(style.shape(0xCC330F14, 0x99EC5433, 999));
      recordTime.setPadding(dp(12), dp(5), dp(12), dp(5));
      recordTime.setGravity(Gravity.CENTER);
      recordTime.setVisibility(View.GONE);
      recordTime.setClickable(false);
      recordTime.setFocusable(false);
      FrameLayout.LayoutParams recordLabel = new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
          Gravity.TOP | Gravity.END);
      recordLabel.setMargins(dp(14), dp(14), dp(14), 0);
      stage.addView(recordTime, recordLabel);
      // Height 0 with weight 1 gives the stage all the height left over after the divider and the
      // capture bar.
      addView(stage, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

      captureBar.setPaddingRelative(dp(14), dp(10), dp(14), dp(10));
      captureBar.setBackgroundColor(0xFF111318);
      controlGroup = addCaptureGroup();
      audio = captureButton(controlGroup, "声音关", ProjectionIcons.Icon.AUDIO_OFF,
          MainActivity.this::toggleReceiverAudio);
      // These buttons start disabled. updateAudioControls and updateCaptureControls enable them
      // once frameReady is set by the first rendered frame.
      audio.setEnabled(false);
      captureGroup = addCaptureGroup();
      screenshot = captureButton(captureGroup, "截图", ProjectionIcons.Icon.CAMERA,
          MainActivity.this::screenshot);
      record = captureButton(captureGroup, "录制", ProjectionIcons.Icon.RECORD,
          MainActivity.this::toggleRecording);
      viewingGroup = addCaptureGroup();
      vision = captureButton(viewingGroup, "视角", ProjectionIcons.Icon.CAMERA,
          MainActivity.this::chooseView);
      fullControl = captureButton(viewingGroup, "全屏", ProjectionIcons.Icon.FULLSCREEN,
          () -> fullscreen(!full));
      screenshot.setEnabled(false);
      record.setEnabled(false);
      // Styled like the capture buttons but placed after the three groups. showCaptureBar shows it
      // only in fullscreen with a link, because fullscreen hides the top controls that hold the
      // other end button.
      endControl = new Button(MainActivity.this, null, android.R.attr.borderlessButtonStyle);
      endControl.setAllCaps(false);
      endControl.setText(ProjectionLanguage.text("结束投屏"));
      endControl.setTextSize(13.5f);
      endControl.setMinHeight(dp(42));
      endControl.setMinimumHeight(dp(42));
      endControl.setOnClickListener(view -> endProjection());
      styleDockPill(endControl, ProjectionIcons.Icon.STOP, 0xFF3B1015,
          0xFFEC5433, 0xFFFFB4A8);
      style.layoutButtonLabel(endControl);
      captureBar.addView(endControl);
      View divider = new View(MainActivity.this);
      divider.setBackgroundColor(0xFF232630);
      addView(divider, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1))));
      addView(captureBar, new LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      // With no link and no recording, this hides the groups, the end button and the bar itself.
      showCaptureBar(false);
    }

    /**
     * Text uses two colours: grey when disabled, the given foreground otherwise. A fill and stroke
     * of 0 are fully transparent ARGB, which gives a borderless pill. Callers run this again
     * whenever a button changes state to restyle it.
     */
    void styleDockPill(Button button, ProjectionIcons.Icon icon, int fill, int stroke, int foreground) {
      button.setTextColor(new ColorStateList(new int[][] {
          new int[] {-android.R.attr.state_enabled}, new int[0]
      }, new int[] {0xFF64748B, foreground}));
      if (icon != null) style.setButtonIcon(button, icon);
      GradientDrawable shape = style.shape(fill, stroke, 12);
      // Clears the theme tint and the press animator so the borderless style does not recolour or
      // animate over the custom ripple background.
      button.setBackgroundTintList(null);
      button.setStateListAnimator(null);
      button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF),
          shape, style.shape(0xFFFFFFFF, Color.TRANSPARENT, 12)));
    }

    /**
     * Groups are appended to captureBar in call order. The constructor's call sequence therefore
     * sets the left-to-right order of the bar, with endControl added last.
     */
    private ActionFlow addCaptureGroup() {
      ActionFlow group = style.actionFlow(2, false);
      group.setBackground(style.shape(0xFF1B1F27, 0xFF303640, 14));
      group.setPaddingRelative(dp(4), dp(4), dp(4), dp(4));
      captureBar.addView(group);
      return group;
    }

    private Button captureButton(
        ActionFlow parent, String label, ProjectionIcons.Icon icon, Runnable action) {
      Button button = new Button(MainActivity.this, null, android.R.attr.borderlessButtonStyle);
      button.setAllCaps(false);
      button.setText(ProjectionLanguage.text(label));
      button.setTextSize(13.5f);
      button.setMinHeight(dp(42));
      button.setMinimumHeight(dp(42));
      button.setMinWidth(dp(48));
      button.setMinimumWidth(dp(48));
      styleDockPill(button, icon, 0, 0, 0xFFE2E8F0);
      style.layoutButtonLabel(button);
      button.setOnClickListener(view -> action.run());
      parent.addView(button);
      return button;
    }

    void showCaptureBar(boolean visible) {
      // Groups stay visible while a recording is active, so the stop control cannot be hidden
      // mid-recording.
      boolean show = visible || recording != null;
      boolean projecting = full && link != null;
      int immersiveVisibility = show ? View.VISIBLE : View.GONE;
      controlGroup.setVisibility(immersiveVisibility);
      captureGroup.setVisibility(immersiveVisibility);
      viewingGroup.setVisibility(immersiveVisibility);
      endControl.setVisibility(projecting ? View.VISIBLE : View.GONE);
      captureBar.setVisibility(show || projecting ? View.VISIBLE : View.GONE);
    }

    /**
     * Any previous scene is closed before a new one is created. A scene error resets to SCREEN
     * mode and shows a toast.
     */
    void openScene(SurfaceTexture back, int width, int height) {
      closeScene();
      PreviewScene created = new PreviewScene(MainActivity.this, back, message ->
          runOnUiThread(() -> {
            setMode(PreviewScene.Mode.SCREEN, null);
            notifyCapture(message);
          }));
      scene = created;
      created.size(width, height);
      // begin returns early while the scene has no screen surface. Once the scene is ready,
      // playback starts here if this scene is still current, a link exists and no player is
      // running yet.
      created.onReady(() -> runOnUiThread(() -> {
        if (scene != created || link == null || player != null) return;
        begin();
      }));
    }

    void closeScene() {
      if (scene != null) scene.close();
      scene = null;
    }

    void setMode(PreviewScene.Mode value, GlassesCamera.Source source) {
      // A repeated mode is a no-op. Touches are released before switching because the mapping from
      // view to video coordinates depends on the mode. The requestLayout at the end re-runs the
      // stage sizing.
      if (mode == value) return;
      if (value != PreviewScene.Mode.SCREEN && (scene == null || !scene.supportsViews())) return;
      releaseTouches();
      mode = value;
      if (scene != null) scene.mode(mode, source,
          texture.getDisplay() == null ? 0 : texture.getDisplay().getRotation());
      vision.setText(ProjectionLanguage.text(mode == PreviewScene.Mode.SCREEN ? "视角" : mode.title));
      boolean immersive = mode != PreviewScene.Mode.SCREEN;
      styleDockPill(vision, ProjectionIcons.Icon.CAMERA,
          immersive ? 0xFF082740 : 0, immersive ? 0xFF0096FF : 0,
          immersive ? 0xFFD6F2FF : 0xFFE4E7EC);
      vision.setSelected(immersive);
      style.layoutButtonLabel(vision);
      stage.requestLayout();
    }

    /**
     * In SCREEN mode the bitmap is read at video resolution, whatever the on-screen size. Other
     * modes read at view size, scaled down so the longer side is at most 1280 and never scaled up.
     * Example: a 2000x1200 texture gives scale 0.64, so the bitmap is 1280x768.
     */
    Bitmap captureBitmap() {
      if (mode == PreviewScene.Mode.SCREEN) return texture.getBitmap(videoWidth, videoHeight);
      int sourceWidth = texture.getWidth();
      int sourceHeight = texture.getHeight();
      float scale = Math.min(1f, 1280f / Math.max(sourceWidth, sourceHeight));
      return texture.getBitmap(
          Math.max(1, (int) (sourceWidth * scale)), Math.max(1, (int) (sourceHeight * scale)));
    }

    /**
     * Returns false and releases all touches when there is no touchable player with a rendered
     * frame, leaving the event unconsumed. CANCEL releases touches but still consumes the event.
     */
    boolean forwardTouch(MotionEvent event) {
      ScrcpyVideo playback = player;
      if (playback == null || !frameReady || !playback.canTouch()) {
        releaseTouches();
        return false;
      }
      int action = event.getActionMasked();
      if (action == MotionEvent.ACTION_CANCEL) {
        releaseTouches();
        return true;
      }
      if (action == MotionEvent.ACTION_DOWN) {
        // Stops parent views from intercepting the rest of this gesture.
        texture.getParent().requestDisallowInterceptTouchEvent(true);
        // A new player starts a fresh gesture binding, and the binding captures the video size
        // that was current at this DOWN.
        if (gesturePlayer != playback) {
          releaseTouches();
          gesturePlayer = playback;
          gestureWidth = videoWidth;
          gestureHeight = videoHeight;
        }
        long now = SystemClock.uptimeMillis();
        // Hold the gesture briefly until the glasses report which input mode is active.
        if (queuedTouches.isEmpty() && !continuesTap(event)
            && now - playback.contextReadAt() > 850) {
          // Holds back a fresh DOWN when no events are already queued, the DOWN does not continue
          // a tap, and the last context report is more than 850 ms old. The stored snapshot lets
          // resolveTouch detect a newer report. Polling starts at 20 ms and stops at the 210 ms
          // deadline.
          contextAtDown = playback.contextReadAt();
          routeDeadline = now + 210;
          queuedTouches.addLast(MotionEvent.obtain(event));
          playback.refreshMenu();
          texture.postDelayed(resolveTouch, 20);
          return true;
        }
      }
      // While a DOWN is held, later events join the queue so their order is kept. Reaching 48
      // queued events forces a drain, which bounds both the memory held and the delay.
      if (!queuedTouches.isEmpty()) {
        queuedTouches.addLast(MotionEvent.obtain(event));
        if (queuedTouches.size() >= 48) drainTouches();
        return true;
      }
      dispatchTouch(event);
      return true;
    }

    /**
     * Requires the bound gesture player to still be the active player, not only to exist.
     */
    private boolean gestureAvailable() {
      ScrcpyVideo p = gesturePlayer;
      return frameReady && p != null && p == player && p.canTouch();
    }

    /**
     * In navigation mode, a tap continues when it lands within the double-tap timeout after the
     * last UP; the elapsed >= 0 check rejects out-of-order times. In direct mode the decision is
     * left to directTouch.isSecondTap. Continuing taps skip the hold in forwardTouch and keep the
     * previous route.
     */
    private boolean continuesTap(MotionEvent event) {
      long elapsed = event.getEventTime() - lastUp;
      return navigating ? elapsed >= 0
          && elapsed <= ViewConfiguration.getDoubleTapTimeout() : directTouch.isSecondTap(event);
    }

    /**
     * Polls every 20 ms. Example: a DOWN held at t=1000 has a deadline of 1210. If contextReadAt
     * changes at 1065, the poll near 1080 drains the queue. If it never changes, the queue drains
     * at the first poll after 1210. A lost player drops the queue instead.
     */
    private void resolveTouch() {
      if (!gestureAvailable()) {
        releaseTouches();
      } else if (gesturePlayer.contextReadAt() == contextAtDown
          && SystemClock.uptimeMillis() < routeDeadline) {
        texture.postDelayed(resolveTouch, 20);
      } else {
        drainTouches();
      }
    }

    private void drainTouches() {
      // Removing the pending poll first keeps a later resolveTouch from draining a second time.
      texture.removeCallbacks(resolveTouch);
      while (!queuedTouches.isEmpty()) {
        MotionEvent event = queuedTouches.removeFirst();
        dispatchTouch(event);
        event.recycle();
      }
    }

    private void dispatchTouch(MotionEvent event) {
      int action = event.getActionMasked();
      // At each new gesture, leftover pointers are lifted and the route is chosen. A continuing
      // tap keeps the current route; otherwise the player's usesNavigation decides.
      if (action == MotionEvent.ACTION_DOWN) {
        releasePointers();
        multiTouch = false;
        boolean newNavigation = continuesTap(event)
            ? navigating : gesturePlayer.usesNavigation();
        // When the route changes, both interpreters are reset so neither carries state into the
        // other route's gesture.
        if (navigating != newNavigation) {
          navigationTouch.cancel();
          directTouch.commitTap();
          directTouch.cancel();
        }
        navigating = newNavigation;
      }
      // lastUp feeds continuesTap for the next DOWN.
      if (action == MotionEvent.ACTION_UP) lastUp = event.getEventTime();
      if (navigating) {
        navigationTouch.touch(event);
      } else if (action == MotionEvent.ACTION_POINTER_DOWN || multiTouch) {
        directMultiTouch(event);
      } else {
        directTouch.touch(event);
      }
    }

    /**
     * On entry, the single-tap interpreter is cancelled and DOWN is sent for every pointer
     * present, including the first finger. After that, POINTER_DOWN adds one pointer, MOVE resends
     * all pointers, and POINTER_UP or UP lifts only the acting pointer. A final UP leaves
     * multi-touch mode; other actions are ignored.
     */
    private void directMultiTouch(MotionEvent event) {
      int action = event.getActionMasked();
      int index = event.getActionIndex();
      if (!multiTouch) {
        directTouch.cancel();
        releasePointers();
        multiTouch = true;
        for (int pointer = 0; pointer < event.getPointerCount(); pointer++) {
          sendPointer(event, pointer, MotionEvent.ACTION_DOWN);
        }
      } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
        sendPointer(event, index, MotionEvent.ACTION_DOWN);
      } else if (action == MotionEvent.ACTION_MOVE) {
        for (int pointer = 0; pointer < event.getPointerCount(); pointer++) {
          sendPointer(event, pointer, MotionEvent.ACTION_MOVE);
        }
      } else if (action == MotionEvent.ACTION_POINTER_UP
          || action == MotionEvent.ACTION_UP) {
        sendPointer(event, index, MotionEvent.ACTION_UP);
        if (action == MotionEvent.ACTION_UP) multiTouch = false;
      }
    }

    private void sendPointer(MotionEvent event, int index, int action) {
      sendPointer(event.getPointerId(index), event.getX(index),
          event.getY(index), action);
    }

    /**
     * View coordinates become a fraction of the texture size. In non-SCREEN modes scene.toHud
     * remaps that fraction into the HUD area. The result is then scaled to the gesture's video
     * size and clamped to [0, size-1]. Example: with a 480x380 gesture size and a texture 1011
     * pixels wide, x=505.5 gives 0.5 and then 240.
     */
    private void sendPointer(int id, float rawX, float rawY, int action) {
      if (!gestureAvailable() || texture.getWidth() == 0 || texture.getHeight() == 0) return;
      Point previous = pointers.get(id);
      // Non-DOWN events for an unknown pointer are dropped, such as a pointer whose DOWN fell
      // outside the HUD. This also keeps previous non-null below.
      if (action != MotionEvent.ACTION_DOWN && previous == null) return;
      float normalizedX = rawX / texture.getWidth();
      float normalizedY = rawY / texture.getHeight();
      if (mode != PreviewScene.Mode.SCREEN && scene != null) {
        boolean inRealScreen = scene.toHud(normalizedX, normalizedY, hudPoint);
        if (action == MotionEvent.ACTION_DOWN && !inRealScreen) return;
        // A finger lifted outside the HUD area is released at its last sent position, so the
        // remote pointer does not stay pressed.
        if (action == MotionEvent.ACTION_UP && !inRealScreen) {
          gesturePlayer.sendTouch(action, id, previous.x, previous.y, gestureWidth, gestureHeight);
          pointers.remove(id);
          return;
        }
        normalizedX = hudPoint[0];
        normalizedY = hudPoint[1];
      }
      int x = Math.max(0, Math.min(gestureWidth - 1, (int) (normalizedX * gestureWidth)));
      int y = Math.max(0, Math.min(gestureHeight - 1, (int) (normalizedY * gestureHeight)));
      // MOVEs that land on the same video pixel after integer scaling are not resent.
      if (action == MotionEvent.ACTION_MOVE && previous.x == x && previous.y == y) return;
      gesturePlayer.sendTouch(action, id, x, y, gestureWidth, gestureHeight);
      if (action == MotionEvent.ACTION_UP) {
        pointers.remove(id);
        // Once the last pointer lifts, one menu refresh is scheduled 210 ms later. Any earlier
        // pending refresh is replaced, so a quick run of taps yields a single refresh.
        if (pointers.size() == 0) {
          texture.removeCallbacks(refreshMenu);
          texture.postDelayed(refreshMenu, 210);
        }
      } else {
        pointers.put(id, new Point(x, y));
      }
    }

    private void refreshMenu() {
      if (gestureAvailable()) gesturePlayer.refreshMenu();
    }

    /**
     * Cancels both scheduled callbacks, recycles queued copies and resets the interpreters.
     * releasePointers must run before gesturePlayer is nulled, because it needs the player to send
     * the UP events.
     */
    void releaseTouches() {
      texture.removeCallbacks(resolveTouch);
      texture.removeCallbacks(refreshMenu);
      while (!queuedTouches.isEmpty()) queuedTouches.removeFirst().recycle();
      navigationTouch.cancel();
      directTouch.cancel();
      releasePointers();
      gesturePlayer = null;
      multiTouch = false;
      navigating = false;
      lastUp = -1000;
    }

    /**
     * Without a bound player, pointers are only forgotten and no UP events are sent.
     */
    private void releasePointers() {
      if (gesturePlayer != null) {
        for (int i = 0; i < pointers.size(); i++) {
          Point point = pointers.valueAt(i);
          gesturePlayer.sendTouch(MotionEvent.ACTION_UP, pointers.keyAt(i),
              point.x, point.y, gestureWidth, gestureHeight);
        }
      }
      pointers.clear();
    }

    void setSize(int width, int height) {
      // Pointer positions already sent are in the old size, so a size change ends the current
      // gesture. The new size goes to the scene before requestLayout re-fits the texture.
      if (videoWidth != width || videoHeight != height) releaseTouches();
      videoWidth = width;
      if (scene != null) scene.screen(width, height, monochrome);
      videoHeight = height;
      requestLayout();
    }
  }

  /**
   * Volatile because the audio worker's packet callback and the ticker read it, while it is
   * assigned on the main thread.
   */
  private volatile GlassesCapture.Recording recording;
  private ScrcpyVideo recordingSource;
  private ScrcpyAudio audioPlayer;
  /**
   * Each executor runs on a single thread, which serialises work of its kind. For example, a
   * stopRecording task is queued behind the startRecording task it follows.
   */
  private final ExecutorService playback = Executors.newSingleThreadExecutor();
  private final ExecutorService audioWorker = Executors.newSingleThreadExecutor();
  private final ExecutorService captureWorker = Executors.newSingleThreadExecutor();
  /**
   * Main-thread handler used only for recordingTicker. onDestroy clears it.
   */
  private final Handler captureUi = new Handler(Looper.getMainLooper());
  private ProjectionStyle style;
  private ScrcpyVideo player;
  private PlaybackLink link;
  /**
   * stopVideo increments this. Each begin captures the value, and any callback whose captured
   * value no longer matches does nothing.
   */
  private long generation;
  private long recordingStart;
  private String preferredAddress = "";
  private boolean full;
  private boolean frameReady;
  private boolean audioRequested;
  private boolean stoppingRecording;
  private TextView status;
  private Button disconnect;
  private TextView playbackHeading;
  private LinearLayout controls;
  private View pairingPanel;
  private View previewWaiting;
  private ProgressBar previewProgress;
  private TextView previewMessage;
  private Button resumePreview;
  private Viewer viewer;
  private TabletInvitation invitation;
  private AlertDialog invitationDialog;
  /**
   * Counterpart of generation for the pairing-code worker. cancelTabletCode increments it, and
   * stale worker results compare against it and are dropped.
   */
  private long invitationGeneration;
  private String currentStatus = "";

  /**
   * Reschedules itself every 250 ms until recording becomes null. Example: 75,400 ms elapsed is 75
   * s, shown as 01:15. Minutes do not wrap, so 3700 s shows as 61:40.
   */
  private final Runnable recordingTicker = new Runnable() {
    @Override
    public void run() {
      GlassesCapture.Recording current = recording;
      if (current == null) return;
      long elapsed = SystemClock.elapsedRealtime() - recordingStart;
      viewer.recordTime.setText(String.format(Locale.ROOT, "●  %02d:%02d",
          (elapsed / 1000L) / 60L, (elapsed / 1000L) % 60L));
      captureUi.postDelayed(this, 250L);
    }
  };

  @Override
  public void onCreate(Bundle state) {
    // The theme is chosen before super.onCreate so it applies to the window being created.
    ProjectionStyle.selectTheme(this);
    super.onCreate(state);
    style = new ProjectionStyle(this);
    style.applySystemBars();

    LinearLayout root = style.column();
    root.setBackgroundColor(style.canvas);

    controls = style.column();
    controls.setBackgroundColor(style.surface);
    LinearLayout commandBar = style.column();
    commandBar.setPadding(dp(20), dp(12), dp(20), dp(12));
    LinearLayout actions = style.row();
    LinearLayout connectionText = style.column();
    connectionText.setGravity(Gravity.START);
    actions.addView(connectionText, new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    playbackHeading = style.label("眼镜屏幕", 19, style.text, true);
    playbackHeading.setAccessibilityHeading(true);
    style.add(connectionText, playbackHeading, 0);
    status = style.statusBadge("", ProjectionStyle.StatusTone.INFO);
    status.setVisibility(View.GONE);
    LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    statusParams.topMargin = dp(6);
    connectionText.addView(status, statusParams);

    disconnect = style.button("结束投屏", ProjectionIcons.Icon.STOP,
        ProjectionStyle.Action.DESTRUCTIVE, this::endProjection);
    style.styleControl(disconnect, ProjectionStyle.Action.DESTRUCTIVE, 13, 40);
    style.setButtonIcon(disconnect, ProjectionIcons.Icon.STOP);
    disconnect.setEnabled(false);
    style.addAction(actions, disconnect, false, 12);
    style.add(commandBar, actions, 0);
    controls.addView(commandBar, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    controls.addView(style.divider());
    root.addView(controls);

    FrameLayout stage = new FrameLayout(this);
    viewer = new Viewer();
    stage.addView(viewer, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    previewWaiting = createPreviewWaiting();
    stage.addView(previewWaiting, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    pairingPanel = createPairingPanel();
    stage.addView(pairingPanel, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    root.addView(stage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    // Must come after every view it touches has been built: controls, pairingPanel,
    // previewWaiting, viewer, resumePreview, the progress views and disconnect.
    updateConnectionUi();
    // Replaces the description the Viewer constructor set on the same texture.
    viewer.texture.setContentDescription(ProjectionLanguage.text("眼镜实时画面"));
    viewer.texture.setOnTouchListener((view, event) -> viewer.forwardTouch(event));
    viewer.texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
      @Override
      public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        viewer.openScene(texture, width, height);
      }

      @Override
      public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
      }

      @Override
      public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        stopVideo();
        viewer.closeScene();
        return true;
      }

      @Override
      public void onSurfaceTextureUpdated(SurfaceTexture texture) {
      }
    });
    setContentView(root);
  }

  private void setStatus(String text) {
    setStatus(text, classifyTone(text));
  }

  /**
   * A null text is stored as empty, which hides the badge. The top controls stay hidden in
   * fullscreen, and while disconnected with no message.
   */
  private void setStatus(String text, ProjectionStyle.StatusTone tone) {
    currentStatus = text == null ? "" : text;
    style.updateStatusBadge(status, currentStatus, tone);
    status.setVisibility(currentStatus.isEmpty() ? View.GONE : View.VISIBLE);
    controls.setVisibility(full || (link == null && currentStatus.isEmpty())
        ? View.GONE : View.VISIBLE);
  }

  /**
   * Checks in order: danger words, then warning words, then success words, otherwise INFO. A text
   * containing both a danger word and a warning word is therefore DANGER.
   */
  private static ProjectionStyle.StatusTone classifyTone(String text) {
    if (text == null || text.isEmpty()) return ProjectionStyle.StatusTone.INFO;
    if (text.contains("中断") || text.contains("失败") || text.contains("无效")
        || text.contains("未找到")) return ProjectionStyle.StatusTone.DANGER;
    if (text.contains("允许") || text.contains("结束") || text.contains("重试"))
      return ProjectionStyle.StatusTone.WARNING;
    if (text.contains("投屏中") || text.contains("可触控"))
      return ProjectionStyle.StatusTone.SUCCESS;
    return ProjectionStyle.StatusTone.INFO;
  }

  /**
   * Builds the disconnected screen: a scrolling page with the copy and buttons next to a blank
   * media area, above a diagnostics footer.
   */
  private View createPairingPanel() {
    ScrollView scroller = new ScrollView(this);
    scroller.setFillViewport(true);
    scroller.setBackground(style.homeScene("tablet"));
    FrameLayout canvas = new FrameLayout(this);
    scroller.addView(canvas);

    LinearLayout page = style.column();
    page.setPadding(dp(20), dp(16), dp(20), dp(16));
    page.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
    canvas.addView(page, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
    View brand = style.brandHeader(null, () -> link == null && invitation == null);
    style.add(page, brand, 0);

    LinearLayout mainContent = style.column();
    mainContent.setGravity(Gravity.CENTER);
    style.add(page, mainContent, 18);

    LinearLayout copyPanel = style.column();
    style.add(mainContent, copyPanel, 0);
    style.add(copyPanel, style.deviceLabel("安卓平板", ProjectionIcons.Icon.TABLET), 0);
    TextView title = style.centeredLabel("眼镜投屏", 44, style.text, true);
    title.setAccessibilityHeading(true);
    style.add(copyPanel, title, 4);
    style.add(copyPanel, style.centeredLabel("用接着眼镜的安卓手机扫描平板投屏码。",
        18, style.secondary, false), 8);
    style.add(copyPanel, style.centeredLabel("两台设备需连接同一 Wi-Fi。",
        16, style.secondary, false), 4);

    Button showCode = style.button("显示投屏码", ProjectionStyle.Action.PRIMARY,
        this::showTabletCode);
    style.styleControl(showCode, ProjectionStyle.Action.PRIMARY, 17, 56);
    style.add(copyPanel, showCode, 18);
    Button more = style.button("其他连接方式", ProjectionStyle.Action.QUIET,
        this::showConnectionChoices);
    style.styleControl(more, ProjectionStyle.Action.QUIET, 14, 48);
    style.add(copyPanel, more, 8);

    View media = new View(this);
    media.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    mainContent.addView(media, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(172)));

    // Switch between a side-by-side and a stacked layout depending on the available space.
    scroller.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft,
        oldTop, oldRight, oldBottom) -> {
      int availableWidth = right - left - canvas.getPaddingLeft()
          - canvas.getPaddingRight();
      int availableHeight = bottom - top - canvas.getPaddingTop()
          - canvas.getPaddingBottom();
      // Early layout passes with no space are skipped.
      if (availableWidth <= 0 || availableHeight <= 0) return;
      // Each property is written only when it differs. Layout changes made inside a layout
      // listener trigger another layout, and the guards stop that from looping.
      if (page.getMinimumHeight() != availableHeight) {
        page.setMinimumHeight(availableHeight);
      }
      // Side-by-side needs at least 560 dp of width and a width no smaller than the height. The
      // media view then sits at index 1, right of the copy; stacked, it sits at index 0, above the
      // copy.
      boolean horizontal = availableWidth >= dp(560)
          && availableWidth >= availableHeight;
      int targetOrientation = horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL;
      if (mainContent.getOrientation() != targetOrientation) {
        mainContent.setOrientation(targetOrientation);
      }
      if (mainContent.indexOfChild(media) != (horizontal ? 1 : 0)) {
        ViewGroup.LayoutParams original = media.getLayoutParams();
        mainContent.removeView(media);
        mainContent.addView(media, horizontal ? 1 : 0, original);
      }
      title.setTextSize(availableWidth >= dp(600) ? 44 : 36);
      int width = horizontal ? 0 : ViewGroup.LayoutParams.MATCH_PARENT;
      // Example at density 1 with 900 px of height: the stacked height is max(92, min(578, 432)) =
      // 432 px. The side-by-side height would be max(150, 804) = 804 px.
      int height = horizontal
          ? Math.max(dp(150), availableHeight - dp(96))
          : Math.max(dp(92), Math.min(availableHeight - dp(322),
              Math.round(availableHeight * 0.48f)));
      LinearLayout.LayoutParams mediaParams =
          (LinearLayout.LayoutParams) media.getLayoutParams();
      if (mediaParams.width != width || mediaParams.height != height) {
        mediaParams.width = width;
        mediaParams.height = height;
        mediaParams.weight = horizontal ? 1.14f : 0;
        mediaParams.setMarginStart(horizontal ? dp(16) : 0);
        mediaParams.topMargin = 0;
        mediaParams.bottomMargin = horizontal ? 0 : dp(16);
        media.setLayoutParams(mediaParams);
      }
      // Buttons take 32% of the width beside the media or 76% when stacked, capped at 330 dp.
      // Example: 1000 px side-by-side gives 320 px.
      int buttonWidth = Math.min(dp(330), Math.round(availableWidth
          * (horizontal ? 0.32f : 0.76f)));
      for (Button item : new Button[] {showCode, more}) {
        LinearLayout.LayoutParams params =
            (LinearLayout.LayoutParams) item.getLayoutParams();
        if (params.width != buttonWidth) {
          params.width = buttonWidth;
          params.gravity = Gravity.CENTER_HORIZONTAL;
          item.setLayoutParams(params);
        }
      }
      LinearLayout.LayoutParams copyParams =
          (LinearLayout.LayoutParams) copyPanel.getLayoutParams();
      if (copyParams.width != (horizontal ? 0 : ViewGroup.LayoutParams.MATCH_PARENT)
          || copyParams.weight != (horizontal ? 1 : 0)) {
        copyParams.width = horizontal ? 0 : ViewGroup.LayoutParams.MATCH_PARENT;
        copyParams.weight = horizontal ? 1 : 0;
        copyPanel.setLayoutParams(copyParams);
      }
    });

    LinearLayout pane = style.column();
    pane.addView(scroller, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    pane.addView(style.divider());
    View diagnostics = style.informationFooter(this::copyPadDiagnostics);
    diagnostics.setBackgroundColor(style.surface);
    pane.addView(diagnostics, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return pane;
  }

  /**
   * Overlay shown while connected but before the first frame. Its resume button calls begin again
   * after a player has ended.
   */
  private View createPreviewWaiting() {
    FrameLayout surface = new FrameLayout(this);
    surface.setBackgroundColor(style.canvas);

    LinearLayout content = style.column();
    content.setPadding(dp(22), dp(18), dp(22), dp(18));
    content.setGravity(Gravity.CENTER_HORIZONTAL);
    surface.addView(content, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

    previewProgress = new ProgressBar(this);
    previewProgress.setIndeterminateTintList(ColorStateList.valueOf(style.brand));
    previewProgress.setImportantForAccessibility(
        View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    content.addView(previewProgress, new LinearLayout.LayoutParams(dp(28), dp(28)));

    previewMessage = style.centeredLabel("正在接收眼镜画面…", 20, style.text, true);
    previewMessage.setAccessibilityHeading(true);
    style.add(content, previewMessage, 14);

    resumePreview = style.button("重新打开画面", ProjectionIcons.Icon.PHONE,
        ProjectionStyle.Action.SECONDARY, this::begin);
    resumePreview.setVisibility(View.GONE);
    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    buttonParams.topMargin = dp(16);
    content.addView(resumePreview, buttonParams);
    return surface;
  }

  private void endProjection() {
    disconnectLink();
    setStatus("投屏已结束，可以换一台设备连接。",
        ProjectionStyle.StatusTone.NEUTRAL);
  }

  private void showConnectionChoices() {
    // Choice index 1, and any index not matched below, falls to the final branch, which opens the
    // system image picker.
    style.showOptionSheet("其他连接方式", new String[] {
        "平板扫描手机码", "导入二维码截图", "备用地址", "复制诊断信息", "隐私与免责",
        "首次连接眼镜帮助"}, choice -> {
          if (choice == 0) {
            // Scanning needs the camera. If permission is missing, it is requested and
            // onRequestPermissionsResult opens the scanner once granted.
            if (checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) openCamera();
            else requestPermissions(new String[] {Manifest.permission.CAMERA},
                CAMERA_PERMISSION);
          } else if (choice == 2) {
            showPreferredAddress();
          } else if (choice == 3) {
            copyPadDiagnostics();
          } else if (choice == 4) {
            style.showPrivacyNotice();
          } else if (choice == 5) {
            // Static setup instructions shown as plain dialog text.
            TextView guide = style.label(
                "Rokid AI App → 主页 → 设置（⚙️）→ 开发者 → 打开「眼镜 ADB 调试」\n\n"
                    + "打开开关后，用支持数据传输的 USB-C 线把眼镜接到安卓手机。"
                    + "眼镜若弹出 USB 调试授权，再在眼镜上确认。",
                15, style.text, false);
            style.showModernDialog("首次连接眼镜", null, guide, "好", null, null, null, null);
          } else {
            Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*");
            startActivityForResult(picker, IMAGE);
          }
        });
  }

  private void showTabletCode() {
    // Only one code dialog at a time, and none while a link exists.
    if (link != null || invitationDialog != null) return;
    LinearLayout code = style.column();
    code.setGravity(Gravity.CENTER_HORIZONTAL);
    ImageView image = new ImageView(this);
    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    image.setBackgroundColor(Color.WHITE);
    image.setContentDescription(ProjectionLanguage.text("平板的投屏二维码"));
    // The code size tracks screen height, clamped to 144–224 dp. Example: screenHeightDp 360 gives
    // 185 dp.
    int size = Math.max(144, Math.min(224, getResources().getConfiguration().screenHeightDp - 175));
    code.addView(image, new LinearLayout.LayoutParams(dp(size), dp(size)));
    TextView state = style.centeredLabel("正在生成投屏码…", 13, style.secondary, false);
    state.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    style.add(code, state, 10);
    AlertDialog dialog = style.showModernDialog("用手机扫平板",
        "打开安卓手机投屏 App，点「扫描投屏码」。",
        code, "刷新投屏码", () -> startTabletCode(image, state), "关闭", null, null);
    invitationDialog = dialog;
    if (dialog.getWindow() != null) {
      dialog.getWindow().getDecorView().addOnLayoutChangeListener((
          view, left, top, right, bottom, oldLeft, oldTop, oldRight,
          oldBottom) -> {
        // Recomputed on each dialog layout with slightly wider bounds. The layout params are
        // replaced only when the pixel width changes.
        int updated = Math.max(132, Math.min(224,
            getResources().getConfiguration().screenHeightDp - 172));
        int px = dp(updated);
        if (image.getLayoutParams().width != px)
          image.setLayoutParams(new LinearLayout.LayoutParams(px, px));
      });
    }
    // Does nothing if another dialog has replaced this one. Otherwise dismissal ends the pending
    // code.
    dialog.setOnDismissListener(value -> {
      if (invitationDialog != dialog) return;
      invitationDialog = null;
      cancelTabletCode();
    });
    startTabletCode(image, state);
  }

  /**
   * Cancelling first increments invitationGeneration, and that value becomes this worker's marker.
   * Every posted result compares the marker with the current generation and checks that the dialog
   * is still open. A stale bitmap is recycled and its invitation closed, rather than shown.
   */
  private void startTabletCode(ImageView image, TextView state) {
    cancelTabletCode();
    long marker = invitationGeneration;
    image.setImageDrawable(null);
    state.setText(ProjectionLanguage.text("正在生成投屏码…"));
    Thread worker = new Thread(() -> {
      try {
        TabletInvitation created = new TabletInvitation(CastNetwork.choices(this, null));
        try {
          Bitmap bitmap = makeTabletCode(created.payload());
          runOnUiThread(() -> {
            if (marker != invitationGeneration || invitationDialog == null) {
              created.close();
              bitmap.recycle();
              return;
            }
            invitation = created;
            image.setImageBitmap(bitmap);
            state.setText(ProjectionLanguage.text("等待手机扫码 · 投屏码 2 分钟有效"));
          });
          // Waits on the worker thread until the phone connects or receive returns null, which is
          // shown as an expired code.
          AdbSession.Pairing pairing = created.receive();
          runOnUiThread(() -> {
            if (marker != invitationGeneration || invitationDialog == null) return;
            if (pairing == null) {
              image.setImageDrawable(null);
              state.setText(ProjectionLanguage.text("投屏码已过期，请刷新。"));
            } else {
              invitationDialog.dismiss();
              connectPairing(pairing);
            }
          });
        } finally {
          // The worker closes its invitation on every exit path once receive has returned or
          // failed.
          created.close();
        }
      } catch (Exception problem) {
        runOnUiThread(() -> {
          if (marker != invitationGeneration || invitationDialog == null) return;
          image.setImageDrawable(null);
          state.setText(ProjectionLanguage.text("暂时无法显示投屏码。请检查 Wi-Fi 后刷新。"));
        });
      }
    }, "tablet-pairing-code");
    // A daemon thread does not keep the process alive while it waits.
    worker.setDaemon(true);
    worker.start();
  }

  /**
   * Incrementing the generation turns pending worker callbacks for older codes into no-ops.
   */
  private void cancelTabletCode() {
    ++invitationGeneration;
    TabletInvitation current = invitation;
    invitation = null;
    if (current != null) current.close();
  }

  /**
   * Encodes the payload as a 512x512 QR matrix and copies it row-major into ARGB pixels, black for
   * set modules and white otherwise.
   */
  private static Bitmap makeTabletCode(String payload) throws WriterException {
    BitMatrix matrix = new QRCodeWriter().encode(payload,
        BarcodeFormat.QR_CODE, 512, 512);
    int[] pixels = new int[512 * 512];
    for (int y = 0; y < 512; y++) {
      for (int x = 0; x < 512; x++) {
        pixels[y * 512 + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
      }
    }
    return Bitmap.createBitmap(pixels, 512, 512, Bitmap.Config.ARGB_8888);
  }

  private void copyPadDiagnostics() {
    boolean granted = checkSelfPermission(Manifest.permission.CAMERA)
        == PackageManager.PERMISSION_GRANTED;
    style.copyDiagnostics("乐奇眼镜投屏安卓平板", "摄像头权限："
        + (granted ? "已授权" : "未授权") + "\n备用地址："
        + (preferredAddress.isEmpty() ? "未设置" : preferredAddress)
        + "\n连接状态：" + (link == null ? "未连接" : "已连接")
        + (currentStatus.isEmpty() ? "" : "\n当前提示：" + currentStatus));
  }

  /**
   * All visibility is derived from link, frameReady, full, currentStatus and the resume button.
   * The resume button is visible only after a player ended while the link remained, which is the
   * state labelled as paused here.
   */
  private void updateConnectionUi() {
    boolean connected = link != null;
    controls.setVisibility(full || (!connected && currentStatus.isEmpty())
        ? View.GONE : View.VISIBLE);
    pairingPanel.setVisibility(connected ? View.GONE : View.VISIBLE);
    playbackHeading.setVisibility(connected ? View.VISIBLE : View.GONE);
    previewWaiting.setVisibility(connected && !frameReady
        ? View.VISIBLE : View.GONE);
    // The viewer stays hidden from accessibility until a frame has been rendered.
    viewer.setImportantForAccessibility(frameReady
        ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
        : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    boolean manuallyPaused = connected && resumePreview.getVisibility() == View.VISIBLE;
    previewProgress.setVisibility(manuallyPaused ? View.GONE : View.VISIBLE);
    previewMessage.setText(ProjectionLanguage.text(
        manuallyPaused ? "眼镜画面已暂停" : "正在接收眼镜画面…"));
    if (!connected) resumePreview.setVisibility(View.GONE);
    disconnect.setVisibility(connected ? View.VISIBLE : View.GONE);
    disconnect.setEnabled(connected);
  }

  private void openCamera() {
    startActivityForResult(new Intent(this, ScanActivity.class), SCAN);
  }

  @Override
  public void onRequestPermissionsResult(
      int request, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(request, permissions, results);
    // The vision request returns to selectView for the third-person view; the pairing request
    // opens the scanner.
    if (request == VISION_CAMERA_PERMISSION) {
      if (results.length > 0
          && results[0] == PackageManager.PERMISSION_GRANTED) {
        selectView(PreviewScene.Mode.THIRD_PERSON);
      } else {
        notifyCapture("可在系统设置中允许使用前置摄像头");
      }
      return;
    }
    if (request != CAMERA_PERMISSION) return;
    if (results.length > 0
        && results[0] == PackageManager.PERMISSION_GRANTED) {
      openCamera();
    } else {
      setStatus("请在系统设置允许使用摄像头，或导入二维码截图。",
          ProjectionStyle.StatusTone.WARNING);
    }
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // A cancelled result or one without data is ignored for both requests.
    if (result != RESULT_OK || data == null) return;
    if (request == SCAN) accept(data.getStringExtra("pairing"));
    else if (request == IMAGE && data.getData() != null) {
      Uri uri = data.getData();
      setStatus("正在识别二维码截图…", ProjectionStyle.StatusTone.INFO);
      // Decoding runs off the main thread. readImage posts its result back and checks isDestroyed
      // first.
      new Thread(() -> readImage(uri), "pad-qr-image").start();
    }
  }

  /**
   * A bounds-only pass reads the size. The sample size then doubles until the longer side divided
   * by it is at most 2600. Example: 6000x4000 gives 2, then 4, then stops at 1500. The default of
   * 0 is treated as 1.
   */
  private void readImage(Uri uri) {
    try {
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      try (InputStream input = getContentResolver().openInputStream(uri)) {
        BitmapFactory.decodeStream(input, null, bounds);
      }
      if (bounds.outWidth < 1 || bounds.outHeight < 1) {
        throw new IllegalArgumentException("无效图像");
      }

      BitmapFactory.Options options = new BitmapFactory.Options();
      while (Math.max(bounds.outWidth, bounds.outHeight)
          / Math.max(1, options.inSampleSize) > 2600) {
        options.inSampleSize = Math.max(1, options.inSampleSize) * 2;
      }
      Bitmap image;
      try (InputStream input = getContentResolver().openInputStream(uri)) {
        image = BitmapFactory.decodeStream(input, null, options);
      }
      if (image == null) throw new IllegalArgumentException("无效图像");
      int width = image.getWidth();
      int height = image.getHeight();
      int[] pixels = new int[width * height];
      image.getPixels(pixels, 0, width, 0, 0, width, height);
      image.recycle();
      // The pixels pass through ZXing's luminance source, hybrid binariser and QR reader. No code
      // found, unreadable input and I/O errors all reach the same catch.
      String content = new QRCodeReader().decode(new BinaryBitmap(
          new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText();
      runOnUiThread(() -> {
        if (isDestroyed()) return;
        accept(content);
      });
    } catch (Exception ignored) {
      runOnUiThread(() -> {
        if (isDestroyed()) return;
        setStatus("未找到配对二维码。请导入手机刚显示的完整二维码截图。",
            ProjectionStyle.StatusTone.DANGER);
      });
    }
  }

  private void showPreferredAddress() {
    EditText input = new EditText(this);
    input.setSingleLine(true);
    input.setTextColor(style.text);
    input.setHintTextColor(style.secondary);
    input.setBackground(style.shape(style.surfaceAlt, style.line, 12));
    input.setPadding(dp(14), dp(12), dp(14), dp(12));
    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    input.setImeOptions(EditorInfo.IME_ACTION_DONE);
    input.setHint(ProjectionLanguage.text("备用 IPv4 地址，可留空"));
    input.setText(preferredAddress);
    LinearLayout content = style.column();
    content.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    // The one-element array lets the save action dismiss the dialog, which is only created after
    // the action.
    final AlertDialog[] reference = new AlertDialog[1];
    Runnable save = () -> {
      String value = input.getText().toString().trim();
      // An empty value is allowed and clears the fallback address. An invalid value shows an error
      // and keeps the dialog open.
      if (!value.isEmpty() && !AdbSession.Pairing.validAddress(value)) {
        input.setError("请输入有效的 IPv4 地址");
        return;
      }
      preferredAddress = value;
      if (reference[0] != null) reference[0].dismiss();
    };
    reference[0] = style.showModernDialog("备用连接地址",
        "有单独的互通网络时，可填写安卓手机在该网络中的 IPv4 地址。",
        content, "保存", save, "取消", null, null);
    input.setOnEditorActionListener((field, action, event) -> {
      // Saves on the IME Done action, or when Enter is released on hardware keyboards that send
      // key events.
      if (action == EditorInfo.IME_ACTION_DONE
          || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
          && event.getAction() == KeyEvent.ACTION_UP)) {
        save.run();
        return true;
      }
      return false;
    });
  }

  private void accept(String value) {
    // A scan result without a pairing extra comes in as null and is ignored. A parse failure's
    // message becomes the danger status.
    if (value == null) return;
    try {
      connectPairing(AdbSession.Pairing.parse(value)
          .withPreferredAddress(preferredAddress));
    } catch (Exception bad) {
      setStatus(bad.getMessage(), ProjectionStyle.StatusTone.DANGER);
    }
  }

  private void connectPairing(AdbSession.Pairing connection) {
    // Any existing link is torn down before the new one is stored.
    disconnectLink();
    link = new PlaybackLink(connection);
    updateConnectionUi();
    begin();
  }

  private void begin() {
    // stopVideo increments generation first, so the old player's callbacks are already stale when
    // this attempt captures its value.
    stopVideo();
    resumePreview.setVisibility(View.GONE);
    updateConnectionUi();
    final PlaybackLink current = link;
    // Returns early if the surface or scene is not ready yet; openScene's onReady calls begin
    // again later.
    if (current == null || !viewer.texture.isAvailable()) return;
    if (viewer.scene == null || viewer.scene.screenSurface() == null) return;
    final Surface screen = viewer.scene.screenSurface();
    final long attempt = generation;
    // Per-attempt state shared by the callbacks: the last reported video size, and whether the
    // first frame has been handled.
    final int[] size = new int[2];
    final boolean[] rendered = new boolean[1];
    viewer.monochrome = false;
    player = new ScrcpyVideo(getApplicationContext(), screen, message ->
        runOnUiThread(() -> {
          if (generation == attempt) setStatus(message);
        }), new ScrcpyVideo.FrameListener() {
      @Override public void monochrome(boolean value) {
        runOnUiThread(() -> {
          if (generation != attempt) return;
          viewer.monochrome = value;
          if (viewer.scene != null) {
            viewer.scene.screen(viewer.videoWidth, viewer.videoHeight, value);
          }
        });
      }
      @Override public void size(int width, int height) {
        runOnUiThread(() -> {
          if (generation != attempt) return;
          // The first report has size[0] at 0, so it never counts as a change. Any later
          // resolution change ends an active recording.
          boolean changed = size[0] != 0
              && (size[0] != width || size[1] != height);
          if (changed) finishRecording();
          size[0] = width;
          size[1] = height;
          viewer.setSize(width, height);
        });
      }
      @Override public void rendered() {
        // Runs once per attempt. It marks the frame ready and enables controls that depend on it.
        if (generation != attempt || rendered[0]) return;
        rendered[0] = true;
        frameReady = true;
        updateConnectionUi();
        if (ValueAnimator.areAnimatorsEnabled()) {
          viewer.animate().cancel();
          viewer.setAlpha(0.82f);
          viewer.animate().alpha(1).setDuration(170).start();
        }
        updateAudioControls();
        viewer.showCaptureBar(true);
        updateCaptureControls();
        setStatus("投屏中 · " + size[0] + " × " + size[1] + " · 可触控",
            ProjectionStyle.StatusTone.SUCCESS);
        Log.i("LeqiPad", "Decoded first frame: 眼镜屏幕 " + size[0] + "x" + size[1]);
      }
    });
    ScrcpyVideo activePlayer = player;
    disconnect.setEnabled(true);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    setStatus("正在连接眼镜屏幕…", ProjectionStyle.StatusTone.INFO);
    // run blocks the playback thread for the whole session. The finally block resets state only if
    // this attempt is still current, then shows the resume button if the link remains.
    playback.execute(() -> {
      try {
        activePlayer.run(current);
      } catch (Exception interrupted) {
        runOnUiThread(() -> {
          if (generation != attempt) return;
          String text = interrupted.getMessage();
          // Uses the exception's class name when it has no message.
          setStatus("连接中断 · " + (text == null
              ? interrupted.getClass().getSimpleName() : text),
              ProjectionStyle.StatusTone.DANGER);
          Log.w("LeqiPad", "Video interrupted", interrupted);
        });
      } finally {
        runOnUiThread(() -> {
          if (generation != attempt) return;
          player = null;
          frameReady = false;
          stopReceiverAudio();
          finishRecording();
          updateCaptureControls();
          disconnect.setEnabled(link != null);
          resumePreview.setVisibility(link != null ? View.VISIBLE : View.GONE);
          if (full) fullscreen(false);
          updateConnectionUi();
          getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
      }
    });
  }

  private void disconnectLink() {
    stopReceiverAudio();
    stopVideo();
    PlaybackLink obsolete = link;
    link = null;
    if (full) fullscreen(false);
    updateConnectionUi();
    // The old link is closed on its own thread, so the main thread does not wait for it.
    if (obsolete != null) new Thread(obsolete::close, "pad-close-link").start();
  }

  private void stopVideo() {
    // Recording ends first, while its source player is still open. Touches are released so UP
    // events reach that player before generation increments and the player closes on a background
    // thread.
    finishRecording();
    if (viewer != null) {
      viewer.releaseTouches();
      viewer.setMode(PreviewScene.Mode.SCREEN, null);
    }
    frameReady = false;
    updateAudioControls();
    updateCaptureControls();
    generation++;
    if (player != null) {
      ScrcpyVideo obsolete = player;
      player = null;
      new Thread(obsolete::close, "pad-stop-video").start();
    }
    disconnect.setEnabled(false);
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  private void toggleReceiverAudio() {
    // Ignored until the first frame; afterwards the control is enabled by updateAudioControls.
    if (!frameReady) return;
    audioRequested = !audioRequested;
    updateAudioControls();
    updateAudioStream();
  }

  private void updateAudioStream() {
    // The stream runs while the user wants sound or a recording is active. During a recording with
    // sound off, it keeps running with playback muted through setPlaying(false), so audio still
    // reaches the recording.
    if (!audioRequested && recording == null) {
      stopAudioStream();
      return;
    }
    if (audioPlayer != null) {
      audioPlayer.setPlaying(audioRequested);
      return;
    }
    AdbSession current = link != null ? link.connected() : null;
    // A new stream needs a connected session and a rendered frame; otherwise nothing starts.
    if (current == null || !frameReady) return;
    ScrcpyAudio started = new ScrcpyAudio();
    audioPlayer = started;
    started.setPlaying(audioRequested);
    audioWorker.execute(() -> {
      String failure = null;
      try {
        started.run(getApplicationContext(), current, new ScrcpyAudio.Listener() {
          @Override public void packet(byte[] codec, byte[] data, long pts,
              long received) {
            // Called on the audio thread. The volatile read hands each packet to the recording
            // active at that moment.
            GlassesCapture.Recording active = recording;
            if (active != null) active.acceptAudio(codec, data, pts, received);
          }

          @Override public void playbackFailed() {
            runOnUiThread(() -> {
              if (audioPlayer != started) return;
              audioRequested = false;
              updateAudioControls();
              // Sound is switched off, and updateAudioStream then stops the stream or keeps it
              // muted for an active recording.
              updateAudioStream();
              notifyCapture("Pad 暂时无法外放眼镜声音");
            });
          }
        });
      } catch (Exception audioProblem) {
        failure = audioProblem.getMessage();
        Log.w("LeqiPad", "Glasses audio ended", audioProblem);
      } finally {
        String message = failure;
        runOnUiThread(() -> {
          // Only the stream that is still current clears state, and the user is notified only if
          // they had asked for sound.
          if (audioPlayer != started) return;
          audioPlayer = null;
          boolean wanted = audioRequested;
          audioRequested = false;
          updateAudioControls();
          if (wanted) notifyCapture(message != null
              ? "眼镜音频暂不可用 · " + message : "眼镜音频已结束");
        });
      }
    });
  }

  private void stopAudioStream() {
    ScrcpyAudio obsolete = audioPlayer;
    audioPlayer = null;
    if (obsolete != null) new Thread(obsolete::close, "pad-stop-audio").start();
  }

  private void stopReceiverAudio() {
    stopAudioStream();
    audioRequested = false;
    updateAudioControls();
  }

  private void updateAudioControls() {
    if (viewer == null) return;
    viewer.audio.setText(ProjectionLanguage.text(audioRequested ? "声音开" : "声音关"));
    viewer.audio.setContentDescription(ProjectionLanguage.text(
        audioRequested ? "关闭眼镜声音" : "播放眼镜声音"));
    // Stays enabled while sound is on even without a frame, so it can still be switched off.
    viewer.audio.setEnabled(frameReady || audioRequested);
    viewer.styleDockPill(viewer.audio,
        audioRequested ? ProjectionIcons.Icon.AUDIO_ON : ProjectionIcons.Icon.AUDIO_OFF,
        audioRequested ? 0xFF082D4D : 0, audioRequested ? 0xFF0096FF : 0,
        audioRequested ? 0xFFD6F2FF : 0xFFE4E7EC);
  }

  private void fullscreen(boolean enabled) {
    full = enabled;
    controls.setVisibility(full ? View.GONE : View.VISIBLE);
    viewer.fullControl.setText(ProjectionLanguage.text(full ? "退出全屏" : "全屏"));
    viewer.styleDockPill(viewer.fullControl,
        full ? ProjectionIcons.Icon.EXIT_FULLSCREEN : ProjectionIcons.Icon.FULLSCREEN,
        0, 0, 0xFFE2E8F0);
    // Refreshes the end button, whose visibility depends on full.
    viewer.showCaptureBar(true);
    // Immersive sticky flags hide both system bars; leaving fullscreen restores the style's own
    // flags.
    getWindow().getDecorView().setSystemUiVisibility(full
        ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        : style.systemBarFlags());
  }

  @Override
  public void onBackPressed() {
    // Back leaves fullscreen before it can close the activity.
    if (full) fullscreen(false);
    else super.onBackPressed();
  }

  @Override
  protected void onStop() {
    // Dismissing runs the dismiss listener, which ends the pending code.
    if (invitationDialog != null) invitationDialog.dismiss();
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    cancelTabletCode();
    disconnectLink();
    if (viewer != null) viewer.closeScene();
    // shutdown lets tasks already queued, such as a final recording save, still run.
    playback.shutdown();
    audioWorker.shutdown();
    captureUi.removeCallbacksAndMessages(null);
    captureWorker.shutdown();
    super.onDestroy();
  }

  private void chooseView() {
    if (!frameReady) return;
    PreviewScene.Mode[] modes = PreviewScene.Mode.values();
    new AlertDialog.Builder(this)
        .setTitle(ProjectionLanguage.text("投屏视角"))
        .setSingleChoiceItems(new String[] {
            modes[0].title, modes[1].title, modes[2].title}, viewer.mode.ordinal(),
            (dialog, index) -> {
              dialog.dismiss();
              selectView(modes[index]);
            })
        .setNegativeButton(ProjectionLanguage.text("取消"), null).show();
  }

  private void selectView(PreviewScene.Mode value) {
    if (!frameReady || player == null) return;
    // Third-person view needs the camera. The permission callback calls this again once access is
    // granted.
    if (value == PreviewScene.Mode.THIRD_PERSON && checkSelfPermission(
        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[] {Manifest.permission.CAMERA},
          VISION_CAMERA_PERMISSION);
      return;
    }
    GlassesCamera.Source source = player.visionSource();
    // Immersive mode needs the player's vision source, which is null until it becomes available.
    if (value == PreviewScene.Mode.IMMERSIVE && source == null) {
      notifyCapture("请等眼镜画面出现后再打开沉浸式投屏");
      return;
    }
    viewer.setMode(value, source);
  }

  private void screenshot() {
    if (!frameReady || !viewer.texture.isAvailable()) return;
    Bitmap frame;
    try {
      // The frame is read on the main thread; saving and any conversion run on captureWorker.
      frame = viewer.captureBitmap();
    } catch (RuntimeException captureProblem) {
      notifyCapture("当前画面无法截图");
      return;
    }
    if (frame == null) {
      notifyCapture("当前画面无法截图");
      return;
    }
    // Computed before the task is queued, so a later mode change cannot affect this capture.
    boolean singleGreen = viewer.mode == PreviewScene.Mode.SCREEN && viewer.monochrome;
    captureWorker.execute(() -> {
      Bitmap bitmap = frame;
      try {
        if (singleGreen) {
          bitmap = GlassesCapture.singleGreenCapture(frame);
        }
        GlassesCapture.saveImage(getContentResolver(), bitmap);
        runOnUiThread(() -> notifyCapture("截图已保存到相册 · 乐奇眼镜"));
      } catch (Exception saveProblem) {
        runOnUiThread(() -> notifyCapture("截图失败 · " + saveProblem.getMessage()));
      } finally {
        // A converted bitmap is recycled separately when it differs from frame, and frame is
        // recycled in every case.
        if (bitmap != frame) bitmap.recycle();
        frame.recycle();
      }
    });
  }

  private void toggleRecording() {
    // The same control stops a recording while one is active.
    if (recording != null) {
      finishRecording();
      return;
    }
    // Blocked while an earlier recording is still being saved.
    if (!frameReady || player == null || stoppingRecording) return;
    GlassesCapture.Recording target =
        new GlassesCapture.Recording(getContentResolver(), 0, true);
    ScrcpyVideo source = player;
    recording = target;
    recordingSource = source;
    recordingStart = SystemClock.elapsedRealtime();
    updateCaptureControls();
    // Runs once now to show 00:00 and schedule the next tick.
    recordingTicker.run();
    // Queued on captureWorker, so the matching stopRecording always runs after it.
    captureWorker.execute(() -> source.startRecording(target));
    updateAudioStream();
  }

  private void finishRecording() {
    if (recording == null) return;
    GlassesCapture.Recording active = recording;
    ScrcpyVideo source = recordingSource;
    // Fields are cleared before the save is queued. Repeated calls become no-ops, and audio
    // packets stop reaching this recording.
    recording = null;
    recordingSource = null;
    updateAudioStream();
    stoppingRecording = true;
    captureUi.removeCallbacks(recordingTicker);
    updateCaptureControls();
    captureWorker.execute(() -> {
      String message;
      try {
        source.stopRecording(active);
        // A false result from finish gives the message for a video saved without glasses audio.
        message = active.finish()
            ? "录制已保存到相册 · 乐奇眼镜"
            : "已保存画面 · 未收到眼镜声音";
      } catch (Exception saveProblem) {
        message = "录制未保存 · " + saveProblem.getMessage();
      }
      String completed = message;
      runOnUiThread(() -> {
        // The flag is cleared even after destruction so state stays consistent; only the UI update
        // is skipped.
        stoppingRecording = false;
        if (isDestroyed()) return;
        updateCaptureControls();
        notifyCapture(completed);
      });
    });
  }

  private void updateCaptureControls() {
    if (viewer == null) return;
    viewer.screenshot.setEnabled(frameReady);
    // Enabled to stop an active recording, or to start one when a frame is shown and no save is
    // pending.
    viewer.record.setEnabled(recording != null || frameReady && !stoppingRecording);
    viewer.vision.setEnabled(frameReady && viewer.scene != null && viewer.scene.supportsViews());
    boolean active = recording != null;
    viewer.record.setText(ProjectionLanguage.text(active ? "停止录制"
        : stoppingRecording ? "正在保存…" : "录制"));
    viewer.styleDockPill(viewer.record,
        active ? ProjectionIcons.Icon.STOP : ProjectionIcons.Icon.RECORD,
        active ? 0xFF421319 : 0, active ? 0xFFEC5433 : 0,
        active ? 0xFFFFB4A8 : 0xFFE4E7EC);
    viewer.recordTime.setVisibility(active ? View.VISIBLE : View.GONE);
    // Without a frame, the groups stay visible only in fullscreen or during a recording.
    if (!frameReady) viewer.showCaptureBar(full);
  }

  private void notifyCapture(String message) {
    // Background tasks can finish after destruction, so their toasts are dropped.
    if (isDestroyed()) return;
    Toast.makeText(this, ProjectionLanguage.text(message), Toast.LENGTH_SHORT).show();
  }

  private int dp(int value) {
    // Rounds to the nearest pixel. Example: density 1.5 turns 1 dp into 2 px, and density 2.0
    // turns 14 dp into 28 px.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
