/*
 * Stand-in for part of the player SDK (PLDroidPlayer), whose native decoder is not rebuilt.
 */
package com.pili.pldroid.player.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

/** What the player reports of the device and its network. */
public class Util {

    public static String replaceNull(String value) {
        return value == null ? "" : value;
    }

    public static boolean isNumber(String value) {
        return value != null && value.matches("-?\\d+");
    }

    /** "WIFI", the mobile network's name, "None" without a network, or "Unknown". */
    public static String netType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return "Unknown";
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "None";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : info.getSubtypeName();
    }

    /** The Wi-Fi network's name and signal level; neither is known here. */
    public static String[] getWifiInfo(Context context) {
        return new String[]{"", ""};
    }

    /** The mobile network's operator and signal level; neither is known here. */
    public static String[] getPhoneInfo(Context context) {
        return new String[]{"", ""};
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String appName(Context context) {
        return context.getPackageName();
    }

    public static String appVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
