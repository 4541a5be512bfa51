package com.wellaren.entity;

/** One labelled value of a profile or of the statistics. */
public final class ProfileRow {
    public String label;
    public String value;
}
