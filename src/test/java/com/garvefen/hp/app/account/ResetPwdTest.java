package com.garvefen.hp.app.account;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

import static com.garvefen.hp.app.account.AccountSession.backendAccepts;
import static com.garvefen.hp.app.account.AccountSession.idle;
import static com.garvefen.hp.app.account.AccountSession.idleUntil;
import static com.garvefen.hp.app.account.AccountSession.pastGuide;
import static com.garvefen.hp.app.account.AccountSession.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Reset a forgotten password with an SMS code (from the login screen's "forgot password"). */
@RunWith(RobolectricTestRunner.class)
public class ResetPwdTest {

    @Test
    public void forgottenPasswordIsResetWithTheSmsCode() throws Exception {
        String phone = "13655500601";
        pastGuide();
        Backend.account(phone, "old12345");
        ResetPwdActivity screen = Robolectric.buildActivity(ResetPwdActivity.class).setup().get();

        type(screen, R.id.et_phone, phone);
        screen.findViewById(R.id.btn_get_auth_code).performClick();
        BackendServer server = Backend.start();
        assertTrue(idleUntil(() -> server.lastSmsCode(phone) != null));
        String code = server.lastSmsCode(phone);
        // the countdown starts when the app has the server's answer, a moment after the server sent the code
        assertTrue(idleUntil(() -> !screen.findViewById(R.id.btn_get_auth_code).isEnabled()));

        // 验证码不对：服务端拒绝，页面不关闭
        submit(screen, code.equals("0000") ? "1111" : "0000", "new12345");
        // The wrong code is 0000, or 1111 when the real code is 0000, so it can never match by
        // chance.
        assertFalse(screen.isFinishing());
        assertTrue(backendAccepts(phone, "old12345"));

        submit(screen, code, "new12345");
        assertTrue(idleUntil(screen::isFinishing));
        assertEquals(screen.getString(R.string.reset_pwd_success), ShadowToast.getTextOfLatestToast());
        assertTrue(backendAccepts(phone, "new12345"));
        assertFalse(backendAccepts(phone, "old12345"));
    }

    /**
     * Types the code and the password twice, submits, then idles about two seconds for the
     * backend's answer.
     */
    private static void submit(ResetPwdActivity screen, String code, String pwd) {
        type(screen, R.id.et_auth_code, code);
        type(screen, R.id.et_pwd, pwd);
        type(screen, R.id.et_pwd_again, pwd);
        screen.findViewById(R.id.btn_submit).performClick();
        idle();
    }
}
