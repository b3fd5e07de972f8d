/*
 * Robolectric tests of the user page and the settings screen it opens, driven through the helpers
 * inherited from AppTest: click a view, take the activity that was started next, and wait on a
 * condition. The user page is reached from the home bar. The settings screen is reached from the
 * user page, after the download service is bound by hand. The tests read shown texts, switch
 * states, toasts, dialogs, shared preferences and started intents. They also read server state,
 * either polled over HTTP or set beforehand with StubServer.release.
 */
package com.talvidor.qhweishi.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.talvidor.qhweishi.AppTest;
import com.talvidor.qhweishi.R;
import com.talvidor.qhweishi.base.ConfigFile;
import com.talvidor.qhweishi.entity.lab.UserLab;
import com.talvidor.qhweishi.utils.HttpUtils;
import com.talvidor.qhweishi.homepage.VHomePageActivity;
import com.talvidor.qhweishi.register.RegisterActivity;
import com.talvidor.qhweishi.utils.download.DownloadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stub.StubServer;

public class UserTest extends AppTest {

    /** The user's page, opened from the 我的 tab. */
    private static UserActivity userPage() throws Exception {
        VHomePageActivity home = home();
        click(home.findViewById(R.id.v_home_tab_user));
        // The bar stays on the page that shows.
        assertTrue(((android.widget.RadioButton) home.findViewById(R.id.v_home_tab_home)).isChecked());
        // The cast throws ClassCastException if the tab click started anything other than a
        // UserActivity.
        return (UserActivity) next(home);
    }

    private static SettingActivity settings() throws Exception {
        // The settings bind the download service, as the system would start it.
        DownloadService service = Robolectric.setupService(DownloadService.class);
        // Robolectric delivers no service on bindService by itself; this makes a bind to
        // DownloadService's component receive the binder of the service built just above. Each
        // call builds a new service and registers it again.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class), service.onBind(null));
        UserActivity user = userPage();
        click(user.findViewById(R.id.user_setting));
        return (SettingActivity) next(user);
    }

    /**
     * Throws ClassCastException if the view is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void accountShowsTheUser() throws Exception {
        UserActivity user = userPage();
        assertEquals("管理员", text(user, R.id.user_name));
        assertEquals("西宁工务段", text(user, R.id.user_dept));
        click(user.findViewById(R.id.user_account));
        // Left as a plain Activity, so only the texts of these five fields are checked, not the
        // screen's type.
        Activity account = next(user);
        assertEquals("admin", text(account, R.id.account_code));
        assertEquals("管理员", text(account, R.id.account_name));
        assertEquals("13800000000", text(account, R.id.account_phone));
        assertEquals("admin@example.com", text(account, R.id.account_email));
        assertEquals("西宁工务段", text(account, R.id.account_dept));
    }

    @Test
    public void permissionSwitchesAskAndCantBeTurnedOff() throws Exception {
        SettingActivity settings = settings();
        Switch store = settings.findViewById(R.id.setting_store_switch);
        Switch camera = settings.findViewById(R.id.setting_camera_switch);
        // No permission has been granted yet at this point, so both switches start off.
        assertFalse(store.isChecked());
        assertFalse(camera.isChecked());
        store.setChecked(true);
        // getLastRequestedPermission holds only the latest request, so it is read right after each
        // switch is turned on, and only its first permission is checked.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        camera.setChecked(true);
        assertEquals(Manifest.permission.CAMERA, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A second settings screen is opened so that its camera switch starts from the granted
        // state; the first screen is no longer used.
        SettingActivity again = settings();
        Switch granted = again.findViewById(R.id.setting_camera_switch);
        assertTrue(granted.isChecked());
        granted.setChecked(false);
        assertEquals("您需要在“设置”>“应用管理”>“权限”中关闭", ShadowToast.getTextOfLatestToast());
        // Turning a granted switch off only shows the toast; the switch goes back to on.
        assertTrue(granted.isChecked());
    }

    @Test
    public void notificationsAreKeptByTheServer() throws Exception {
        SettingActivity settings = settings();
        Switch notice = settings.findViewById(R.id.setting_notice_switch);
        // The switch's first state comes from the server later, so the test waits for it to turn
        // on before turning it off.
        waitFor(notice::isChecked);
        notice.setChecked(false);
        // The next check reads the kept state back.
        String check = ConfigFile.BACKSTAGE_PUSH_CHECK + ConfigFile.ANDROID_ID;
        // Polls the server with the user's token until it reports false, which shows the change
        // was sent and kept.
        waitFor(() -> HttpUtils.get(check, UserLab.getUser(settings, null).getToken()).equals("false"));
    }

    @Test
    public void newerVersionIsDownloadedAndOfferedToTheInstaller() throws Exception {
        // Granted before the screen is built, so the download can write to the app's external
        // files folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The screen is rebuilt under a controller of its own, so that recreate() can be called on
        // it below.
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class, settings().getIntent()).setup();
        SettingActivity settings = controller.get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.setting_update_point).getVisibility());
        click(settings.findViewById(R.id.setting_update));
        // Turned while it is open, the screen brings the dialog back.
        controller.recreate();
        settings = controller.get();
        // Finding the fragment by its tag after recreate() shows that the fragment manager brought
        // it back; getDialog() then gives the new dialog.
        DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("VERSION_UPDATE");
        assertEquals("1. 报警列表可按状态筛选\n2. 修复若干问题", ((TextView) dialog.getDialog().findViewById(R.id.update_text)).getText().toString());
        click(dialog.getDialog().findViewById(R.id.version_update));

        // Peeking does not take the intent off the queue; getNextStartedActivity takes it off on
        // the next line.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is offered through a content URI of the app's FileProvider authority rather than
        // a file path.
        assertEquals("com.talvidor.qhweishi.fileprovider", install.getData().getAuthority());
        // 48 * 1024 = 49152 bytes: the downloaded file must have exactly this length and be named
        // after the version.
        assertEquals(48 * 1024, new File(settings.getExternalFilesDir(null), "2.1.0.apk").length());
    }

    @Test
    public void sameVersionSaysItIsTheNewest() throws Exception {
        // Sets the release the server reports to 2.0.9; for it the test expects no update point
        // and the up-to-date toast.
        StubServer.release("2.0.9");
        SettingActivity settings = settings();
        assertEquals(View.GONE, settings.findViewById(R.id.setting_update_point).getVisibility());
        click(settings.findViewById(R.id.setting_update));
        assertEquals("当前已经是最新版本", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutClearsAllAndSignsInAgain() throws Exception {
        SettingActivity settings = settings();
        // commit() writes at once, so the saved account is there before logout runs.
        settings.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("account", "admin").commit();
        click(settings.findViewById(R.id.setting_logout));
        // The newest dialog is taken to be the logout confirmation.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        assertNull(UserLab.getUser(settings, null));
        assertFalse(settings.getSharedPreferences("account", Context.MODE_PRIVATE).contains("account"));
        assertTrue(settings.isFinishing());
        // getNextStartedActivity takes the intent from this activity's queue of started
        // activities.
        assertEquals(RegisterActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void agreementAndPrivacyShowTheirTexts() throws Exception {
        UserActivity user = userPage();
        click(user.findViewById(R.id.user_agreement));
        // The user page stays open, so each next(user) takes the page that the latest click
        // started.
        assertTrue(text(next(user), R.id.agreement_text).startsWith("用户协议\n"));
        click(user.findViewById(R.id.user_privacy));
        assertTrue(text(next(user), R.id.privacy_text).startsWith("隐私政策\n"));
        // Robolectric has no PDF renderer, so the PDF page opens without its picture here.
        click(user.findViewById(R.id.user_vprivacy));
        // Only the type of the page is checked.
        assertTrue(next(user) instanceof VPrivacyActivity);
    }
}
