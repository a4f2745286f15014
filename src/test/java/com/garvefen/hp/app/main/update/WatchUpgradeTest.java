package com.garvefen.hp.app.main.update;

import android.app.Dialog;
import android.content.Intent;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.app.set.watchset.WatchSetActivity;
import com.garvefen.hp.bt.FakeWatch;
import com.garvefen.hp.bt.Utils;
import com.garvefen.hp.bt.packet.NotifyWatchUpgradePacket;
import com.garvefen.hp.bt.packet.PacketType;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.widget.OTAUpdateDialog;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * J23: the watch system (OTA) upgrade decision. The server's verifySystemUpgrade answer decides whether the user is
 * offered an upgrade; accepting tells the watch, and the watch's request moves on to the download.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchUpgradeTest {

    private FakeWatch watch;
    private ActivityController<WatchSetActivity> settings;
    private final WatchUpgradeManager.SystemUpdateTaskManager task = WatchUpgradeManager.getInstance().getSystemUpdateTaskManager();

    @Before
    public void setUp() throws Exception {
        Backend.start().store().list("firmware").clear();
    }

    @After
    public void tearDown() throws Exception {
        task.stop();
        task.isOtaDialogShowing = false;
        if (settings != null) {
            settings.pause().stop().destroy();
        }
        if (watch != null) {
            watch.close();
        }
    }

    @Test
    public void aNewerSystemIsOfferedAndTheWatchToldToUpgrade() throws Exception {
        firmware("v1.0.0.2");
        firmware("v1.0.0.12");
        firmware("v1.0.0.4");
        open("13900000141", "JKW2000000141", 56, "v1.0.0.3");

        check();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer instanceof OTAUpdateDialog && offer.isShowing());
        assertTrue(SharedUtils.getBoolean("watch_has_new_version"));
        offer.findViewById(R.id.tv_first).performClick();

        // the watch is told the newest version (1.0.0.12 as 1000012), and its request starts the download
        NotifyWatchUpgradePacket notice = new NotifyWatchUpgradePacket(watch.next(PacketType.NOTIFY_WATCH_UPGRADE).data);
        assertEquals(1000012, notice.version);
        assertEquals(1, notice.otaUpdate);
        assertTrue(SharedUtils.getString("watch_ota_user_choose").startsWith("v1.0.0.12,"));
        watch.sendRaw(Utils.wrapPacket(PacketType.WATCH_ASK_PHONE_UPGRADE, (short) 9, new byte[]{0, 1}));
        FakeWatch.until(() -> task.getCurrentStep() instanceof DownloadUpdateFileState);
    }

    @Test
    public void aWatchOnTheNewestSystemOrTooOldForOtaIsNotOffered() throws Exception {
        firmware("v1.0.0.2");
        firmware("v1.0.0.3");
        open("13900000142", "JKW2000000142", 56, "v1.0.0.3");
        SharedUtils.putBoolean("watch_has_new_version", true);

        check();
        FakeWatch.until(() -> task.getCurrentStep() == null);
        assertFalse(SharedUtils.getBoolean("watch_has_new_version"));
        assertFalse(ShadowDialog.getLatestDialog() instanceof OTAUpdateDialog);
        assertFalse(watch.sends(PacketType.NOTIFY_WATCH_UPGRADE, 300));

        // a watch whose measuring app is below 54 cannot take OTA: the server is not even asked
        WatchInfoPacket old = watch.info(53, "v1.0.0.1");
        SharedUtils.putString("ota_uploading_device", null);
        task.start(old, settings.get());
        assertNull(task.getCurrentStep());
        assertNull(SharedUtils.getString("ota_uploading_device"));
    }

    /** Logs in, connects the bound watch and opens its settings, where the user checks for updates. */
    private void open(String phone, String number, int heartRateApkVersion, String systemVersion) throws Exception {
        AccountSession.logIn(phone);
        watch = new FakeWatch(number, "00:11:22:33:" + number.substring(9, 11) + ":" + number.substring(11));
        watch.connect(watch.info(heartRateApkVersion, systemVersion));
        settings = Robolectric.buildActivity(WatchSetActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WatchSetActivity.class).putExtra("deviceId", number)).setup();
        task.stop();
        task.isOtaDialogShowing = false;
    }

    /** The system part of the settings screen's update check. */
    private void check() {
        task.start(BTController.getInstance().getCurrentDevice(), settings.get());
        FakeWatch.idle(1500);
    }

    private static void firmware(String version) throws Exception {
        JsonObject f = new JsonObject();
        f.addProperty("version", version);
        f.addProperty("url", System.getProperty("hp.backend.url") + "files/ota-" + version);
        f.addProperty("md5", "0");
        f.addProperty("size", 1024);
        f.addProperty("forceUpdate", 0);
        f.addProperty("remark", "系统 " + version);
        Backend.start().store().add("firmware", null, f);
    }
}
