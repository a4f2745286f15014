package com.garvefen.hp.app.activity;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.app.main.BindDeviceActivity;
import com.garvefen.hp.app.watch.ConnectWatchActivity;
import com.garvefen.hp.bt.BTConfig;
import com.garvefen.hp.bt.BTStatus;
import com.garvefen.hp.bt.FakeWatch;
import com.garvefen.hp.bt.packet.AuthPacket;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.event.BTStateEvent;
import com.garvefen.hp.model.LocalModel;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Binding a watch scanned from its QR code, over the RFCOMM link and the server's bind call. */
@RunWith(RobolectricTestRunner.class)
public class LinkWatchTest {

    private FakeWatch watch;
    private ActivityController<LinkWatchActivity> screen;

    @After
    public void tearDown() throws Exception {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        if (watch != null) {
            watch.close();
        }
    }

    @Test
    public void aScannedWatchIsBoundOnTheServerAndThenSynced() throws Exception {
        String userId = AccountSession.logIn("13900000101");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        watch = new FakeWatch("JKW2000000101", "00:11:22:33:01:01").listen();
        String qr = "https://qr.example/w?{\"type\":\"1\",\"data\":\"JKW2000000101\",\"mac\":\"00:11:22:33:01:01\"}";
        screen = Robolectric.buildActivity(LinkWatchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LinkWatchActivity.class).putExtra("key_data", qr)).setup();

        // the app connects straight to the MAC of the code and asks the watch to bind for this user
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        AuthPacket ask = new AuthPacket(watch.next(2).data);
        assertEquals(AuthPacket.TYPE_BIND, ask.msgType);
        assertEquals(userId, ask.userId);

        // the watch agrees: the app binds it on the server, then tells the watch the bind is done
        watch.send(new AuthPacket(null, AuthPacket.TYPE_BIND, AuthPacket.STATE_SUCCESS));
        AuthPacket done = new AuthPacket(watch.next(2).data);
        assertEquals(AuthPacket.TYPE_DEFAULT, done.msgType);
        assertEquals(AuthPacket.STATE_SUCCESS, done.msgStatus);
        JsonObject bound = Backend.start().store().list("device").stream()
                .filter(d -> "JKW2000000101".equals(d.get("number").getAsString())).findFirst().orElse(null);
        assertNotNull(bound);
        assertEquals(userId, bound.get("_owner").getAsString());
        assertEquals(0, bound.get("type").getAsInt());
        assertEquals("00:11:22:33:01:01", bound.get("address").getAsString());
        assertNotNull(LocalModel.getDeviceInfo("JKW2000000101"));

        // the watch reports its info: the bind succeeds
        watch.send(watch.info(56, "v1.0.0.3"));
        Intent[] next = new Intent[1];
        FakeWatch.until(() -> (next[0] = shadowOf(screen.get()).getNextStartedActivity()) != null);
        assertEquals(BindSuccessActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("JKW2000000101", SharedUtils.getString("last_bind_device"));
    }

    /** A watch code scanned from the connect screen comes back through it: the screen waits under the scanner and
     * then reports the scan to the bind screen as done, which closes. */
    @Test
    public void aCodeScannedFromTheConnectScreenReachesTheBindScreen() throws Exception {
        AccountSession.logIn("13900000147");
        FakeWatch.bluetoothOn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        BindDeviceActivity bind = Robolectric.buildActivity(BindDeviceActivity.class).setup().get();
        bind.findViewById(R.id.device_jkwear).performClick();
        ConnectWatchActivity connect = AccountSession.openedForResult(bind, ConnectWatchActivity.class);
        connect.findViewById(R.id.btn_scan).performClick();
        WatchQRScannerActivity scanner = AccountSession.openedForResult(connect, WatchQRScannerActivity.class);
        assertFalse(connect.isFinishing());

        scanner.handleDecode(new Result("{\"type\":\"1\",\"data\":\"JKW2000000147\"}", null, null, BarcodeFormat.QR_CODE));
        AccountSession.returnResult(connect, scanner);
        AccountSession.returnResult(bind, connect);
        assertTrue(bind.isFinishing());
    }

    /** Without the camera permission, the connect screen's scan asks for it. */
    @Test
    public void theConnectScreenAsksForTheCameraToScan() throws Exception {
        AccountSession.logIn("13900000148");
        FakeWatch.bluetoothOn();
        ConnectWatchActivity connect = Robolectric.buildActivity(ConnectWatchActivity.class).setup().get();
        connect.findViewById(R.id.btn_scan).performClick();
        assertTrue(AccountSession.idleUntil(() -> shadowOf(connect).getLastRequestedPermission() != null));
        assertEquals(Manifest.permission.CAMERA, shadowOf(connect).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** The watch drops the link (out of range): the app no longer holds it as the connected watch. */
    @Test
    public void aWatchThatDropsTheLinkIsNoLongerConnected() throws Exception {
        AccountSession.logIn("13900000145");
        watch = new FakeWatch("JKW2000000145", "00:11:22:33:01:45");
        watch.connect(watch.info(56, "v1.0.0.3"));
        shadowOf(watch.device.createRfcommSocketToServiceRecord(BTConfig.BT_SERVER_UUID_JKWEARE)).getInputStreamFeeder().close();
        FakeWatch.until(() -> BTController.getInstance().getCurrentDevice() == null);
    }

    /** The scanned watch is not paired and the phone cannot pair it (createBond answers false): after the retries
     * the app reports the pairing as failed. */
    @Test
    public void aWatchThatCannotBePairedIsReportedAsABondFailure() throws Exception {
        AccountSession.logIn("13900000146");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        watch = new FakeWatch("JKW2000000146", "00:11:22:33:01:46");
        shadowOf(watch.device).setBondState(BluetoothDevice.BOND_NONE);
        shadowOf(watch.device).setCreatedBond(false);
        States states = new States();
        EventBus.getDefault().register(states);
        try {
            String qr = "https://qr.example/w?{\"type\":\"1\",\"data\":\"JKW2000000146\",\"mac\":\"00:11:22:33:01:46\"}";
            screen = Robolectric.buildActivity(LinkWatchActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), LinkWatchActivity.class).putExtra("key_data", qr)).setup();
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
            FakeWatch.until(() -> states.states.contains(BTStatus.BOND_FAILED));
        } finally {
            EventBus.getDefault().unregister(states);
        }
    }

    /** Collects the Bluetooth states the app posts. */
    public static class States {
        final List<Integer> states = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(BTStateEvent event) {
            states.add(event.state);
        }
    }
}
