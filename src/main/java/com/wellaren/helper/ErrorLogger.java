package com.wellaren.helper;

import android.util.Log;

/** Logs the errors that the screens catch and carry on from. */
public final class ErrorLogger {
    public static final String TAG = "WellaRen";

    public static void log(Throwable ex) {
        Log.e(TAG, String.valueOf(ex.getMessage()), ex);
    }
}
