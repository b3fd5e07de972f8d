package com.talvidor.qhweishi.base;

import android.app.ActivityManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

/**
 * Every screen of the app registers here, so that ActivityCollector can close them all. The
 * homes set up the device fields and the push service here at sign-in.
 */
public class BaseActivity extends AppCompatActivity {

    public static final String APP_ID = "YOUR_MI_PUSH_APP_ID";
    public static final String APP_KEY = "YOUR_MI_PUSH_APP_KEY";
    public static final String TAG = "com.talvidor.qhweishi";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCollector.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityCollector.removeActivity(this);
    }

    /**
     * True only when this process's pid appears in the running-process list under the app's main
     * process name. An empty list gives false.
     */
    protected boolean shouldInit() {
        ActivityManager am = ((ActivityManager) getSystemService(ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getApplicationInfo().processName;
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies device details into ConfigFile. Push setup runs only when the manufacturer string
     * equals exactly "Xiaomi", which is case-sensitive.
     */
    protected void initPushSdk() {
        ConfigFile.MANUFACTURER = Build.MANUFACTURER;
        ConfigFile.MODEL = Build.MODEL;
        ConfigFile.VERSION = Build.VERSION.RELEASE;
        ConfigFile.ANDROID_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);


        if (!ConfigFile.MANUFACTURER.equals("HUAWEI") && ConfigFile.MANUFACTURER.equals("Xiaomi")) {
            // 注册push服务
            if (shouldInit()) {
                MiPushClient.registerPush(this, APP_ID, APP_KEY);
            }

            //打开Log
            LoggerInterface newLogger = new LoggerInterface() {
                @Override
                public void setTag(String tag) {
                    // ignore
                }

                @Override
                public void log(String content, Throwable t) {
                    Log.d(TAG, content, t);
                }

                @Override
                public void log(String content) {
                    Log.d(TAG, content);
                }
            };
            Logger.setLogger(this, newLogger);
        }
    }
}
