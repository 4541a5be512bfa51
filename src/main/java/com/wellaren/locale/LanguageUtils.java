package com.wellaren.locale;

import android.content.Context;

import java.util.Locale;

public final class LanguageUtils {
    /** An Accept-Language value for the app's locale, such as "en-US,en;q=0.8". */
    public static String getAcceptLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String tag = locale.getLanguage();
        if (locale.getCountry().length() > 0) {
            return tag + "-" + locale.getCountry() + "," + tag + ";q=0.8";
        }
        return tag;
    }
}
