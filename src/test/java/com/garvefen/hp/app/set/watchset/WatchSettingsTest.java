/*
 * Runs the post-bind setup wizard and the watch settings screens against a FakeWatch connected for
 * a logged-in account. Each test first calls connect, which logs in, stores the FakeWatch in the
 * shared field and connects it; tearDown closes it afterwards. The tests read the packets the
 * screens send with watch.next(type) and answer with sendRaw. They then check that the app keeps
 * the watch's answer in SharedUtils, that unbinding reaches both the server and the watch, and
 * which screen comes next.
 */
package com.garvefen.hp.app.set.watchset;

import android.content.Intent;
import android.widget.CheckBox;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.app.activity.WatchSetClockDialActivity;
import com.garvefen.hp.app.activity.WatchSetUpWristActivity;
import com.garvefen.hp.bt.FakeWatch;
import com.garvefen.hp.bt.Utils;
import com.garvefen.hp.bt.packet.AuthPacket;
import com.garvefen.hp.bt.packet.LightScreenPacket;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.request.BindWatchBean;
import com.garvefen.hp.model.LocalModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The setup wizard after a bind and the watch settings: what the screens set on a connected watch. */
@RunWith(RobolectricTestRunner.class)
public class WatchSettingsTest {

    /**
     * Set only by connect; it stays null when a test fails before connecting, which tearDown
     * checks for.
     */
    private FakeWatch watch;

    @After
    public void tearDown() throws Exception {
        if (watch != null) {
            watch.close();
        }
    }

    @Test
    public void theSetupWizardSetsWristRaiseAndNightModeOnTheWatch() throws Exception {
        connect("13900000151", "JKW2000000151", "00:11:22:33:01:51");

        ActivityController<WatchSetUpWristActivity> wrist = Robolectric.buildActivity(WatchSetUpWristActivity.class).setup();
        try {
            CheckBox screenOn = wrist.get().findViewById(R.id.cb_screen_on);
            assertFalse(screenOn.isChecked());
            screenOn.performClick();
            // next(25) returns the next packet of that type, and its data is parsed as a
            // LightScreenPacket; the tick must have asked the watch to light the screen.
            assertTrue(new LightScreenPacket(watch.next(25).data).canLight);
            // the watch confirms: the app keeps its answer
            watch.sendRaw(Utils.wrapPacket((byte) 25, (short) 3, "{\"canLight\":true}".getBytes(StandardCharsets.UTF_8)));
            // The preference is expected only after the watch's reply, so waiting here checks that
            // the app stores the confirmed value.
            FakeWatch.until(() -> SharedUtils.getBoolean("key_light_screen"));

            wrist.get().findViewById(R.id.tv_next).performClick();
            Intent next = shadowOf(wrist.get()).getNextStartedActivity();
            assertEquals(DontDisruptActivity.class.getName(), next.getComponent().getClassName());
            // Leaving the wrist step opens the night-mode screen with "from" set to "bindsetup",
            // and that extra is passed on unchanged when the next screen is built.
            assertEquals("bindsetup", next.getStringExtra("from"));

            ActivityController<DontDisruptActivity> night = Robolectric.buildActivity(DontDisruptActivity.class, next).setup();
            try {
                night.get().findViewById(R.id.cb_night_screen_on).performClick();
                night.get().findViewById(R.id.btn_ok).performClick();
                // screen off at night from 21:00 to 07:00, the default window
                assertArrayEquals(new byte[]{1, 21, 7}, watch.next(28).data);
                // On the wizard path the next step opens as soon as the setting is sent, before
                // the watch answers, unlike the settings path in the last test.
                assertEquals(WatchSetClockDialActivity.class.getName(),
                        shadowOf(night.get()).getNextStartedActivity().getComponent().getClassName());
                // The watch answers with a different window, 22 to 6, so the stored "22:00" and
                // "06:00" prove the app saves the watch's answer rather than what it sent.
                watch.sendRaw(Utils.wrapPacket((byte) 28, (short) 4, new byte[]{1, 22, 6}));
                // the window is kept last
                FakeWatch.until(() -> "06:00".equals(SharedUtils.getString("key_dont_disrupt_end")));
                assertTrue(SharedUtils.getBoolean("key_night_close_light_screen"));
                assertEquals("22:00", SharedUtils.getString("key_dont_disrupt_start"));
                assertEquals("06:00", SharedUtils.getString("key_dont_disrupt_end"));
            } finally {
                night.pause().stop().destroy();
            }
        } finally {
            wrist.pause().stop().destroy();
        }
    }

    @Test
    public void unbindingFreesTheWatchOnTheServerAndTellsIt() throws Exception {
        String userId = connect("13900000152", "JKW2000000152", "00:11:22:33:01:52");
        // The watch is first bound on the server through the API, so the unbind has a server
        // record to remove.
        BindWatchBean bind = new BindWatchBean();
        bind.number = bind.name = "JKW2000000152";
        bind.model = "jkwear";
        assertTrue(HttpEngine.api().boundWatch(bind.form()).blockingFirst().isSuccess());

        ActivityController<WatchSetActivity> settings = Robolectric.buildActivity(WatchSetActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WatchSetActivity.class).putExtra("deviceId", "JKW2000000152")).setup();
        try {
            settings.get().findViewById(R.id.btn_watch_set_unbind).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();   // unbind the watch?
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();   // its data will be cleared
            // The unbind reaches the watch as a type 2 packet; parsed as an AuthPacket, it carries
            // the unbind message type and the id of the logged-in user.
            AuthPacket unbind = new AuthPacket(watch.next(2).data);
            assertEquals(AuthPacket.TYPE_UNBIND, unbind.msgType);
            assertEquals(userId, unbind.userId);
            // Every stored device record is scanned, so the watch must be gone from the server's
            // store.
            assertTrue(Backend.start().store().list("device").stream()
                    .noneMatch(d -> "JKW2000000152".equals(d.get("number").getAsString())));
            assertNull(LocalModel.getDeviceInfo("JKW2000000152"));
            // The settings screen finishes only once the unbind is complete, after which the
            // activity is torn down in finally.
            FakeWatch.until(() -> settings.get().isFinishing());
        } finally {
            settings.pause().stop().destroy();
        }
    }

    @Test
    public void nightModeSetFromTheSettingsIsKeptWhenTheWatchConfirms() throws Exception {
        connect("13900000153", "JKW2000000153", "00:11:22:33:01:53");
        // Built without the "from" extra, the screen follows the settings path rather than the
        // wizard one.
        ActivityController<DontDisruptActivity> night = Robolectric.buildActivity(DontDisruptActivity.class).setup();
        try {
            night.get().findViewById(R.id.cb_night_screen_on).performClick();
            night.get().findViewById(R.id.btn_ok).performClick();
            assertArrayEquals(new byte[]{1, 21, 7}, watch.next(28).data);
            // the screen waits for the watch's answer before it closes
            assertFalse(night.get().isFinishing());
            watch.sendRaw(Utils.wrapPacket((byte) 28, (short) 4, new byte[]{1, 21, 7}));
            // After the watch echoes the same window, the screen finishes, keeps the night flag
            // and shows the modify_success toast.
            FakeWatch.until(() -> night.get().isFinishing());
            assertTrue(SharedUtils.getBoolean("key_night_close_light_screen"));
            assertEquals(night.get().getString(R.string.modify_success), ShadowToast.getTextOfLatestToast());
        } finally {
            night.pause().stop().destroy();
        }
    }

    /**
     * Returns the user id from the login so a test can compare it with the one the watch receives
     * in the unbind packet.
     */
    private String connect(String phone, String number, String mac) throws Exception {
        String userId = AccountSession.logIn(phone);
        // The watch is stored in the field before it connects, so tearDown can close it even if
        // the connection fails.
        watch = new FakeWatch(number, mac);
        watch.connect(watch.info(56, "v1.0.0.3"));
        return userId;
    }
}
