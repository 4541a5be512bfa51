/*
 * Turns a Uri into a file path. A file Uri gives its own path, and a content Uri is queried
 * through the content resolver for its DATA column.
 */
package com.wellaren.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public final class FileUtils {
    /** The file path behind a file or content Uri, or null when there is none. */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            // The projection names only the DATA column, so it is column 0 below. query can return
            // null, which the next check handles.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(0);
                    }
                } finally {
                    // Runs on every path, including the early return of the path.
                    cursor.close();
                }
            }
        }
        // Reached for other schemes, a null cursor or a cursor with no rows.
        return null;
    }
}
