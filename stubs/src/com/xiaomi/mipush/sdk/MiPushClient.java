/*
 * Stand-in for the Xiaomi push client; the push service is not rebuilt, so registering only logs.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

public class MiPushClient {
    public static void registerPush(Context context, String appId, String appKey) {
        Log.i("MiPushClient", "push service stand-in: registerPush " + appId);
    }
}
