/*
 * Starts the app: runs the real MainActivity with Robolectric as its host and prints what its
 * screen shows. Given a phone code (printed by the stand-in of stubs/), it goes on as a user
 * would: grants the camera, taps 其他连接方式 → 平板扫描手机码, answers the scanner with the code,
 * and keeps the activity running for the given seconds, printing each status it shows. As a display
 * would, it reports each frame the decoder renders; once the app lets it touch, it taps the middle
 * of the picture and turns the sound on, and it prints when sound reaches the speaker. Not a test
 * (surefire skips it); started by `mvn -q test-compile exec:java -Dstart.code='<code>' -Dstart.seconds=60`.
 */
package com.cymezo.glassesreceiver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land", shadows = Start.ShownCodec.class)
public class Start {
  /** The host's codec: a frame released for rendering is reported as shown, as on a display. */
  @Implements(MediaCodec.class)
  public static class ShownCodec extends ShadowMediaCodec {
    @RealObject private MediaCodec codec;

    @Implementation
    @Override
    protected void releaseOutputBuffer(int index, boolean render) {
      super.releaseOutputBuffer(index, render);
      MediaCodec.OnFrameRenderedListener listener =
          ReflectionHelpers.getField(codec, "mOnFrameRenderedListener");
      if (render && listener != null) {
        new Handler(Looper.getMainLooper()).post(
            () -> listener.onFrameRendered(codec, 0, System.nanoTime()));
      }
    }
  }

  public static void main(String[] args) {
    System.setProperty("robolectric.usePreinstrumentedJars", "false");
    if (args.length > 0) System.setProperty("start.code", args[0]);
    if (args.length > 1) System.setProperty("start.seconds", args[1]);
    Result result = new JUnitCore().run(Request.method(Start.class, "run"));
    result.getFailures().forEach(failure -> failure.getException().printStackTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    // The host's decoder takes whole frames, as a device's does; its shadow renders no picture.
    ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
        new ShadowMediaCodec.CodecConfig(4 << 20, 4 << 20, (in, out) -> { }));
    AtomicLong played = new AtomicLong();
    ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
      if (played.getAndAdd(data.length) == 0) System.out.println("Sound reaches the speaker");
    });
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    View root = activity.findViewById(android.R.id.content);
    StringBuilder screen = new StringBuilder();
    texts(root, screen);
    System.out.println("MainActivity shows:" + screen);
    String code = System.getProperty("start.code", "");
    if (code.isEmpty()) return;
    TextureView texture = texture(root);
    SurfaceTexture surface = new SurfaceTexture(0);
    texture.setSurfaceTexture(surface);
    texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1280, 720);
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    click(root, "其他连接方式");
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    Intent scan = shadowOf(activity).getNextStartedActivity();
    System.out.println("Scanner opened: " + scan.getComponent().getShortClassName());
    shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("pairing", code));
    long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("start.seconds", "60"));
    String shown = null;
    boolean tapped = false;
    while (System.currentTimeMillis() < end) {
      ShadowLooper.idleMainLooper();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(100);
      StringBuilder now = new StringBuilder();
      texts(root, now);
      if (!now.toString().equals(shown)) System.out.println("MainActivity shows:" + now);
      shown = now.toString();
      if (!tapped && shown.contains("可触控")) {
        tapped = true;
        tap(texture);
        click(root, "声音关");
      }
    }
    System.out.println("Sound played: " + played.get() + " bytes");
    activity.finish();
  }

  private static void tap(View view) {
    long time = SystemClock.uptimeMillis();
    float x = view.getWidth() / 2f;
    float y = view.getHeight() / 2f;
    view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(time, time + 80, MotionEvent.ACTION_UP, x, y, 0));
    System.out.println("Tapped the picture at " + x + "," + y);
  }

  private static void texts(View view, StringBuilder out) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      out.append(" [").append(((TextView) view).getText()).append(']');
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        texts(((ViewGroup) view).getChildAt(i), out);
      }
    }
  }

  private static TextureView texture(View view) {
    if (view instanceof TextureView) return (TextureView) view;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        TextureView found = texture(((ViewGroup) view).getChildAt(i));
        if (found != null) return found;
      }
    }
    return null;
  }

  private static void click(View view, String text) {
    if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
      view.performClick();
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        click(((ViewGroup) view).getChildAt(i), text);
      }
    }
  }
}
