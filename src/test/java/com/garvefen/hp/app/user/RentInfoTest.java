package com.garvefen.hp.app.user;

import android.content.Intent;
import android.widget.TextView;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.RentInfo;
import com.garvefen.hp.model.UserModel;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;

/** J27: the rental terms of a leased device, as the lessor's records give them, with the rent so far worked out. */
@RunWith(RobolectricTestRunner.class)
public class RentInfoTest {

    @Test
    public void theRentSoFarAndTheDepositLeftFollowTheDaysLeased() throws Exception {
        AccountSession.logIn("13900000201");
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -10);
        JsonObject lease = new JsonObject();   // the lessor's record (other people's work)
        lease.addProperty("deviceNum", "RXD0000000201");
        lease.addProperty("leaseStartTime", String.valueOf(start.getTimeInMillis()));
        lease.addProperty("charterUnitPrice", "2.5");
        lease.addProperty("deposit", "300");
        lease.addProperty("status", 1);
        Backend.start().store().add("lease", null, lease);

        // as the Mine page asks for it and hands it over
        Result<RentInfo> rent = UserModel.queryRentInfo("RXD0000000201").blockingFirst();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RentInfoActivity.class)
                .putExtra("rentInfo", rent.result).putExtra("deviceNumber", "RXD0000000201");
        ActivityController<RentInfoActivity> screen = Robolectric.buildActivity(RentInfoActivity.class, intent).setup();
        try {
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
