package com.wellaren.data;

/** One module of the app, as the navigation lists it. A forum module's data is its forum's URL. */
public final class Module extends Web {
    long id;
    String guid;
    String title;

    public long getId() {
        return id;
    }

    public String getGuid() {
        return guid;
    }

    public String getTitle() {
        return title;
    }
}
