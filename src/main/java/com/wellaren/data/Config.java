package com.wellaren.data;

/** The app's settings from its data file. */
public final class Config {
    public Theme theme;
}
