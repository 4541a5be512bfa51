package com.wellaren.data;

/** What a web module shows: a URL for type "Link", HTML for any other type. */
public class Web {
    protected String type;
    protected String data;

    public String getType() {
        return type;
    }

    public String getData() {
        return data;
    }
}
