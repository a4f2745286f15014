package com.garvefen.hp.app.user;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.entity.DeviceInfo;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J27: the rental terms of a leased device, as the lessor's records give them, with the rent so far worked out;
 * opened from "Mine", the screen shows the bound device's number and icon. */
@RunWith(RobolectricTestRunner.class)
public class RentInfoTest {

    @Test
    public void theRentSoFarAndTheDepositLeftFollowTheDaysLeased() throws Exception {
        String userId = AccountSession.logIn("13900000201");
        DataBaseHelper.getInstance().deleteAll(DeviceInfo.class);
        JsonObject recorder = new JsonObject();   // the leased recorder bound to this account
        recorder.addProperty("id", "d201");
        recorder.addProperty("userDeviceId", "d201");
        recorder.addProperty("number", "RXD0000000201");
        recorder.addProperty("type", 2);
        Backend.start().store().add("device", userId, recorder);
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -10);
        JsonObject lease = new JsonObject();   // the lessor's record (other people's work)
        lease.addProperty("deviceNum", "RXD0000000201");
        lease.addProperty("leaseStartTime", String.valueOf(start.getTimeInMillis()));
        lease.addProperty("charterUnitPrice", "2.5");
        lease.addProperty("deposit", "300");
        lease.addProperty("status", 1);
        Backend.start().store().add("lease", null, lease);

        // "Mine" finds the bound recorder and its lease; its rent row opens the rent screen
        MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
        View rentRow = mine.findViewById(R.id.rl_rent_info);
        AccountSession.idleUntil(() -> rentRow.getVisibility() == View.VISIBLE);
        rentRow.performClick();
        Intent intent = shadowOf(mine).getNextStartedActivity();
        ActivityController<RentInfoActivity> screen = Robolectric.buildActivity(RentInfoActivity.class, intent).setup();
        try {
            assertEquals("RXD0000000201", text(screen, R.id.tv_device_name));
            ImageView icon = screen.get().findViewById(R.id.iv_device_icon);
            assertEquals(R.drawable.binding_txj_bg, shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertEquals("10", text(screen, R.id.tv_rent_day));
            assertEquals("25.00", text(screen, R.id.tv_estimated_rent));
            assertEquals("25.00", text(screen, R.id.tv_used_rent));
            assertEquals("300.00", text(screen, R.id.tv_deposit));
            assertEquals("275.00", text(screen, R.id.tv_deposit_balance));
        } finally {
            screen.pause().stop().destroy();
        }
    }

    private static String text(ActivityController<RentInfoActivity> screen, int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }
}
