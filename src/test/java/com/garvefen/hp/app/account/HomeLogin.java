package com.garvefen.hp.app.account;

import com.garvefen.hp.Backend;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * A user logged in through the app's own login code (LoginActivity.requestLogin), for the home, reminder, message,
 * VIP, coupon, feedback and about tests.
 */
public final class HomeLogin {

    private HomeLogin() {
    }

    /** Registers the phone on the backend stand-in, logs in and answers the user id the session holds. */
    public static String logIn(String phone) throws Exception {
        // 引导页之后的启动（WelcomeActivity 同样调用）：HTTP 解析器、推送、EventBus 等
        XJKApplication.getInstance().initOtherSdk();
        Backend.account(phone, "home1234");
        assertTrue(LoginActivity.requestLogin(phone, "home1234", 0).blockingFirst().isSuccess());
        return SharedUtils.getString("key_user_id");
    }

    /** Lets the io threads answer and the main looper deliver until the condition holds (at most 10 s). */
    public static void idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** Lets the io threads answer and the main looper deliver. */
    public static void idle() {
        for (int i = 0; i < 40; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            ShadowLooper.idleMainLooper();
        }
    }
}
