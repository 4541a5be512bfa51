package com.wellaren.manager;

import android.util.Log;

/**
 * Stand-in for the analytics service, which can't be had here: it logs each module view under the
 * tag "Tracker".
 */
public final class Tracker {
    public void trackModule(String guid) {
        Log.i("Tracker", "module view " + guid);
    }
}
