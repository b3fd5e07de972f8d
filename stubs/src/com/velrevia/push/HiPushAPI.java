/*
 * Stand-in for part of the camera SDK that the bundled push code (com/velrevia/push/HiPushSDK.java)
 * uses. The camera push server commands other machines and is not rebuilt.
 */
package com.velrevia.push;

/** The push server's calls; no server can be had, so each one fails (-1). */
public class HiPushAPI {
    private static final int FAILED = -1;

    public static int HIPUSHRegist(String uid, String token, int[] subId, String server) {
        return FAILED;
    }

    public static int HIPUSHBind(int subId, String token, String server) {
        return FAILED;
    }

    public static int HIPUSHBindExt(String uid, String token, int[] subId, String server) {
        return FAILED;
    }

    public static int HIPUSHBindAndName(String uid, String token, String name, int[] subId, String server) {
        return FAILED;
    }

    public static int HIPUSHUnBind(int subId, String token, String server) {
        return FAILED;
    }

    public static int HIPUSHUnBindExt(String token, int subId, String server) {
        return FAILED;
    }

    public static int HIPUSHUpLoadName(String token, String name, int subId, String server) {
        return FAILED;
    }
}
