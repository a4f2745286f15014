/*
 * Drives the change-password screen end to end against the test backend. A wrong current password
 * is rejected first. The right one then changes the password, logs the user out and opens the
 * login screen. The change helper fills the three fields and taps confirm, and AccountSession's
 * static helpers log in, type into fields and wait for the asynchronous outcome.
 */
package com.garvefen.hp.app.set.changepassword;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.EditText;

import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.account.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.garvefen.hp.app.account.AccountSession.backendAccepts;
import static com.garvefen.hp.app.account.AccountSession.idleUntil;
import static com.garvefen.hp.app.account.AccountSession.logIn;
import static com.garvefen.hp.app.account.AccountSession.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Change password, then log in again. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {

    @Test
    public void passwordIsChangedAndTheUserLogsInAgain() throws Exception {
        String phone = "13655500401";
        logIn(phone, "old12345");
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();

        // 原密码错误：清空原密码框，提示原密码错误
        change(screen, "bad12345", "new12345");
        // The answer arrives asynchronously, so the toast is checked through idleUntil, whose
        // boolean is asserted so that a wait which never succeeds fails the test here.
        assertTrue(idleUntil(() -> screen.getString(R.string.original_password_error).equals(ShadowToast.getTextOfLatestToast())));
        // A rejected current password also empties its field, so the user has to type it again.
        assertEquals("", ((EditText) screen.findViewById(R.id.et_changepwd_currpwd)).getText().toString());

        change(screen, "old12345", "new12345");
        assertTrue(idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        assertEquals(screen.getString(R.string.plz_relogin), ShadowToast.getTextOfLatestToast());
        // The next started activity is taken from the application, not the screen, which is where
        // this screen's start is recorded.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(idleUntil(() -> TextUtils.isEmpty(SharedUtils.getString("key_phone"))));
        // Checking both passwords shows the server really replaced the old one: the new password
        // logs in and the old one no longer does.
        assertTrue(backendAccepts(phone, "new12345"));
        assertFalse(backendAccepts(phone, "old12345"));
    }

    /**
     * The confirm field always gets the same value as the new password, so only the current
     * password decides whether the change succeeds.
     */
    private static void change(ChangePasswordActivity screen, String old, String pwd) {
        type(screen, R.id.et_changepwd_currpwd, old);
        type(screen, R.id.et_changepwd_newpwd, pwd);
        type(screen, R.id.et_changepwd_confirmpwd, pwd);
        screen.findViewById(R.id.btn_changepwd_confirm).performClick();
    }
}
