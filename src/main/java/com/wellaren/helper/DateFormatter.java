package com.wellaren.helper;

import android.content.Context;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class DateFormatter {
    /** The date and time in the app's locale, as seen in the given time zone. */
    public static String formatDateTime(Context context, Date date, TimeZone timeZone) {
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,
                context.getResources().getConfiguration().locale);
        format.setTimeZone(timeZone);
        return format.format(date);
    }
}
