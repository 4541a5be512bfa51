/*
 * Reads one user setting, whether downloads are limited to Wi-Fi, from the app's default shared
 * preferences.
 */
package com.wellaren.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The user's settings, kept in the default shared preferences. */
public final class Preferences {
    /**
     * Public so other code can use the same key when it writes the setting.
     */
    public static final String DOWNLOAD_OVER_WIFI_ONLY = "download_over_wifi_only";

    private final SharedPreferences preferences;

    public Preferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isDownloadOverWifiOnly() {
        // Gives false until a value has been stored under the key.
        return preferences.getBoolean(DOWNLOAD_OVER_WIFI_ONLY, false);
    }
}
