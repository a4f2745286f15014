/*
 * Exercises the change-phone screen. With the account password and a new number, the first test
 * requests an SMS code, reads that code back from the test backend, submits it and expects the
 * main screen, the new number saved locally and the login moved on the server. The second test
 * checks that the get-code button stays disabled while its countdown runs, even when the number
 * field is edited.
 */
package com.garvefen.hp.app.set.changephone;

import android.content.Intent;
import android.view.View;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

import static com.garvefen.hp.app.account.AccountSession.backendAccepts;
import static com.garvefen.hp.app.account.AccountSession.idleUntil;
import static com.garvefen.hp.app.account.AccountSession.logIn;
import static com.garvefen.hp.app.account.AccountSession.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Change the bound phone with an SMS code sent to the new number. */
@RunWith(RobolectricTestRunner.class)
public class ChangePhoneTest {

    @Test
    public void boundPhoneIsChanged() throws Exception {
        String phone = "13655500501";
        String newPhone = "13655500502";
        logIn(phone, "pass1234");
        ChangePhoneActivity screen = Robolectric.buildActivity(ChangePhoneActivity.class).setup().get();

        type(screen, R.id.et_changephone_pwd, "pass1234");
        type(screen, R.id.et_changephone_phone, newPhone);
        // The code request goes out before the test looks at the server, so the wait that follows
        // covers the asynchronous send.
        screen.findViewById(R.id.btn_changephone_getauthcode).performClick();
        BackendServer server = Backend.start();
        // No real SMS is sent, so the code is read from the backend server object, keyed by the
        // number it was sent to.
        assertTrue(idleUntil(() -> server.lastSmsCode(newPhone) != null));
        String code = server.lastSmsCode(newPhone);
        type(screen, R.id.et_changephone_authcode, code);
        screen.findViewById(R.id.btn_changephone_change).performClick();
        // The change is asynchronous; the screen is done once it has started its next activity.
        assertTrue(idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null));

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The locally saved phone is replaced by the new number.
        assertEquals(newPhone, SharedUtils.getString("key_phone"));
        assertTrue(backendAccepts(newPhone, "pass1234"));
        // The old number no longer logs in with the same password, which shows the account's
        // number was changed rather than a second login being added.
        assertFalse(backendAccepts(phone, "pass1234"));
    }

    @Test
    public void getCodeStaysOffWhileTheCountdownRuns() throws Exception {
        logIn("13655500511", "pass1234");
        ChangePhoneActivity screen = Robolectric.buildActivity(ChangePhoneActivity.class).setup().get();
        View getCode = screen.findViewById(R.id.btn_changephone_getauthcode);

        type(screen, R.id.et_changephone_pwd, "pass1234");
        type(screen, R.id.et_changephone_phone, "13655500512");
        getCode.performClick();
        // The button only turns off once the code request has been handled, hence the wait.
        assertTrue(idleUntil(() -> !getCode.isEnabled()));
        // the user corrects the number during the 60 s countdown
        type(screen, R.id.et_changephone_phone, "13655500513");
        // Checked straight after typing, with no wait: editing the number must not turn the button
        // back on mid-countdown.
        assertFalse(getCode.isEnabled());
    }
}
