package com.wellaren.data;

/** The app's colours: PrimaryBgColor is "DARK" or "LIGHT", ActionBarBgColor a colour such as "#90CAF9". */
public final class Theme {
    public String PrimaryBgColor;
    public String ActionBarBgColor;
}
