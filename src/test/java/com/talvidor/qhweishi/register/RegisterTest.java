/*
 * Tests the sign-in screen against StubServer: account sign-in with its captcha, the error toasts,
 * reuse of a captcha, captcha refresh limits, the consent and policy dialogs, and sign-in by phone
 * code. Before each test, two static fields of the screen are reset through reflection so every
 * test starts as a first run on the account form. agreed stores consent in the "account"
 * preferences before launch, and launch waits for the first captcha image, so
 * StubServer.lastCaptchaCode() then matches what is shown.
 */
package com.talvidor.qhweishi.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import org.robolectric.RuntimeEnvironment;

import com.talvidor.qhweishi.AppTest;
import com.talvidor.qhweishi.R;
import com.talvidor.qhweishi.entity.lab.UserLab;
import com.talvidor.qhweishi.homepage.VHomePageActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

public class RegisterTest extends AppTest {

    @Before
    public void firstRun() throws Exception {
        // A new install: the consent dialog may show again and the account form comes first.
        java.lang.reflect.Field created = RegisterAccountFragment.class.getDeclaredField("created");
        created.setAccessible(true);
        // Both fields are static, so null is passed as the target.
        created.set(null, false);
        java.lang.reflect.Field flag = RegisterActivity.class.getDeclaredField("sLoginForm");
        flag.setAccessible(true);
        // Form 0 is the account form used by most tests; codeSignIn moves away from it by tapping
        // register_change.
        flag.set(null, 0);
    }

    private static void agreed() {
        RuntimeEnvironment.getApplication().getSharedPreferences("account", Context.MODE_PRIVATE)
                .edit().putBoolean("agree", true).putBoolean("check", true).commit();
    }

    private static RegisterActivity launch() {
        // Started with no intent; the wait makes sure a captcha image is on screen before any form
        // is filled.
        RegisterActivity activity = start(RegisterActivity.class, null);
        ImageView captcha = activity.findViewById(R.id.register_im_account_verify);
        waitFor(() -> captcha.getDrawable() != null);
        return activity;
    }

    private static void fill(Activity activity, String account, String password, String code) {
        ((TextView) activity.findViewById(R.id.register_tx_account_account)).setText(account);
        ((TextView) activity.findViewById(R.id.register_tx_account_password)).setText(password);
        ((TextView) activity.findViewById(R.id.register_tx_account_verify)).setText(code);
    }

    private static void loginExpectingToast(Activity activity, String toast) {
        ImageView captcha = activity.findViewById(R.id.register_im_account_verify);
        // The drawable before the tap is kept by reference, so any new image object counts as a
        // refresh.
        Object before = captcha.getDrawable();
        // Reset so that the wait below can only be satisfied by this login's toast.
        ShadowToast.reset();
        click(activity.findViewById(R.id.register_btn_account_login));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // Each answer brings a new captcha.
        waitFor(() -> captcha.getDrawable() != before);
    }

    @Test
    public void accountSignInOpensHomeAndIsRemembered() {
        agreed();
        RegisterActivity activity = launch();
        // The captcha code last issued is the one on screen, since launch waited for the image.
        fill(activity, "admin", "admin123", StubServer.lastCaptchaCode());
        click(activity.findViewById(R.id.register_btn_account_login));
        waitFor(() -> org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        Activity home = next(activity);
        assertTrue(home instanceof VHomePageActivity);
        assertEquals("西宁工务段", UserLab.getUser(home, null).getDeptName());
        assertTrue(activity.isFinishing());

        // A second launch shows the stored account and password, proving the credentials were
        // kept.
        RegisterActivity again = launch();
        assertEquals("admin", ((TextView) again.findViewById(R.id.register_tx_account_account)).getText().toString());
        assertEquals("admin123", ((TextView) again.findViewById(R.id.register_tx_account_password)).getText().toString());
    }

    @Test
    public void accountSignInErrorsToast() {
        agreed();
        RegisterActivity activity = launch();
        fill(activity, "admin", "admin123", "");
        loginExpectingToast(activity, "验证码不能为空");

        // Each helper call waits for the new captcha, so lastCaptchaCode() afterwards is the fresh
        // code; prefixing "x" makes a wrong one.
        fill(activity, "admin", "admin123", "x" + StubServer.lastCaptchaCode());
        loginExpectingToast(activity, "验证码错误");

        // A correct captcha with a wrong password gets past the captcha check to the credential
        // check.
        fill(activity, "admin", "wrong", StubServer.lastCaptchaCode());
        loginExpectingToast(activity, "账号或密码错误");

        // An empty password must give the empty-field toast even with a valid captcha.
        fill(activity, "admin", "", StubServer.lastCaptchaCode());
        loginExpectingToast(activity, "账号或密码不能为空");
    }

    @Test
    public void usedCaptchaIsRefused() {
        agreed();
        RegisterActivity activity = launch();
        fill(activity, "admin", "wrong", StubServer.lastCaptchaCode());
        // Two taps before a new captcha comes send the same one twice; the second finds it used.
        ShadowToast.reset();
        View login = activity.findViewById(R.id.register_btn_account_login);
        // Both taps run back to back, with no wait in between.
        login.performClick();
        login.performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertTrue(ShadowToast.showedToast("账号或密码错误"));
        // Only the set of shown toasts is checked, not which tap produced which.
        assertTrue(ShadowToast.showedToast("验证码不存在或已过期"));
    }

    @Test
    public void captchaRefreshesOnTapButNotTwiceAtOnce() throws Exception {
        agreed();
        RegisterActivity activity = launch();
        ImageView captcha = activity.findViewById(R.id.register_im_account_verify);
        // A real-time pause before the first tap lets it count as a fresh refresh; the second tap
        // follows straight after the new image and must be refused with the register_click_verify
        // toast.
        Thread.sleep(600);
        // The drawable's string form is compared, so a new image object reads as changed.
        String before = String.valueOf(captcha.getDrawable());
        click(captcha);
        waitFor(() -> !String.valueOf(captcha.getDrawable()).equals(before));
        ShadowToast.reset();
        click(captcha);
        assertEquals(activity.getString(R.string.register_click_verify), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void consentIsNeededAndDialogsShow() {
        // There is no agreed() here, so the consent dialog appears under tag 1.
        RegisterActivity activity = launch();
        // First run: the consent dialog; agreeing checks the box and is kept.
        DialogFragment consent = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("1");
        assertNotNull(consent);
        RadioButton check = activity.findViewById(R.id.register_check);
        assertFalse(check.isChecked());
        click(consent.getDialog().findViewById(R.id.privacy_bt));
        assertTrue(check.isChecked());
        assertTrue(activity.getSharedPreferences("account", Context.MODE_PRIVATE).getBoolean("agree", false));

        check.setChecked(false);
        click(activity.findViewById(R.id.register_btn_account_login));
        // With the box unticked, tapping login shows a hint instead of signing in.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.register_hint).getVisibility());

        click(activity.findViewById(R.id.register_agreement));
        // The agreement dialog uses tag 2, and its text must carry at least one bold span.
        DialogFragment agreement = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("2");
        TextView title = agreement.getDialog().findViewById(R.id.privacy_title);
        assertEquals("用户协议", title.getText().toString());
        Spanned text = (Spanned) ((TextView) agreement.getDialog().findViewById(R.id.privacy_tv)).getText();
        StyleSpan[] bold = text.getSpans(0, text.length(), StyleSpan.class);
        assertTrue(bold.length > 0 && bold[0].getStyle() == Typeface.BOLD);
        // Its button closes it only once its box is ticked.
        click(agreement.getDialog().findViewById(R.id.privacy_bt));
        assertEquals(View.VISIBLE, agreement.getDialog().findViewById(R.id.privacy_warn).getVisibility());

        click(activity.findViewById(R.id.register_privacy));
        // The privacy dialog is looked up under tag 1, the same tag the consent dialog used.
        DialogFragment privacy = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("1");
        assertEquals("隐私政策", ((TextView) privacy.getDialog().findViewById(R.id.privacy_title)).getText().toString());
        // Ticking the dialog's own box also ticks the screen's consent box.
        click(privacy.getDialog().findViewById(R.id.privacy_ch));
        assertTrue(check.isChecked());
    }

    @Test
    public void codeSignIn() {
        agreed();
        RegisterActivity activity = launch();
        // register_change swaps to the phone-code form, whose fields exist only after the swap.
        click(activity.findViewById(R.id.register_change));
        TextView phone = activity.findViewById(R.id.register_tx_code_phone);
        assertNotNull(phone);
        phone.setText("13900000001");
        Button send = activity.findViewById(R.id.register_btn_code_verify);
        click(send);
        // Sending disables the button and shows a countdown ending in the retry text.
        assertFalse(send.isEnabled());
        assertTrue(send.getText().toString().endsWith("秒后重新获取"));
        // StubServer.sentSmsCode gives back the code sent to a phone once it is sent, so the test
        // reads the code instead of guessing it.
        waitFor(() -> StubServer.sentSmsCode("13900000001") != null);

        TextView code = activity.findViewById(R.id.register_tx_code_verify);
        code.setText("x");
        ShadowToast.reset();
        click(activity.findViewById(R.id.register_btn_code_login));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());

        code.setText(StubServer.sentSmsCode("13900000001"));
        click(activity.findViewById(R.id.register_btn_code_login));
        waitFor(() -> org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        Activity home = next(activity);
        assertTrue(home instanceof VHomePageActivity);
        // The phone account belongs to a different dept than admin, which shows the stored user
        // changed.
        assertEquals("格尔木工务段", UserLab.getUser(home, null).getDeptName());

        // The icon swaps back to the account form.
        click(activity.findViewById(R.id.register_change));
        assertNotEquals(null, activity.findViewById(R.id.register_tx_account_account));
    }
}
