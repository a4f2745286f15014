package com.garvefen.hp.app.account;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.EditText;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.activity.WelcomeActivity;
import com.garvefen.hp.app.main.MainActivity;
import com.garvefen.hp.app.user.CompleteUserInfoActivity;
import com.garvefen.hp.utils.SecurityUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Backend.start creates the server only while none exists, so each test gets the same one
        // back.
        server = Backend.start();
    }

    /** The launcher shows the guide on the first run only, which leads to login; a later start goes straight on
     * to login, as the guide's end does. */
    @Test
    public void launcherGuideLeadsToLoginOnTheFirstRunOnly() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The test relies on key_guide being unset here, so the first launch stays open on the
        // guide.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
        assertFalse(welcome.isFinishing());
        welcome.findViewById(R.id.skip_btn).performClick();
        assertTrue(SharedUtils.getBoolean("key_guide"));
        assertEquals(LoginActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());

        // With key_guide now set, a second launch finishes at once and goes straight to login.
        WelcomeActivity relaunched = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
        assertTrue(relaunched.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStarted(relaunched).getComponent().getClassName());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        String phone = "13800000001";
        AccountSession.pastGuide();
        Backend.account(phone, "right123");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logIn(login, phone, "wrong123");
        // getNextStartedActivity answers null when no screen was started, so a refused login opens
        // nothing and keeps no phone.
        assertNull(nextStarted(login));
        assertTrue(TextUtils.isEmpty(SharedUtils.getString("key_phone")));
    }

    @Test
    public void rightPasswordReachesHome() throws Exception {
        String phone = "13800000002";
        AccountSession.pastGuide();
        Backend.account(phone, "right123");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logIn(login, phone, "right123");
        Intent next = nextStarted(login);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(phone, SharedUtils.getString("key_phone"));
        // Home is built from the very intent login sent, so it must set up from what login passed.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, next).setup();
        idle();
        assertNotNull(home.get().findViewById(R.id.fl_page_container));
    }

    @Test
    public void registrationWithTheSmsCodeLogsIn() throws Exception {
        String phone = "13800000003";
        AccountSession.pastGuide();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.et_phone)).setText(phone);
        register.findViewById(R.id.btn_get_auth_code).performClick();
        idle();
        String code = server.lastSmsCode(phone);
        assertNotNull(code);
        ((EditText) register.findViewById(R.id.et_auth_code)).setText(code);
        ((EditText) register.findViewById(R.id.et_pwd)).setText("abc12345");
        ((EditText) register.findViewById(R.id.et_pwd_again)).setText("abc12345");
        register.findViewById(R.id.btn_submit).performClick();
        idle();
        assertEquals(CompleteUserInfoActivity.class.getName(), nextStarted(register).getComponent().getClassName());
        // The backend keeps the MD5 of the password, not the typed text.
        assertEquals(SecurityUtils.md5("abc12345"), server.store().userByPhone(phone).get("_pwd").getAsString());
    }

    private void logIn(LoginActivity login, String phone, String pwd) throws Exception {
        ((EditText) login.findViewById(R.id.et_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.et_pwd)).setText(pwd);
        login.findViewById(R.id.btn_login).performClick();
        // Tapping login shows a dialog of whom to log in as; choosing oneself and confirming sends
        // the request.
        Dialog choose = ShadowDialog.getLatestDialog();
        choose.findViewById(R.id.iv_my_self).performClick();
        choose.findViewById(R.id.tv_sure).performClick();
        idle();
    }

    /**
     * Each call takes the next started intent off the queue, so a second call sees the one after
     * it.
     */
    private static Intent nextStarted(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Lets the io threads answer and the main looper deliver. */
    static void idle() {
        // Forty rounds of 50 ms sleep give about two seconds for background replies;
        // idleMainLooper with no duration runs what is due without moving the clock on, unlike
        // AccountSession.idle.
        for (int i = 0; i < 40; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early without failing the test.
                return;
            }
            ShadowLooper.idleMainLooper();
        }
    }
}
