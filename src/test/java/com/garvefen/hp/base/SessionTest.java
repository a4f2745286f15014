/*
 * Checks how the app reacts when the same account logs in elsewhere. A logout push while the
 * session is still valid changes nothing. A push or an ordinary request after another login ends
 * in a dialog and then the login screen. Each test logs in, opens the home screen, and uses
 * backendAccepts to log the same account in again on the backend. confirmAndExpectLogin then waits
 * for the dialog text, confirms it, and checks for the login screen and the cleared session.
 */
package com.garvefen.hp.base;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.account.LoginActivity;
import com.garvefen.hp.app.main.MainActivity;
import com.garvefen.hp.jpush.PushReceiver;
import com.garvefen.hp.model.UserModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.jpush.android.api.NotificationMessage;

import static com.garvefen.hp.app.account.AccountSession.backendAccepts;
import static com.garvefen.hp.app.account.AccountSession.idle;
import static com.garvefen.hp.app.account.AccountSession.idleUntil;
import static com.garvefen.hp.app.account.AccountSession.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Staying logged in and being put out when the account logs in on another phone (BaseActivity's listener). */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private static final String PWD = "pass1234";

    @Test
    public void logoutPushKeepsALiveSessionAndEndsOneTakenElsewhere() throws Exception {
        String phone = "13655500301";
        logIn(phone, PWD);
        home();

        // 推送 informType -1：会话仍有效（刷新成功），什么都不提示，照常请求
        logoutPush();
        assertNull(ShadowDialog.getLatestDialog());
        // A real request still succeeds, which shows the push left the session intact.
        assertTrue(UserModel.getUserInfo().blockingFirst().isSuccess());

        // 同一账号在另一台手机登录后，再收到推送：刷新得到 10117，提示已在其他设备登录，确认后回到登录页
        assertTrue(backendAccepts(phone, PWD));
        logoutPush();
        confirmAndExpectLogin(R.string.you_account_login_in_other_device_please_check);
    }

    @Test
    public void callAfterALoginElsewhereAsksToLogInAgain() throws Exception {
        String phone = "13655500302";
        logIn(phone, PWD);
        home();
        assertTrue(backendAccepts(phone, PWD));

        // 本机的下一次请求被拒（99910），刷新也被拒（10117）：提示登录超时（只提示一次）
        assertFalse(UserModel.getUserInfo().blockingFirst().isSuccess());
        confirmAndExpectLogin(R.string.you_account_login_overtime_please_relogin);
        assertTrue(SharedUtils.getBoolean("shown_kickout"));
    }

    /** A login opens the home screen (which also starts the app's device managers). */
    private static void home() {
        // setup takes the activity through create, start and resume, and idle then lets its
        // startup work run on the main looper.
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
    }

    /** The in-app push the backend sends when the account's session may have ended elsewhere. */
    private static void logoutPush() {
        NotificationMessage message = new NotificationMessage();
        // informType is the only field set in the extras.
        message.notificationExtras = "{\"informType\":-1}";
        // The receiver is called directly with the application as its context, which is how the
        // push SDK would deliver the message.
        new PushReceiver().onInAppMessageArrived(RuntimeEnvironment.getApplication(), message);
        idle();
    }

    private static void confirmAndExpectLogin(int text) {
        String expected = RuntimeEnvironment.getApplication().getString(text);
        // The dialog may come only after a refresh reply, so this waits until the latest dialog
        // shows the expected text, not just until some dialog exists.
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null && expected.equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_txt)).getText().toString())));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        // The login screen is read from the application's shadow, not an activity's, so a start
        // made through the application context is also caught.
        assertTrue(idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // UserController.exit 在另一个线程清除会话（key_phone 等），登录页的启动不等它
        assertTrue(idleUntil(() -> TextUtils.isEmpty(SharedUtils.getString("key_phone"))));
    }
}
