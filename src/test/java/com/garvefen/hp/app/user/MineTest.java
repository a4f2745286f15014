/*
 * Logs in, opens MineActivity, taps log-out and confirms the dialog, then checks that
 * LoginActivity is started and that the stored phone and user id become empty. It then shows the
 * server dropped the session too: it puts the old phone and access token back into SharedUtils and
 * expects the user-info request to fail. The token must be read right after login, before log-out
 * clears it, or there is nothing to replay.
 */
package com.garvefen.hp.app.user;

import android.app.Dialog;
import android.content.Intent;
import android.text.TextUtils;

import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.account.LoginActivity;
import com.garvefen.hp.model.UserModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.garvefen.hp.app.account.AccountSession.idle;
import static com.garvefen.hp.app.account.AccountSession.idleUntil;
import static com.garvefen.hp.app.account.AccountSession.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log out from "Mine": the backend ends the session, the phone forgets it and shows the login screen. */
@RunWith(RobolectricTestRunner.class)
public class MineTest {

    @Test
    public void logOutEndsTheSession() throws Exception {
        logIn("13655500701", "pass1234");
        // Captured before any log-out step, because the stored value is cleared by log-out and is
        // needed later to prove the server rejects it.
        String token = SharedUtils.getString("key_access_token");
        MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();

        mine.findViewById(R.id.btn_login_out).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.tv_ok).performClick();
        // Log-out finishes asynchronously, so the test waits until a started activity is queued
        // before popping it; reading it earlier could return null.
        assertTrue(idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The phone and user id are cleared asynchronously too, so each is polled rather than
        // asserted at once.
        assertTrue(idleUntil(() -> TextUtils.isEmpty(SharedUtils.getString("key_phone"))));
        assertTrue(idleUntil(() -> TextUtils.isEmpty(SharedUtils.getString("key_user_id"))));
        // 服务端也结束了这次会话：旧的 accessToken 不再被接受
        SharedUtils.putString("key_phone", "13655500701");
        // With the old credentials restored locally, only the server's session state can make the
        // request fail.
        SharedUtils.putString("key_access_token", token);
        assertFalse(UserModel.getUserInfo().blockingFirst().isSuccess());
        idle();
    }
}
