/*
 * The icons the projection screens put on their buttons and labels. Each is a plain placeholder
 * image in res/drawable: one solid shape in its own colour, so that they tell apart.
 */
package com.cymezo.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.cymezo.glassesreceiver.R;

public final class ProjectionIcons {
    public enum Icon {
        AUDIO_OFF(R.drawable.icon_audio_off),
        AUDIO_ON(R.drawable.icon_audio_on),
        CAMERA(R.drawable.icon_camera),
        RECORD(R.drawable.icon_record),
        FULLSCREEN(R.drawable.icon_fullscreen),
        EXIT_FULLSCREEN(R.drawable.icon_exit_fullscreen),
        STOP(R.drawable.icon_stop),
        TABLET(R.drawable.icon_tablet),
        PHONE(R.drawable.icon_phone);

        final int resource;

        Icon(int resource) {
            this.resource = resource;
        }
    }

    private ProjectionIcons() {
    }

    /** The icon scaled to a square of the given size in pixels. */
    static Drawable drawable(Context context, Icon icon, int sizePx) {
        Drawable drawable = context.getDrawable(icon.resource).mutate();
        drawable.setBounds(0, 0, sizePx, sizePx);
        return drawable;
    }
}
