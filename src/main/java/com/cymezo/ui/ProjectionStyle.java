/*
 * The look of the projection screens, built in code: a light or dark palette that follows the
 * system's night mode, and builders for the views and dialogs the activity puts together.
 * Every text goes through ProjectionLanguage.
 */
package com.cymezo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

public final class ProjectionStyle {
    /**
     * Each tone maps to a colour in toneColor; NEUTRAL falls through to the secondary text colour.
     */
    public enum StatusTone { NEUTRAL, INFO, SUCCESS, WARNING, DANGER }

    /**
     * Roles read by styleControl; QUIET has no case of its own and takes the transparent default.
     */
    public enum Action { PRIMARY, SECONDARY, QUIET, DESTRUCTIVE }

    /**
     * The palette is fixed at construction from the night mode in force then; a style built before
     * a mode change keeps the old colours until a new one is built.
     */
    public final int canvas;
    public final int surface;
    public final int surfaceAlt;
    public final int text;
    public final int secondary;
    public final int brand;
    public final int line;
    private final Activity activity;
    private final boolean dark;

    public ProjectionStyle(Activity activity) {
        this.activity = activity;
        dark = isDark(activity);
        // The language is loaded here, before any builder below calls ProjectionLanguage.text.
        ProjectionLanguage.load(activity);
        canvas = dark ? 0xFF0E1116 : 0xFFF4F6F9;
        surface = dark ? 0xFF171B22 : 0xFFFFFFFF;
        surfaceAlt = dark ? 0xFF222833 : 0xFFEDF1F6;
        text = dark ? 0xFFF1F5F9 : 0xFF111827;
        secondary = dark ? 0xFF9AA4B2 : 0xFF4B5563;
        brand = dark ? 0xFF38BDF8 : 0xFF0369A1;
        line = dark ? 0xFF2D3440 : 0xFFD7DDE5;
    }

    private static boolean isDark(Context context) {
        // uiMode packs several flags; masking keeps only the night bits, so both NIGHT_NO and
        // NIGHT_UNDEFINED give the light palette.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /** Called before the activity's super.onCreate: a theme without an action bar. */
    public static void selectTheme(Activity activity) {
        activity.setTheme(isDark(activity) ? android.R.style.Theme_Material_NoActionBar
                : android.R.style.Theme_Material_Light_NoActionBar);
    }

    /**
     * The status bar takes the canvas colour, the navigation bar the surface colour, and the icon
     * contrast comes from systemBarFlags.
     */
    public void applySystemBars() {
        activity.getWindow().setStatusBarColor(canvas);
        activity.getWindow().setNavigationBarColor(surface);
        activity.getWindow().getDecorView().setSystemUiVisibility(systemBarFlags());
    }

    /** Dark bar icons on the light palette, light ones on the dark palette. */
    public int systemBarFlags() {
        return dark ? View.SYSTEM_UI_FLAG_VISIBLE
                : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
    }

    public LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public LinearLayout row() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // Rows centre their children vertically, so labels and buttons of different heights line
        // up.
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    public TextView label(String value, int size, int color, boolean bold) {
        TextView label = new TextView(activity);
        // Every label's value is translated on the way in, so callers pass the source text, not an
        // already translated one.
        label.setText(ProjectionLanguage.text(value));
        // setTextSize with one argument takes sp, so these sizes scale with the user's font
        // setting.
        label.setTextSize(size);
        label.setTextColor(color);
        label.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        return label;
    }

    public TextView centeredLabel(String value, int size, int color, boolean bold) {
        TextView label = label(value, size, color, bold);
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        label.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        return label;
    }

    /** Adds the child at full width below the previous one, topMargin dp apart. */
    public void add(LinearLayout parent, View child, int topMarginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only the margin goes through dp; a topMarginDp of 0 adds no gap.
        params.topMargin = dp(topMarginDp);
        parent.addView(child, params);
    }

    public TextView statusBadge(String value, StatusTone tone) {
        TextView badge = label(value, 13, text, false);
        // Padding is in dp: on a density of 2.0 it is 20 px across and 8 px down.
        badge.setPadding(dp(10), dp(4), dp(10), dp(4));
        updateStatusBadge(badge, value, tone);
        return badge;
    }

    public void updateStatusBadge(TextView badge, String value, StatusTone tone) {
        int color = toneColor(tone);
        badge.setText(ProjectionLanguage.text(value));
        badge.setTextColor(color);
        // Keeps the tone's RGB and replaces its alpha, 0x22 for the fill and 0x66 for the stroke,
        // so 0xFFB91C1C becomes a 0x22B91C1C fill inside a 0x66B91C1C edge; the 999 dp radius
        // rounds the ends into a pill.
        badge.setBackground(shape((color & 0x00FFFFFF) | 0x22000000, (color & 0x00FFFFFF) | 0x66000000, 999));
    }

    private int toneColor(StatusTone tone) {
        switch (tone) {
            case INFO: return brand;
            case SUCCESS: return dark ? 0xFF4ADE80 : 0xFF15803D;
            case WARNING: return dark ? 0xFFFBBF24 : 0xFFB45309;
            case DANGER: return dark ? 0xFFF87171 : 0xFFB91C1C;
            default: return secondary;
        }
    }

    public Button button(String value, ProjectionIcons.Icon icon, Action action, Runnable onClick) {
        // The icon is set after styleControl, which does not touch compound drawables.
        Button button = button(value, action, onClick);
        setButtonIcon(button, icon);
        return button;
    }

    public Button button(String value, Action action, Runnable onClick) {
        // The borderless style starts the button without the theme's raised background, which
        // styleControl replaces anyway.
        Button button = new Button(activity, null, android.R.attr.borderlessButtonStyle);
        // Without this the Material theme upper-cases the text, translated text included.
        button.setAllCaps(false);
        button.setText(ProjectionLanguage.text(value));
        // The runnable is bound once here; this builder offers no way to swap it later.
        button.setOnClickListener(view -> onClick.run());
        styleControl(button, action, 15, 48);
        return button;
    }

    /** Colours the button for its role, with a pressed ripple and a greyed disabled state. */
    public void styleControl(Button button, Action action, int textSize, int heightDp) {
        int fill, stroke, foreground;
        switch (action) {
            case PRIMARY:
                fill = brand;
                stroke = brand;
                // Primary text is dark on the light brand fill of the dark palette and white on
                // the deep brand fill of the light palette.
                foreground = dark ? 0xFF06141F : 0xFFFFFFFF;
                break;
            case SECONDARY:
                fill = surfaceAlt;
                stroke = line;
                foreground = text;
                break;
            case DESTRUCTIVE:
                fill = dark ? 0xFF3B1015 : 0xFFFDECEC;
                stroke = toneColor(StatusTone.DANGER);
                foreground = toneColor(StatusTone.DANGER);
                break;
            // QUIET: no fill, no border and brand-coloured text, so the button reads as a link.
            default:
                fill = Color.TRANSPARENT;
                stroke = Color.TRANSPARENT;
                foreground = brand;
        }
        button.setTextSize(textSize);
        button.setMinHeight(dp(heightDp));
        // setMinHeight is TextView's own floor and setMinimumHeight is View's; both are set so the
        // button is at least heightDp tall.
        button.setMinimumHeight(dp(heightDp));
        button.setPadding(dp(16), 0, dp(16), 0);
        // A disabled button shows the secondary colour; the empty state array matches every other
        // state and has to come last, since the first matching entry wins.
        button.setTextColor(new ColorStateList(new int[][] {
                new int[] {-android.R.attr.state_enabled}, new int[0]}, new int[] {secondary, foreground}));
        // Removing the theme tint and the press elevation animation leaves the background below
        // shown as built, and flat.
        button.setBackgroundTintList(null);
        button.setStateListAnimator(null);
        // The ripple uses the text colour at alpha 0x33; the white mask with the same 12 dp radius
        // clips the ripple to the rounded outline and is never drawn itself.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf((foreground & 0x00FFFFFF) | 0x33000000),
                shape(fill, stroke, 12), shape(0xFFFFFFFF, Color.TRANSPARENT, 12)));
    }

    public void setButtonIcon(Button button, ProjectionIcons.Icon icon) {
        // Relative start placement puts the icon on the left in left-to-right text and on the
        // right in right-to-left text.
        button.setCompoundDrawablesRelative(ProjectionIcons.drawable(activity, icon, dp(18)), null, null, null);
        button.setCompoundDrawablePadding(dp(8));
    }

    /** Adds the button to a row, after a start margin; fill lets it take the rest of the row. */
    public void addAction(LinearLayout parent, Button button, boolean fill, int startMarginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                fill ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, fill ? 1 : 0);
        params.setMarginStart(dp(startMarginDp));
        parent.addView(button, params);
    }

    public View divider() {
        View divider = new View(activity);
        divider.setBackgroundColor(line);
        // Math.max keeps the line at least one pixel tall on densities below 0.5, where dp(1)
        // rounds to 0.
        divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1))));
        return divider;
    }

    public GradientDrawable shape(int fill, int stroke, int radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(radiusDp));
        // A stroke with zero alpha is skipped, so passing Color.TRANSPARENT gives a shape with no
        // border.
        if (Color.alpha(stroke) != 0) shape.setStroke(Math.max(1, dp(1)), stroke);
        return shape;
    }

    /** Centres the label and its icon, and keeps the label on one line. */
    public void layoutButtonLabel(Button button) {
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        button.setCompoundDrawablePadding(dp(6));
    }

    public ActionFlow actionFlow(int spacingDp, boolean centered) {
        // The spacing is converted to pixels before ActionFlow receives it.
        return new ActionFlow(activity, dp(spacingDp), centered);
    }

    /** The home screen's backdrop: the canvas fading into the surface colour. */
    public Drawable homeScene(String device) {
        GradientDrawable scene = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {canvas, "tablet".equals(device) ? surfaceAlt : surface});
        return scene;
    }

    /**
     * The brand name and a language switch. The switch works only while canSwitch says so; it
     * then runs languageChanged, or recreates the activity when that is null.
     */
    public View brandHeader(Runnable languageChanged, BooleanSupplier canSwitch) {
        LinearLayout header = row();
        TextView name = label("乐奇眼镜", 17, brand, true);
        header.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button language = new Button(activity, null, android.R.attr.borderlessButtonStyle);
        language.setAllCaps(false);
        // The label names the language a tap switches to, not the current one, and is set directly
        // without translation.
        language.setText(ProjectionLanguage.english() ? "中文" : "English");
        styleControl(language, Action.QUIET, 14, 40);
        language.setOnClickListener(view -> {
            // A refused switch does nothing: no language is chosen and nothing is rebuilt.
            if (!canSwitch.getAsBoolean()) return;
            // choose receives the opposite of the current choice, so each tap toggles between the
            // two.
            ProjectionLanguage.choose(activity, !ProjectionLanguage.english());
            if (languageChanged != null) languageChanged.run();
            else activity.recreate();
        });
        header.addView(language);
        return header;
    }

    public View deviceLabel(String value, ProjectionIcons.Icon icon) {
        LinearLayout label = row();
        label.setGravity(Gravity.CENTER);
        ImageView image = new ImageView(activity);
        image.setImageDrawable(ProjectionIcons.drawable(activity, icon, dp(20)));
        label.addView(image, new LinearLayout.LayoutParams(dp(20), dp(20)));
        TextView name = label(value, 14, secondary, true);
        name.setPaddingRelative(dp(8), 0, 0, 0);
        label.addView(name);
        return label;
    }

    /** The bottom line of the home screen: the app name, the privacy notice and diagnostics. */
    public View informationFooter(Runnable copyDiagnostics) {
        LinearLayout footer = row();
        footer.setPadding(dp(20), dp(6), dp(12), dp(6));
        footer.addView(label("乐奇眼镜投屏 · 安卓平板", 12, secondary, false),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button privacy = button("隐私与免责", Action.QUIET, this::showPrivacyNotice);
        // button already styled it at 15 sp and 48 dp; this second call shrinks it to the footer's
        // size.
        styleControl(privacy, Action.QUIET, 12, 36);
        footer.addView(privacy);
        Button diagnostics = button("复制诊断信息", Action.QUIET, copyDiagnostics);
        styleControl(diagnostics, Action.QUIET, 12, 36);
        footer.addView(diagnostics);
        return footer;
    }

    public void showOptionSheet(String title, String[] items, IntConsumer choice) {
        String[] shown = new String[items.length];
        // Items are translated one by one; the index handed to choice is the position in items,
        // unchanged by translation.
        for (int i = 0; i < items.length; i++) shown[i] = ProjectionLanguage.text(items[i]);
        new AlertDialog.Builder(activity)
                .setTitle(ProjectionLanguage.text(title))
                .setItems(shown, (dialog, index) -> choice.accept(index))
                .setNegativeButton(ProjectionLanguage.text("取消"), null)
                .show();
    }

    public void showPrivacyNotice() {
        showModernDialog("隐私与免责",
                "投屏画面、声音和触控只在本机与你配对的手机、眼镜之间传输，不经过任何服务器。"
                        + "截图和录制只保存到本机相册。本应用按现状提供，请在安全的环境中使用眼镜。",
                null, "好", null, null, null, null);
    }

    /**
     * A dialog with an optional message and content. The positive button runs its action and
     * leaves closing to it; without an action it closes the dialog. The negative button runs its
     * action, if any, and closes. dismissed runs whenever the dialog goes away.
     */
    public AlertDialog showModernDialog(String title, String message, View content, String positive,
            Runnable positiveAction, String negative, Runnable negativeAction, Runnable dismissed) {
        LinearLayout body = column();
        body.setPadding(dp(24), dp(8), dp(24), 0);
        // Message and content are each optional; content sits 14 dp below a message, or flush at
        // the top when there is none.
        if (message != null) add(body, label(message, 15, secondary, false), 0);
        if (content != null) add(body, content, message == null ? 0 : 14);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(ProjectionLanguage.text(title))
                .setView(body);
        // A null listener still creates the button; its own listener is attached after show.
        if (positive != null) builder.setPositiveButton(ProjectionLanguage.text(positive), null);
        if (negative != null) builder.setNegativeButton(ProjectionLanguage.text(negative), (dialog, which) -> {
            if (negativeAction != null) negativeAction.run();
        });
        AlertDialog dialog = builder.create();
        // Set before show, so every way of closing, back key, outside tap, negative button or a
        // dismiss call, runs dismissed.
        if (dismissed != null) dialog.setOnDismissListener(ignored -> dismissed.run());
        dialog.show();
        if (positive != null) {
            // getButton returns null before show; replacing the listener afterwards also stops the
            // dialog from closing on its own, which leaves closing to positiveAction.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                if (positiveAction != null) positiveAction.run();
                else dialog.dismiss();
            });
        }
        return dialog;
    }

    public void copyDiagnostics(String title, String body) {
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // The clip's label is the title, and the title is repeated as the first line of the copied
        // text.
        clipboard.setPrimaryClip(ClipData.newPlainText(title, title + "\n" + body));
        Toast.makeText(activity, ProjectionLanguage.text("诊断信息已复制"), Toast.LENGTH_SHORT).show();
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: 12 dp on a density of 1.5 is 18 px, and 1 dp on 0.75 rounds
        // to 1.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
