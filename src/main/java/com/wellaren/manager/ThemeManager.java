package com.wellaren.manager;

import com.wellaren.data.Theme;
import com.wellaren.helper.ColorHelper;

/** The app's theme, as its data file gives it. */
public final class ThemeManager {
    public final Theme colors;

    public ThemeManager(Theme colors) {
        this.colors = colors;
    }

    public ColorHelper.ThemeMode getThemeMode() {
        return "DARK".equals(colors.PrimaryBgColor) ? ColorHelper.ThemeMode.Dark : ColorHelper.ThemeMode.Light;
    }
}
