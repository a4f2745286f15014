package com.garvefen.hp.app.account;

import com.garvefen.hp.Backend;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;

import static org.junit.Assert.assertTrue;

/** A user logged in through the app's own login code, for the device tests. */
public final class DeviceOwner {

    private DeviceOwner() {
    }

    /** Registers the phone on the backend stand-in, logs in and answers the user id of the session. */
    public static String logIn(String phone) throws Exception {
        // a returning user: the guide was seen, so the app has started its SDKs (and the HTTP stack's parser)
        SharedUtils.putBoolean("key_guide", true);
        XJKApplication.getInstance().initOtherSdk();
        Backend.account(phone, "pwd12345");
        assertTrue(LoginActivity.requestLogin(phone, "pwd12345", 0).blockingFirst().isSuccess());
        return SharedUtils.getString("key_user_id");
    }
}
