package com.talvidor.qhweishi.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Times as the server takes them, "yyyy-MM-dd HH:mm:ss". The default window runs from the start of
 * the day thirty days ago to now. History clips are one minute long and named by their start in the
 * clip server's form, "yyyyMMddHHmmss".
 */
public class TimeUtils {

    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DOWNLOAD_FORMAT = "yyyyMMddHHmmss";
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

    /**
     * The start of each one-minute clip from the first time to the second, both on the given day,
     * in the clip server's form; month is 0-based.
     */
    public static List<String> getDownloadTime(int year, int month, int day, int startHour, int startMinute, int startSecond,
                                               int endHour, int endMinute, int endSecond) {
        Calendar time = Calendar.getInstance();
        time.clear();
        time.set(year, month, day, startHour, startMinute, startSecond);
        Calendar end = (Calendar) time.clone();
        end.set(Calendar.HOUR_OF_DAY, endHour);
        end.set(Calendar.MINUTE, endMinute);
        end.set(Calendar.SECOND, endSecond);
        SimpleDateFormat format = new SimpleDateFormat(DOWNLOAD_FORMAT, Locale.CHINA);
        List<String> times = new ArrayList<>();
        while (!time.after(end)) {
            times.add(format.format(time.getTime()));
            time.add(Calendar.MINUTE, 1);
        }
        return times;
    }

    /** A server time, "yyyy-MM-dd HH:mm:ss" or with a "T", in the clip server's form. */
    public static String timeReverse(String time) {
        return time.replaceAll("[^0-9]", "");
    }

    /** A clip server time shown as "yyyy-MM-dd HH:mm:ss". */
    public static String downloadTimeTrans(String time) {
        try {
            return format(new SimpleDateFormat(DOWNLOAD_FORMAT, Locale.CHINA).parse(time));
        } catch (ParseException e) {
            return time;
        }
    }

    private static String format(Calendar calendar) {
        return format(calendar.getTime());
    }

    private static String format(Date date) {
        return new SimpleDateFormat(FORMAT, Locale.CHINA).format(date);
    }
}
