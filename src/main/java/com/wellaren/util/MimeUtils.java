package com.wellaren.util;

import android.net.Uri;

import java.net.URLConnection;

public final class MimeUtils {
    /** The MIME type that the extension of the URL's path names, or null. */
    public static String getMimeType(String url) {
        String path = Uri.parse(url).getPath();
        return path == null ? null : URLConnection.guessContentTypeFromName(path);
    }
}
