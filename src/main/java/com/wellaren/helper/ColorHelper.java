package com.wellaren.helper;

import android.graphics.Color;

public final class ColorHelper {
    public enum ThemeMode {
        Light, Dark
    }

    /** White on dark colours and black on light ones, by the colour's perceived brightness. */
    public static int getContrastColor(int color) {
        double brightness = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return brightness < 150 ? Color.WHITE : Color.BLACK;
    }
}
