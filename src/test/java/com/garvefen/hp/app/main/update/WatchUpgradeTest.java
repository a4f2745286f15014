package com.garvefen.hp.app.main.update;

import android.app.Dialog;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.app.activity.BTUpdateActivity;
import com.garvefen.hp.app.activity.BTUpdateSucActivity;
import com.garvefen.hp.app.activity.WifiUpdateWtahcSoftActivity;
import com.garvefen.hp.app.main.MainActivity;
import com.garvefen.hp.app.set.watchset.WatchSetActivity;
import com.garvefen.hp.bt.FakeWatch;
import com.garvefen.hp.bt.Utils;
import com.garvefen.hp.bt.packet.BTSysMSG;
import com.garvefen.hp.bt.packet.NotifyWatchUpgradePacket;
import com.garvefen.hp.bt.packet.PacketType;
import com.garvefen.hp.bt.packet.WatchFileHead;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.bt.packet.wifi.CreateHttpSuccessPacket;
import com.garvefen.hp.bt.packet.wifi.WatchDownloadStatePacket;
import com.garvefen.hp.bt.packet.wifi.WatchOpenWifiSuccess;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The watch system (OTA) upgrade decision. The server's verifySystemUpgrade answer decides whether the user is
 * offered an upgrade; accepting tells the watch, and the watch's request moves on to the download. Also the
 * watch's apps (modules), upgraded through the phone over Bluetooth or over the watch's Wi-Fi hotspot.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchUpgradeTest {

    private FakeWatch watch;
    private ActivityController<WatchSetActivity> settings;
    private ActivityController<MainActivity> home;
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
        if (home != null) {
            home.pause().stop().destroy();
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

    /** The watch's apps: chosen "通过手机升级", the downloaded apps go to the watch over Bluetooth and the upgrade ends. */
    @Test
    public void appsDownloadedByThePhoneAreSentOverBluetooth() throws Exception {
        byte[][] apps = upgradeViaPhone("13900000143", "JKW2000000143");
        ActivityController<BTUpdateActivity> sending = Robolectric.buildActivity(BTUpdateActivity.class, opened(BTUpdateActivity.class)).setup();
        try {
            for (byte[] app : apps) {
                assertArrayEquals(app, receiveOverBluetooth());
            }
            FakeWatch.until(() -> sending.get().isFinishing());
            assertEquals(BTUpdateSucActivity.class.getName(), shadowOf(sending.get()).getNextStartedActivity().getComponent().getClassName());
            assertFalse(SharedUtils.getBoolean("watch_has_new_version"));
            assertEquals(WatchUpgradeManager.TASK_STATUS_NONE, WatchUpgradeManager.mAPPTaskStatus);
        } finally {
            sending.destroy();
        }
    }

    /**
     * The watch refuses the apps over Bluetooth; the app falls back to the watch's hotspot, which the phone joins,
     * and the watch fetches each app from the phone's local HTTP server (on loopback under the host); the upgrade ends.
     */
    @Test
    public void appsDownloadedByThePhoneAreSentOverWifi() throws Exception {
        byte[][] apps = upgradeViaPhone("13900000144", "JKW2000000144");
        ActivityController<BTUpdateActivity> bluetooth = Robolectric.buildActivity(BTUpdateActivity.class, opened(BTUpdateActivity.class)).setup();
        for (int offer = 0; offer < 4; offer++) {   // the watch refuses the first offer and the app's three retries
            WatchFileHead head = new WatchFileHead(watch.next(PacketType.FILE_HEAD_TYPE).data, 0);
            watch.send(new BTSysMSG(0, -4, 0, head.id, 0));
        }
        ActivityController<WifiUpdateWtahcSoftActivity> sending = Robolectric.buildActivity(WifiUpdateWtahcSoftActivity.class, opened(WifiUpdateWtahcSoftActivity.class)).setup();
        try {
            watch.next(PacketType.OPEN_WIFI);
            joinHotspot("JKW2000000144");
            watch.send(new WatchOpenWifiSuccess("JKW2000000144"));
            for (byte[] app : apps) {
                CreateHttpSuccessPacket served = new CreateHttpSuccessPacket(watch.nextLater(PacketType.CREATE_HTTP_SUCCESS).data);
                assertArrayEquals(app, fetch(served.url));
                watch.send(new WatchDownloadStatePacket(new byte[]{1}));
            }
            FakeWatch.until(() -> sending.get().isFinishing());
            assertFalse(SharedUtils.getBoolean("watch_has_new_version"));
            assertEquals(WatchUpgradeManager.TASK_STATUS_NONE, WatchUpgradeManager.mAPPTaskStatus);
        } finally {
            bluetooth.destroy();
            sending.destroy();
        }
    }

    /**
     * Home open, the watch connected, the backend offering new launcher and measuring apps; on the watch's settings
     * the user checks for updates and chooses "通过手机升级". Returns the apps in the order they are sent.
     */
    private byte[][] upgradeViaPhone(String phone, String number) throws Exception {
        byte[] launcher = offer("bbc3bb5157ff43d7bef2dc76470449a9", 70000);
        byte[] measure = offer("fecd8d1ff1ab4dc7ab22029a4566bcbd", 900);
        AccountSession.logIn(phone);
        home = Robolectric.buildActivity(MainActivity.class).setup();
        connect(number, 56, "v1.0.0.3");
        settings.get().findViewById(R.id.ll_watch_set_version).performClick();
        TextView[] viaPhone = new TextView[1];
        FakeWatch.until(() -> ShadowDialog.getLatestDialog() != null
                && (viaPhone[0] = ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok)) != null && "通过手机升级".contentEquals(viaPhone[0].getText()));
        viaPhone[0].performClick();
        return new byte[][]{launcher, measure};
    }


    /** The phone's Wi-Fi joined to the watch's hotspot; the phone's address there is loopback under the host. */
    private static void joinHotspot(String ssid) {
        WifiInfo joined = ShadowWifiInfo.newInstance();
        ShadowWifiInfo info = Shadow.extract(joined);
        info.setSSID(ssid);
        info.setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(joined);
    }

    /** The watch fetching a file from the phone's HTTP server. */
    private static byte[] fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The screen the home opened. */
    private Intent opened(Class<?> screen) {
        Intent[] next = new Intent[1];
        FakeWatch.until(() -> (next[0] = shadowOf(home.get()).getNextStartedActivity()) != null
                && next[0].getComponent() != null && screen.getName().equals(next[0].getComponent().getClassName()));
        return next[0];
    }

    /** The watch takes the file the app offers over Bluetooth: asks for each piece and acknowledges it. */
    private byte[] receiveOverBluetooth() throws IOException {
        WatchFileHead head = new WatchFileHead(watch.next(PacketType.FILE_HEAD_TYPE).data, 0);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        watch.send(new BTSysMSG(0, -4, 1, head.id, 0));
        for (int piece = 0; piece < head.piece; piece++) {
            byte[] data = watch.next(PacketType.FILE_DATA_TYPE).data;
            file.write(data, 3, data.length - 3);
            watch.send(new BTSysMSG(piece + 1, -3, 1, head.id, piece));
        }
        return file.toByteArray();
    }

    /** A new version of a watch app (its appId in UpgradePresenter) on the backend, the file served by the backend. */
    private static byte[] offer(String appId, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            md5.append(String.format("%02x", b));
        }
        JsonObject v = new JsonObject();
        v.addProperty("appId", appId);
        v.addProperty("code", 90);
        v.addProperty("version", "v9.0");
        v.addProperty("url", System.getProperty("hp.backend.url") + "download?fileId=" + Backend.start().store().addFile(null, appId + ".apk", bytes));
        v.addProperty("md5", md5.toString());
        v.addProperty("forceUpdate", 0);
        Backend.start().store().add("appVersion", null, v);
        return bytes;
    }

    /** Logs in, connects the bound watch and opens its settings, where the user checks for updates. */
    private void open(String phone, String number, int heartRateApkVersion, String systemVersion) throws Exception {
        AccountSession.logIn(phone);
        connect(number, heartRateApkVersion, systemVersion);
        task.stop();
        task.isOtaDialogShowing = false;
    }

    /** Connects the watch and opens its settings. */
    private void connect(String number, int heartRateApkVersion, String systemVersion) throws Exception {
        watch = new FakeWatch(number, "00:11:22:33:" + number.substring(9, 11) + ":" + number.substring(11));
        watch.connect(watch.info(heartRateApkVersion, systemVersion));
        settings = Robolectric.buildActivity(WatchSetActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WatchSetActivity.class).putExtra("deviceId", number)).setup();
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
