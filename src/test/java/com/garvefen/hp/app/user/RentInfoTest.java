/*
 * Checks the rent figures for a leased recorder and the rent row in MineActivity. leasedRecorder
 * seeds the backend with a recorder (type 2) owned by a new account, plus an unowned lease record
 * matched by device number. The lease started ten days ago at 2.5 per day with a deposit of 300.
 * The first test follows the rent row into RentInfoActivity and checks the device name, icon and
 * sums. The second unbinds the recorder through TXJSetActivity and expects the row to disappear
 * and stop opening anything.
 */
package com.garvefen.hp.app.user;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.app.set.watchset.TXJSetActivity;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.entity.DeviceInfo;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The rental terms of a leased device, as the lessor's records give them, with the rent so far worked out;
 * opened from "Mine", the screen shows the bound device's number and icon. */
@RunWith(RobolectricTestRunner.class)
public class RentInfoTest {

    @Test
    public void theRentSoFarAndTheDepositLeftFollowTheDaysLeased() throws Exception {
        leasedRecorder("201");

        // "Mine" finds the bound recorder and its lease; its rent row opens the rent screen
        MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
        View rentRow = mine.findViewById(R.id.rl_rent_info);
        TextView rentDay = mine.findViewById(R.id.tv_rent_day);   // the row shows before the lease arrives
        // The row is already visible before the lease loads, so the test waits on the day count
        // text instead; this wait's result is not asserted, so a timeout surfaces in the
        // assertions below.
        AccountSession.idleUntil(() -> rentDay.getText().length() > 0);
        rentRow.performClick();
        // Replaying the very intent MineActivity started gives RentInfoActivity the same extras a
        // real tap would.
        Intent intent = shadowOf(mine).getNextStartedActivity();
        ActivityController<RentInfoActivity> screen = Robolectric.buildActivity(RentInfoActivity.class, intent).setup();
        try {
            assertEquals("RXD0000000201", text(screen, R.id.tv_device_name));
            ImageView icon = screen.get().findViewById(R.id.iv_device_icon);
            assertEquals(R.drawable.binding_txj_bg, shadowOf(icon.getDrawable()).getCreatedFromResId());
            // Ten days at 2.5 gives 25.00 used; the estimate equals it here, and the deposit
            // balance is 300 − 25 = 275.00.
            assertEquals("10", text(screen, R.id.tv_rent_day));
            assertEquals("25.00", text(screen, R.id.tv_estimated_rent));
            assertEquals("25.00", text(screen, R.id.tv_used_rent));
            assertEquals("300.00", text(screen, R.id.tv_deposit));
            assertEquals("275.00", text(screen, R.id.tv_deposit_balance));
        } finally {
            // Runs in finally so the screen is torn down even when an assertion fails.
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void theRentRowGoesWhenTheRecorderIsUnbound() throws Exception {
        leasedRecorder("202");
        MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
        View rentRow = mine.findViewById(R.id.rl_rent_info);
        // Waits for the lease to load first, so the later GONE state shows the unbind hid the row
        // rather than the lease never arriving.
        AccountSession.idleUntil(() -> rentRow.getVisibility() == View.VISIBLE);

        ActivityController<TXJSetActivity> settings = Robolectric.buildActivity(TXJSetActivity.class,
                new Intent(mine, TXJSetActivity.class).putExtra("deviceId", "RXD0000000202")).setup();
        try {
            settings.get().findViewById(R.id.btn_watch_set_unbind).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();   // unbind the recorder?
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();   // its data will be cleared
            // Unbinding completes asynchronously; the recorded last unbound device number marks
            // its end.
            AccountSession.idleUntil(() -> "RXD0000000202".equals(SharedUtils.getString("last_unbind_device")));
        } finally {
            settings.pause().stop().destroy();
        }
        AccountSession.idleUntil(() -> rentRow.getVisibility() != View.VISIBLE);
        // Requires GONE specifically, not merely INVISIBLE.
        assertEquals(View.GONE, rentRow.getVisibility());
        // performClick runs the listener even on a gone view, so this checks that the click
        // handler itself starts nothing once the lease is gone.
        rentRow.performClick();
        assertNull(shadowOf(mine).getNextStartedActivity());
    }

    /** A leased recorder RXD0000000<n> bound to a new account, and its lease started ten days ago. */
    private static void leasedRecorder(String n) throws Exception {
        // For n "201" the account phone is "13900000201" and the recorder number is
        // "RXD0000000201".
        String userId = AccountSession.logIn("13900000" + n);
        // Starts with no locally stored devices, so the screens find the recorder only through the
        // backend record added below.
        DataBaseHelper.getInstance().deleteAll(DeviceInfo.class);
        JsonObject recorder = new JsonObject();   // the leased recorder bound to this account
        recorder.addProperty("id", "d" + n);
        recorder.addProperty("userDeviceId", "d" + n);
        recorder.addProperty("number", "RXD0000000" + n);
        recorder.addProperty("type", 2);
        Backend.start().store().add("device", userId, recorder);
        Calendar start = Calendar.getInstance();
        // Ten days back from now is what makes the screen show a rent day count of 10.
        start.add(Calendar.DAY_OF_MONTH, -10);
        JsonObject lease = new JsonObject();   // the lessor's record (other people's work)
        lease.addProperty("deviceNum", "RXD0000000" + n);
        lease.addProperty("leaseStartTime", String.valueOf(start.getTimeInMillis()));
        lease.addProperty("charterUnitPrice", "2.5");
        lease.addProperty("deposit", "300");
        lease.addProperty("status", 1);
        // Stored with no owner; it links to the recorder only through deviceNum.
        Backend.start().store().add("lease", null, lease);
    }

    private static String text(ActivityController<RentInfoActivity> screen, int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }
}
