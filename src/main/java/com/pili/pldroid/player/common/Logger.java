/*
 * Logs through android.util.Log only when the shared static threshold allows it: each method
 * prints when the current level is at or below its own rank, from verbose at 0 up to error at 4.
 */
package com.pili.pldroid.player.common;

public class Logger {
    public static int LEVEL_NUM = 4;
    /**
     * Starts at 1, so debug and above print and verbose is dropped; a level above 4 silences every
     * method.
     */
    private static int mLevel = 1;

    public static void setLevel(int level) {
        mLevel = level;
    }

    public static void v(String tag, String msg) {
        if (mLevel <= 0) {
            android.util.Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (mLevel <= 1) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (mLevel <= 2) {
            android.util.Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (mLevel <= 3) {
            android.util.Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (mLevel <= 4) {
            android.util.Log.e(tag, msg);
        }
    }
}
