/*
 * Stand-in for part of the camera SDK that the bundled push code (com/velrevia/push/HiPushSDK.java)
 * uses. The camera push server commands other machines and is not rebuilt.
 */
package com.velrevia.base;

import android.util.Log;

public class HiLog {
    private static final String TAG = "HiPush";

    public static void e(String message, int level, int type) {
        Log.e(TAG, message);
    }

    public static void v(String message, int level, int type) {
        Log.v(TAG, message);
    }
}
