package com.wellaren.manager;

import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;

/** Names and places the files that the app downloads, in the public Download folder. */
public final class FileManager {
    private File getDownloadFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    public void prepareDownloadFolder() {
        getDownloadFolder().mkdirs();
    }

    /** A file name from the Content-Disposition header, if given, or else from the URL and MIME type. */
    public String getFileName(String contentDisposition, String url, String mimeType) {
        return URLUtil.guessFileName(url, contentDisposition, mimeType);
    }

    public Uri getDownloadUri(String fileName) {
        return Uri.fromFile(new File(getDownloadFolder(), fileName));
    }
}
