/*
 * Collects the server endpoints as string constants joined onto HOST_URL. It also holds mutable
 * static fields for the camera sign-in and for the device details that BaseActivity.initPushSdk
 * fills in.
 */
package com.talvidor.qhweishi.base;

/**
 * The server's addresses. HOST_URL is the one setting: every other URL is built from it, and here it
 * points at the stub server in stubs/ on this machine.
 */
public class ConfigFile {

    /**
     * Each URL below is a compile-time constant, so Java copies its value into every class that
     * uses it. After changing HOST_URL, those classes must be recompiled too.
     */
    public static final String HOST_URL = "http://localhost:8090";

    public static final String VERIFY_URL = HOST_URL + "/captchaImage";
    public static final String LOGIN_VERIFY_URL = HOST_URL + "/login";
    public static final String CODE_URL = HOST_URL + "/sms/code";
    public static final String LOGIN_URL = HOST_URL + "/sms/login";

    public static final String HOMEPAGE_COUNT_URL = HOST_URL + "/bridge/count";
    public static final String SENSOR_SUM_URL = HOST_URL + "/device/sensor/count";
    public static final String CAMERA_SUM_URL = HOST_URL + "/device/camera/count";
    public static final String BRIDGE_STAT = HOST_URL + "/event/stat";

    public static final String EVENT_URL = HOST_URL + "/event/list";
    /**
     * Ends in a slash so that callers can append an id, e.g. EVENT_ID_URL + 12 gives HOST_URL
     * followed by /event/12.
     */
    public static final String EVENT_ID_URL = HOST_URL + "/event/";
    public static final String EVENT_UPLOAD = HOST_URL + "/event";
    /**
     * EVENT_UPDATE_URL and UPDATE_EVENT_URL are the same string as EVENT_UPLOAD, so moving that
     * endpoint moves all three.
     */
    public static final String EVENT_UPDATE_URL = EVENT_UPLOAD;
    public static final String UPDATE_EVENT_URL = EVENT_UPLOAD;
    public static final String IMAGE_URL = HOST_URL + "/event/image/";
    public static final String IMAGE_EVENT_URL = IMAGE_URL;
    public static final String VIDEO_EVENT_URL = HOST_URL + "/video/event/";
    public static final String REFRESH_URL = HOST_URL + "/video/refresh/";
    public static final String RECOVER_URL = HOST_URL + "/video/recover/";

    public static final String BRIDGES_DEVICE_URL = HOST_URL + "/bridge/devices";
    public static final String BRIDGE_URL = HOST_URL + "/bridge/";
    public static final String BRIDGE_PROFILE = HOST_URL + "/bridge/profile/";
    // A bridge's cameras.
    public static final String CAMERA_URL = HOST_URL + "/device/camera/";
    /**
     * DEVICE_URL is the same string as CAMERA_URL.
     */
    public static final String DEVICE_URL = CAMERA_URL;
    public static final String LIVE_URL = HOST_URL + "/device/live/";
    public static final String BATTERY_URL = HOST_URL + "/device/battery";
    public static final String SENSOR_LOG_URL = HOST_URL + "/device/sensor/log";

    // The cameras' sign-in, one setting for every camera session.
    public static String CAMERA_USERNAME = "admin";
    /**
     * These are not final, so any code may reassign them at run time, and the new value then holds
     * for every later session.
     */
    public static String CAMERA_PASSWORD = "admin123";

    /**
     * Callers append the device id directly after deviceId=; nothing here encodes it.
     */
    public static final String BACKSTAGE_PUSH_CHECK = HOST_URL + "/push/check?deviceId=";
    public static final String BACKSTAGE_PUSH_SWITCH = HOST_URL + "/push/switch?deviceId=";

    // This device, filled in at sign-in.
    public static String MANUFACTURER;
    public static String MODEL;
    public static String VERSION;
    public static String ANDROID_ID;
}
