package com.garvefen.hp.app.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.garvefen.hp.Backend;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.ble.BLE_Utils_;
import com.garvefen.hp.bt.FakeWatch;
import com.garvefen.hp.model.LocalModel;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Binding a TXJ recorder found by its BLE advertisement, through the server's bind call. The BLE link itself is
 * the device's: the screen is told it is up the way BLEController tells it (its OnBleConnectListenner / OnBleInfoListener).
 */
@RunWith(RobolectricTestRunner.class)
public class LinkTXJTest {

    @Test
    public void aTxjFoundNearbyIsBoundToTheUser() throws Exception {
        String userId = AccountSession.logIn("13900000121");
        ActivityController<LinkTXJActivity> link = open("RXD0000000121", "00:11:22:33:01:21");
        try {
            JsonObject bound = serverDevice("RXD0000000121");
            assertEquals(userId, bound.get("_owner").getAsString());
            assertEquals(2, bound.get("type").getAsInt());
            assertEquals("txj", bound.get("model").getAsString());
            assertNotNull(LocalModel.getDeviceInfo("RXD0000000121"));

            // the BLE link for the bind comes up: the bind is done and the screen closes with OK
            link.get().onBleConnected();
            ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
            assertTrue(link.get().isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(link.get()).getResultCode());
        } finally {
            link.pause().stop().destroy();
        }
    }

    @Test
    public void aTxjBoundByAnotherUserIsTakenOverOnlyWhenItHoldsNoUser() throws Exception {
        JsonObject other = new JsonObject();
        other.addProperty("number", "RXD0000000122");
        other.addProperty("type", 2);
        Backend.start().store().add("device", "999999", other);
        AccountSession.logIn("13900000122");

        // the server refuses (bound elsewhere); the app asks the recorder, which still holds its user
        ActivityController<LinkTXJActivity> link = open("RXD0000000122", "00:11:22:33:01:22");
        try {
            link.get().onBleConnected();
            link.get().onSystemInfoBean(BLE_Utils_.getSystemInfo(systemInfo(true)));
            FakeWatch.idle(300);
            assertEquals("999999", serverDevice("RXD0000000122").get("_owner").getAsString());
            assertNull(LocalModel.getDeviceInfo("RXD0000000122"));
        } finally {
            link.pause().stop().destroy();
        }

        // a recorder formatted for a new user is taken over
        link = open("RXD0000000122", "00:11:22:33:01:22");
        try {
            link.get().onBleConnected();
            link.get().onSystemInfoBean(BLE_Utils_.getSystemInfo(systemInfo(false)));
            FakeWatch.until(() -> LocalModel.getDeviceInfo("RXD0000000122") != null);
            assertEquals("000122", serverDevice("RXD0000000122").get("_owner").getAsString());
        } finally {
            link.pause().stop().destroy();
        }
    }

    /** Opens the link screen for the number and lets the BLE scan find the recorder advertising it. */
    private static ActivityController<LinkTXJActivity> open(String number, String mac) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = FakeWatch.bluetoothOn();
        BluetoothDevice txj = adapter.getRemoteDevice(mac);
        shadowOf(txj).setName(number);
        shadowOf(txj).setType(BluetoothDevice.DEVICE_TYPE_LE);
        ActivityController<LinkTXJActivity> link = Robolectric.buildActivity(LinkTXJActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LinkTXJActivity.class).putExtra("deviceType", 3).putExtra("key_data", number))
                .setup();
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
            scan.onLeScan(txj, -60, new byte[0]);
        }
        FakeWatch.idle(2000);
        return link;
    }

    private static JsonObject serverDevice(String number) throws Exception {
        return Backend.start().store().list("device").stream()
                .filter(d -> number.equals(d.get("number").getAsString())).findFirst().orElse(null);
    }

    /** The recorder's system-info answer (0xA5 0x32: running its app), with or without a user stored. */
    private static byte[] systemInfo(boolean hasUser) {
        byte[] msg = new byte[20];
        msg[0] = (byte) 0xA5;
        msg[1] = 0x32;
        msg[17] = (byte) (hasUser ? 0x03 : 0x01);
        return msg;
    }
}
