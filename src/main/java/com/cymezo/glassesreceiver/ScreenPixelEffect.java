/*
 * Attaches a GPU runtime shader to a view as a render effect so that video scaled into the view is
 * sampled sharply, and, when the monochrome flag is set, replaces the colour with a tint scaled by
 * the green channel. Callers pass the current source size to apply. It reads the view's size and
 * decides whether any effect is needed. It rebuilds the shader only when the view size, source
 * size or monochrome flag differs from the installed one. Below API 33, or after one shader
 * compile failure, every call returns at once.
 */
package com.cymezo.glassesreceiver;

import android.graphics.RenderEffect;
import android.graphics.RuntimeShader;
import android.os.Build;
import android.util.Log;
import android.view.View;

/** GPU crisp sampling from Android 13 (API 33). */
final class ScreenPixelEffect {
    /**
     * With a positive integerFactor each output pixel maps to one source cell; odd factors read
     * the cell centre, even factors mix four nearby samples with weights 2.25, -0.75, -0.75 and
     * 0.25, stepping inward at the right or bottom edge. Otherwise scales under 1.5 pass through
     * unchanged, and larger ones snap the sample point to its cell's centre, blending only within
     * about one output pixel of each cell boundary, then interpolate bilinearly between four view
     * pixels.
     */
    private static final String SOURCE =
            "uniform shader video;\n"
                    + "uniform float integerFactor;\n"
                    + "uniform float2 scale;\n"
                    + "uniform float2 extent;\n"
                    + "uniform float restoreGreen;\n"
                    + "half4 exactPixel(float2 p, float factor) {\n"
                    + "  float2 center = (floor(p / factor) + 0.5) * factor;\n"
                    + "  if (mod(factor, 2.0) == 1.0) return video.eval(center);\n"
                    + "  float2 d = mix(float2(1.0), float2(-1.0), step(extent - factor, center));\n"
                    + "  half4 a = video.eval(center + d * float2(0.5, 0.5));\n"
                    + "  half4 b = video.eval(center + d * float2(1.5, 0.5));\n"
                    + "  half4 c = video.eval(center + d * float2(0.5, 1.5));\n"
                    + "  half4 e = video.eval(center + d * float2(1.5, 1.5));\n"
                    + "  return clamp(a * 2.25 - (b + c) * 0.75 + e * 0.25, 0.0, 1.0);\n"
                    + "}\n"
                    + "half4 sharpSample(float2 p) {\n"
                    + "  if (integerFactor > 0.0) return exactPixel(p, integerFactor);\n"
                    + "  if (min(scale.x, scale.y) < 1.5) return video.eval(p);\n"
                    + "  float2 source = p / scale - 0.5;\n"
                    + "  float2 blend = clamp((fract(source) - 0.5) * scale + 0.5, 0.0, 1.0);\n"
                    + "  float2 q = clamp((floor(source) + blend + 0.5) * scale,"
                    + " float2(0.5), extent - 0.5);\n"
                    + "  float2 start = floor(q - 0.5) + 0.5;\n"
                    + "  half2 weight = half2(q - start);\n"
                    + "  float2 end = min(start + 1.0, extent - 0.5);\n"
                    + "  half4 top = mix(video.eval(start), video.eval(float2(end.x, start.y)),"
                    + " weight.x);\n"
                    + "  half4 bottom = mix(video.eval(float2(start.x, end.y)), video.eval(end),"
                    + " weight.x);\n"
                    + "  return mix(top, bottom, weight.y);\n"
                    + "}\n"
                    + "half4 main(float2 p) {\n"
                    + "  half4 color = sharpSample(p);\n"
                    + "  if (restoreGreen == 0.0) return color;\n"
                    + "  return half4(half3(0.25, 1.0, 0.369) * color.g, color.a);\n"
                    + "}\n";
    private final View target;
    /**
     * True only while this object's render effect is installed on target, so an effect is cleared
     * only if one was set.
     */
    private boolean active;
    /**
     * Set once compilation throws; no later call retries.
     */
    private boolean shaderFailed;
    /**
     * These five fields record the parameters of the installed effect and are compared on every
     * call.
     */
    private int width;
    private int height;
    private int sourceWidth;
    private int sourceHeight;
    private boolean monochrome;

    ScreenPixelEffect(View target) { this.target = target; }

    void apply(boolean enabled, int sourceWidth, int sourceHeight, boolean monochrome) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || shaderFailed) return;
        int width = target.getWidth();
        int height = target.getHeight();
        float scaleX = (float)width / sourceWidth;
        float scaleY = (float)height / sourceHeight;
        // Example: a 640x480 source in a 1920x1080 view gives scales 3.0 and 2.25, and the
        // smaller, 2.25, enables sharpening; at a scale of 1.4 only the monochrome case keeps the
        // effect.
        boolean resize = Math.min(scaleX, scaleY) >= 1.5F;
        if (!enabled || width == 0 || height == 0 || (!resize && !monochrome)) {
            if (active) target.setRenderEffect(null);
            active = false;
            return;
        }
        // Unchanged parameters keep the existing shader instead of compiling a new one.
        if (active && this.width == width && this.height == height
                && this.sourceWidth == sourceWidth && this.sourceHeight == sourceHeight
                && this.monochrome == monochrome) return;
        RuntimeShader shader;
        try {
            shader = new RuntimeShader(SOURCE);
        } catch (IllegalArgumentException failure) {
            Log.w("LeqiPad", "GPU screen shader unavailable", failure);
            if (active) target.setRenderEffect(null);
            active = false;
            shaderFailed = true;
            return;
        }
        // A 1920x1080 view over a 640x360 source gives 3, exact on both axes, so the exact-cell
        // path is used; over 640x480 the height check fails (480 * 3 = 1440) and 0 selects the
        // general path.
        int integer = width / sourceWidth;
        shader.setFloatUniform("integerFactor",
                integer >= 2 && width == sourceWidth * integer && height == sourceHeight * integer
                        ? integer : 0);
        shader.setFloatUniform("scale", scaleX, scaleY);
        shader.setFloatUniform("extent", width, height);
        shader.setFloatUniform("restoreGreen", monochrome ? 1 : 0);
        // The view's rendered content is bound to the shader's uniform named video.
        target.setRenderEffect(RenderEffect.createRuntimeShaderEffect(shader, "video"));
        active = true;
        this.width = width;
        this.height = height;
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
        this.monochrome = monochrome;
    }
}
