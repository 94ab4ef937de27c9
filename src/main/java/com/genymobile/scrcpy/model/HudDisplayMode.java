/*
 * How a pair of glasses shows its screen, told from the device name the scrcpy server sends at
 * the start of the video stream. Single-green glasses light only green: their name carries a
 * single-green marker.
 */
package com.genymobile.scrcpy.model;

import java.util.Locale;

public enum HudDisplayMode {
    FULL_COLOR,
    SINGLE_GREEN;

    public static HudDisplayMode fromModel(String name) {
        if (name == null) return FULL_COLOR;
        String model = name.toLowerCase(Locale.ROOT).replace('_', '-').replace(' ', '-');
        return model.contains("single-green") || model.contains("monochrome") ? SINGLE_GREEN : FULL_COLOR;
    }
}
