/*
 * Covers the VIP center against the test backend: ordering an upgrade that is never paid,
 * activating the VIP card that comes with a bound watch, and a backend VIP account opening a VIP
 * tile after login. Each test seeds the backend store with JSON records before it opens any
 * screen. It drives the screens by clicks and reads Robolectric's started-activity shadows.
 * Finally it checks both the store and the phone's key_vip_type preference.
 * AccountSession.idleUntil waits for the screens to fill in from backend replies.
 */
package com.garvefen.hp.app.user;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.app.main.MainActivity;
import com.garvefen.hp.app.set.aboutus.FuncWebActivity;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.lanuchmodule.LanuchModule;
import com.garvefen.hp.model.LocalModel;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VipTest {

    /** From the VIP center a normal user orders an upgrade; the order is created on the backend but nobody pays
     * it, so the user stays a normal user, on the phone and on the backend. */
    @Test
    public void upgradeOrderStaysUnpaidAndVipStaysOff() throws Exception {
        // logIn returns the user id, which the store uses as the owner of the orders and devices
        // below.
        String userId = AccountSession.logIn("13811000005");
        BackendServer server = Backend.start();
        JsonObject year = new JsonObject();
        year.addProperty("id", "r12");
        year.addProperty("vipRenewNum", 12);
        year.addProperty("vipRenewAmount", "199.00");
        year.addProperty("vipRenewDesc", "一年会员");
        // The renew tier is stored with a null owner; it is the one tier the upgrade list is
        // expected to show.
        server.store().add("renew", null, year);

        VipCenterActivity center = Robolectric.buildActivity(VipCenterActivity.class).setup().get();
        TextView level = center.findViewById(R.id.tv_vip_level);
        // The level label stays empty until the user info arrives, so its first non-empty text
        // marks the load as done.
        AccountSession.idleUntil(() -> level.getText().length() > 0);
        assertEquals(center.getString(R.string.normal_user), ((TextView) center.findViewById(R.id.tv_vip_level)).getText().toString());
        center.findViewById(R.id.tv_upgrade_vip).performClick();
        // The center opens the upgrade screen for a result. Robolectric does not start it, so the
        // captured intent is used to build that activity by hand.
        Intent toUpgrade = shadowOf(center).getNextStartedActivityForResult().intent;
        assertEquals(VIPUpgradeActivity.class.getName(), toUpgrade.getComponent().getClassName());

        VIPUpgradeActivity upgrade = Robolectric.buildActivity(VIPUpgradeActivity.class, toUpgrade).setup().get();
        RecyclerView tiers = upgrade.findViewById(R.id.rv_vip_renew);
        AccountSession.idleUntil(() -> tiers.getAdapter().getItemCount() > 0);
        assertEquals(1, tiers.getAdapter().getItemCount());
        // The order count is taken before the tap, so the wait below can tell when a new order
        // appears, whatever earlier tests left in the store.
        int ordersBefore = server.store().list("order").size();
        upgrade.findViewById(R.id.tv_confirm).performClick();
        AccountSession.idleUntil(() -> server.store().list("order").size() > ordersBefore);
        // idle lets the app finish handling the order reply before its effects are checked.
        AccountSession.idle();

        List<JsonObject> orders = server.store().list("order");
        // The last order in the list is taken as the one just created.
        JsonObject order = orders.get(orders.size() - 1);
        assertEquals(userId, order.get("_owner").getAsString());
        assertEquals(199.0, order.get("amount").getAsDouble(), 0.001);
        assertEquals(0, order.get("payStatus").getAsInt());
        assertFalse(upgrade.isFinishing());
        assertEquals(0, SharedUtils.getInt("key_vip_type", 0));

        // A fresh center reloads the level from the backend, which shows the unpaid order did not
        // make the account a VIP there either.
        VipCenterActivity again = Robolectric.buildActivity(VipCenterActivity.class).setup().get();
        TextView levelAgain = again.findViewById(R.id.tv_vip_level);
        AccountSession.idleUntil(() -> levelAgain.getText().length() > 0);
        assertEquals(center.getString(R.string.normal_user), levelAgain.getText().toString());
        assertEquals(0, SharedUtils.getInt("key_vip_type", 0));
    }

    /** The VIP card that comes with a bound watch is activated from the VIP center after scanning that watch;
     * the user becomes a VIP, on the backend and on the phone. */
    @Test
    public void activatingTheWatchCardTurnsVipOn() throws Exception {
        String userId = AccountSession.logIn("13811000006");
        BackendServer server = Backend.start();
        // Local device rows left by earlier tests are removed, so the watch seeded here is the
        // only bound device.
        DataBaseHelper.getInstance().deleteAll(DeviceInfo.class);
        JsonObject watch = new JsonObject();
        watch.addProperty("id", "w1");
        watch.addProperty("userDeviceId", "w1");
        watch.addProperty("number", "JKW0000000001");
        watch.addProperty("name", "JKW0000000001");
        watch.addProperty("type", 0);
        watch.addProperty("activateVipStatus", 0);
        // The device is stored with this user as owner and starts at activateVipStatus 0; the
        // activation below is expected to turn it to 1.
        server.store().add("device", userId, watch);
        // 已绑定的设备由“我的”页从后台同步到本地
        LocalModel.syncAllBoundWatches();
        AccountSession.idleUntil(() -> LocalModel.getAllBoundDevices() != null && !LocalModel.getAllBoundDevices().isEmpty());

        ActivityController<VipCenterActivity> centerController = Robolectric.buildActivity(VipCenterActivity.class).setup();
        VipCenterActivity center = centerController.get();
        AccountSession.idleUntil(() -> ((TextView) center.findViewById(R.id.tv_vip_level)).getText().length() > 0);
        // The activation entry is shown while the card is unused and is hidden once the user is a
        // VIP, as the last assert checks.
        assertEquals(View.VISIBLE, center.findViewById(R.id.rl_activation_card).getVisibility());
        center.findViewById(R.id.rl_activation_card).performClick();
        Intent toActivation = shadowOf(center).getNextStartedActivityForResult().intent;

        ActivationCardActivity activation = Robolectric.buildActivity(ActivationCardActivity.class, toActivation).setup().get();
        // Granting camera permission lets the scan screen start directly instead of a permission
        // request.
        shadowOf(activation.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activation.findViewById(R.id.tv_activation_now).performClick();
        Intent toScan = shadowOf(activation).getNextStartedActivityForResult().intent;
        // The scan result carries JSON whose data field is the bound watch's number, so it matches
        // the synced device.
        shadowOf(activation).receiveResult(toScan, Activity.RESULT_OK,
                new Intent().putExtra("ext_watch_info", "{\"data\":\"JKW0000000001\"}"));
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.tv_confirm).performClick();
        // 激活成功后弹出开通成功框，关闭后带着已激活的手表返回
        AccountSession.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        AccountSession.idle();
        // This reads the flag from the object handed to the store, expecting the backend's update
        // of the card to show there.
        assertEquals(1, watch.get("activateVipStatus").getAsInt());
        assertEquals(1, server.store().user(userId).get("vipType").getAsInt());
        assertEquals(Activity.RESULT_OK, shadowOf(activation).getResultCode());

        // The activation result is fed back to the center by hand. The center is then expected to
        // store vipType 1 under key_vip_type.
        shadowOf(center).receiveResult(toActivation, Activity.RESULT_OK, shadowOf(activation).getResultIntent());
        AccountSession.idleUntil(() -> SharedUtils.getInt("key_vip_type", 0) == 1);
        assertEquals(center.getString(R.string.svip), ((TextView) center.findViewById(R.id.tv_vip_level)).getText().toString());
        assertEquals(1, SharedUtils.getInt("key_vip_type", 0));
        assertEquals(View.GONE, center.findViewById(R.id.rl_activation_card).getVisibility());
    }

    /** An account that is a VIP on the backend logs in on a new phone; its first tap on a VIP tile (the health
     * report) on the home opens it. */
    @Test
    public void vipAccountOpensAVipTileAfterLogin() throws Exception {
        String phone = "13811000007";
        AccountSession.pastGuide();
        // The account is created on the backend and made a VIP there by editing its stored record,
        // all before the phone logs in.
        Backend.account(phone, "pwd12345");
        JsonObject account = Backend.start().store().userByPhone(phone);
        account.addProperty("vipType", 1);
        // 30L keeps the product in long. 30 * 24 * 3600 * 1000 is 2,592,000,000, which is past
        // int's 2,147,483,647, so an int product would wrap to a negative value and give an end
        // time in the past.
        account.addProperty("vipEndTime", System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        // logInAgain makes the phone fetch the account, VIP fields included, as a new phone would.
        AccountSession.logInAgain(phone, "pwd12345");
        DataBaseHelper.getInstance().deleteAll(DeviceInfo.class);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView menu = main.findViewById(R.id.gv_menu);
        // Item 4 is checked to be the health report tile before it is clicked, so the click is
        // known to hit that tile.
        assertEquals(main.getString(R.string.function_title_health_report), ((LanuchModule.Module) menu.getAdapter().getItem(4)).name);
        menu.performItemClick(null, 4, 0);
        // The first activity started by the click is the tile's web page.
        assertEquals(FuncWebActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
