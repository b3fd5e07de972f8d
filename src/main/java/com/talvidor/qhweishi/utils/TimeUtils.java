package com.talvidor.qhweishi.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Times as the server takes them, "yyyy-MM-dd HH:mm:ss". The default window runs from the start of
 * the day thirty days ago to now.
 */
public class TimeUtils {

    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final int WINDOW_DAYS = 30;

    public static String getStartTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -WINDOW_DAYS);
        return getStartTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
    }

    public static String getEndTime() {
        return format(Calendar.getInstance());
    }

    /** The start of the given day; month is 0-based, as Calendar's. */
    public static String getStartTime(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day);
        return format(calendar);
    }

    private static String format(Calendar calendar) {
        return new SimpleDateFormat(FORMAT, Locale.CHINA).format(calendar.getTime());
    }
}
