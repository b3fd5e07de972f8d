/*
 * Stand-in for part of the camera SDK that the bundled push code (com/velrevia/push/HiPushSDK.java)
 * uses. The camera push server commands other machines and is not rebuilt.
 */
package com.velrevia.getuid;

import android.content.Context;

/** Finds a uid prefix's push server; none is known here, so every look-up finds nothing. */
public class HiUID {

    public static String HiFindUid_2M(String prefix, int[] info, int type) {
        info[2] = -1;
        return null;
    }

    public static String HiFindUidEXT_2M(String prefix, int[] info, int type, int identity) {
        info[2] = -1;
        return null;
    }

    public static void isExistCreat(Context context) {
    }

    public static String HiFindUidPush(String prefix, int identity) {
        return null;
    }
}
