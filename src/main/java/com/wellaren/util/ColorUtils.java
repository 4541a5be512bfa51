package com.wellaren.util;

import android.graphics.Color;

public final class ColorUtils {
    /** The colour darkened by the given fraction, 0.1 making each channel 10% darker. */
    public static int adjustColor(int color, double fraction) {
        double keep = 1 - fraction;
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * keep), (int) (Color.green(color) * keep),
                (int) (Color.blue(color) * keep));
    }
}
