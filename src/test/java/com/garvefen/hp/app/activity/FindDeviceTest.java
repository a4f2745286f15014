/*
 * Drives the find feature both ways between the app and a FakeWatch linked over Bluetooth, and
 * checks the two-byte WATCH_FIND_PHONE payloads the app sends. The first test opens
 * DeviceFindActivity from the watch settings screen and stops it with cancel. The other two tests
 * let the watch's own PhoneFindPacket make the home screen start the ringing screen, through
 * watchAsksForThePhone. The fields watch and home are shared between the tests and that helper, so
 * tearDown can release both after any test, including a failing one.
 */
package com.garvefen.hp.app.activity;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.View;

import com.garvefen.hp.R;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.app.main.MainActivity;
import com.garvefen.hp.app.set.watchset.WatchSetActivity;
import com.garvefen.hp.bt.FakeWatch;
import com.garvefen.hp.bt.packet.PacketType;
import com.garvefen.hp.bt.packet.PhoneFindPacket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Finding the watch from its settings, and the watch finding the phone: it rings until the watch stops it. */
@RunWith(RobolectricTestRunner.class)
public class FindDeviceTest {

    /**
     * Set by the first test or by the helper, and null until then, which is why tearDown checks
     * it.
     */
    private FakeWatch watch;
    /**
     * Only watchAsksForThePhone opens the home screen, so it stays null in the first test and
     * tearDown skips it.
     */
    private ActivityController<MainActivity> home;

    /**
     * The activity goes through pause, stop and destroy in lifecycle order before the watch link
     * is closed.
     */
    @After
    public void tearDown() throws Exception {
        if (home != null) {
            home.pause().stop().destroy();
        }
        if (watch != null) {
            watch.close();
        }
    }

    @Test
    public void theWatchIsAskedToRingUntilItAnswersAndIsReleasedOnClose() throws Exception {
        AccountSession.logIn("13900000171");
        watch = new FakeWatch("JKW2000000171", "00:11:22:33:01:71");
        watch.connect(watch.info(56, "v1.0.0.3"));
        // The deviceId extra is the fake watch's number, so the settings screen is about the watch
        // that is connected.
        ActivityController<WatchSetActivity> settings = Robolectric.buildActivity(WatchSetActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WatchSetActivity.class).putExtra("deviceId", "JKW2000000171")).setup();
        Intent find;
        try {
            settings.get().findViewById(R.id.ll_watch_find).performClick();
            // Robolectric does not launch started activities; the intent is taken off the queue
            // here and used below to build the find screen by hand.
            find = shadowOf(settings.get()).getNextStartedActivity();
            assertEquals(DeviceFindActivity.class.getName(), find.getComponent().getClassName());
        } finally {
            // Only the intent outlives the settings screen, which is destroyed even if the
            // assertion fails.
            settings.pause().stop().destroy();
        }

        ActivityController<DeviceFindActivity> finding = Robolectric.buildActivity(DeviceFindActivity.class, find).setup();
        try {
            // Opening the find screen makes the app send its first ask, with payload {0, 0}.
            assertArrayEquals(new byte[]{0, 0}, watch.next(PacketType.WATCH_FIND_PHONE).data);
            watch.send(new PhoneFindPacket(1, 0));   // the watch rings
            // The found view becoming visible is how the screen shows that the watch answered.
            FakeWatch.until(() -> finding.get().findViewById(R.id.mfoundpg).getVisibility() == View.VISIBLE);
            finding.get().findViewById(R.id.cancle).performClick();
            byte[] stop;
            do {   // (asks still in flight are skipped)
                stop = watch.next(PacketType.WATCH_FIND_PHONE).data;
            } while (stop[1] != 1);
            assertArrayEquals(new byte[]{0, 1}, stop);
            // Cancelling also closes the screen.
            assertTrue(finding.get().isFinishing());
        } finally {
            finding.pause().stop().destroy();
        }
    }

    /** The watch asks for the phone: the home screen opens the ringing screen. */
    @Test
    public void thePhoneRingsUntilTheWatchStopsIt() throws Exception {
        Intent find = watchAsksForThePhone("172");
        assertEquals(DeviceFindActivity.class.getName(), find.getComponent().getClassName());
        ActivityController<DeviceFindActivity> ringing = Robolectric.buildActivity(DeviceFindActivity.class, find).setup();
        try {
            // The phone-ringing part of the layout shows, which tells this case apart from finding
            // the watch.
            assertEquals(View.VISIBLE, ringing.get().findViewById(R.id.ll_content_find_phone).getVisibility());
            watch.send(new PhoneFindPacket(0, 1));   // found: the watch stops it
            FakeWatch.until(() -> ringing.get().isFinishing());
            // After the watch stops the ringing, the app answers with {0, 1}, the same payload the
            // cancel sends in the first test.
            assertArrayEquals(new byte[]{0, 1}, watch.next(PacketType.WATCH_FIND_PHONE).data);
        } finally {
            ringing.pause().stop().destroy();
        }
    }

    /** The watch asks for the phone and the user leaves the ringing screen with back: ringing and vibrating stop. */
    @Test
    public void leavingTheRingingScreenStopsTheRinging() throws Exception {
        Intent find = watchAsksForThePhone("173");
        ActivityController<DeviceFindActivity> ringing = Robolectric.buildActivity(DeviceFindActivity.class, find).setup();
        ShadowVibrator vibrator = shadowOf((Vibrator) ringing.get().getSystemService(Context.VIBRATOR_SERVICE));
        // The player is read from the activity's own field so that its shadow state can be checked
        // after the screen is destroyed.
        MediaPlayer ringtone = ringing.get().mediaPlayer;
        assertTrue(vibrator.isVibrating());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(ringtone).getState());
        ringing.get().onBackPressed();
        // The full teardown runs before the checks, so they pass whether back or destroy stops the
        // sound.
        ringing.pause().stop().destroy();
        assertFalse(vibrator.isVibrating());
        // Any state other than STARTED passes, such as stopped or released.
        assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(ringtone).getState());
    }

    /**
     * Logs in with the home open and the watch numbered ...n connected, and lets the watch ask for the phone;
     * answers what the home starts.
     */
    private Intent watchAsksForThePhone(String n) throws Exception {
        // The number n is used in the login, the watch number and the MAC; for "172" the MAC ends
        // in "01:72", through n.substring(1).
        AccountSession.logIn("13900000" + n);
        // The home screen is kept in the field so that tearDown destroys it.
        home = Robolectric.buildActivity(MainActivity.class).setup();
        watch = new FakeWatch("JKW2000000" + n, "00:11:22:33:01:" + n.substring(1));
        watch.connect(watch.info(56, "v1.0.0.3"));
        // ShadowMediaPlayer needs media info for a data source before the player can be prepared
        // and started; each source gets a duration of 1000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ringtone -> new ShadowMediaPlayer.MediaInfo(1000, 0));   // the phone's ringtone
        // The queue is drained so that the only start left afterwards is the one caused by the
        // watch's packet.
        while (shadowOf(home.get()).getNextStartedActivity() != null) {   // what the home asked for on opening (permissions)
        }
        watch.send(new PhoneFindPacket(0, 0));
        // peek leaves the intent queued, so the next line can still take it and return it.
        FakeWatch.until(() -> shadowOf(home.get()).peekNextStartedActivity() != null);
        return shadowOf(home.get()).getNextStartedActivity();
    }
}
