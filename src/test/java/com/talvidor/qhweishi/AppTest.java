package com.talvidor.qhweishi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import androidx.core.content.FileProvider;

import com.talvidor.qhweishi.base.ConfigFile;
import com.talvidor.qhweishi.entity.lab.EventImageLab;
import com.talvidor.qhweishi.entity.lab.HiManageLab;
import com.talvidor.qhweishi.homepage.VHomePageActivity;
import com.talvidor.qhweishi.utils.Encrypt;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stub.StubServer;

/**
 * Starts the stub server and waits for the app's threads: they post back to the main looper, which
 * the tests idle until what they wait for has come.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    /** Each test is a new start of the app: the server's data as filed, and no state the app kept. */
    @Before
    public void freshStart() throws Exception {
        StubServer.reset();
        EventImageLab.clearEventImages();
        HiManageLab.clearInstance();
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // A frame's time, so that layout passes run too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Signs in as a person would, against the stub server, and gives the server's answer. */
    protected static String signIn(String username, String password) throws Exception {
        JSONObject ask = new JSONObject().set("username", username).set("password", Encrypt.encryptByPublicKey(password))
                .set("uuid", JSONUtil.parseObj(HttpUtil.get(ConfigFile.VERIFY_URL)).getStr("uuid"))
                .set("code", StubServer.lastCaptchaCode());
        return HttpRequest.post(ConfigFile.LOGIN_VERIFY_URL).body(ask.toString()).execute().body();
    }

    /** The home after signing in as admin. */
    protected static VHomePageActivity home() throws Exception {
        // A real device has an id; Robolectric's has none until one is given.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        return start(VHomePageActivity.class, VHomePageActivity.newIntent(RuntimeEnvironment.getApplication(), signIn("admin", "admin123")));
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    /** The activity that the given one started last, brought up. */
    protected static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return start(type, intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the filter's popup, picks the item and confirms it. */
    protected static void pick(View field, String item) {
        click(field);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup content = (ViewGroup) popup.getContentView();
        ListView items = (ListView) content.getChildAt(1);
        for (int i = 0; i < items.getCount(); i++) {
            if (item.equals(items.getItemAtPosition(i))) {
                items.setItemChecked(i, true);
            }
        }
        click(content.getChildAt(2));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
    }

    protected static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
