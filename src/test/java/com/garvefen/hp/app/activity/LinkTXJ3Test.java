/*
 * Binds a TXJ3 recorder through LinkTXJ3Activity against the in-process Backend store. In the
 * first case the number already belongs to another owner, so the bind is refused; in the second a
 * free number is bound on the server and in LocalModel. The open helper grants location, turns
 * Bluetooth on, and feeds a named LE device to the screen's scan callbacks. The BLE link coming up
 * and the recorder's answer are both delivered by calling the activity's callbacks directly, and
 * serverDevice reads the stored record back by its number.
 */
package com.garvefen.hp.app.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.garvefen.hp.Backend;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.txj3.ble.bean.Txj3InfoBean;
import com.garvefen.hp.bt.FakeWatch;
import com.garvefen.hp.model.LocalModel;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Binding a TXJ3 recorder found by its BLE advertisement. Its server bind follows the BLE link coming up, and
 * the recorder's bind answer (a Txj3InfoBean of type 50, as the BLE layer hands it over) completes it.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkTXJ3Test {

    /**
     * The two halves share one login and one Backend, so the refused number and the free number
     * differ in their last digits.
     */
    @Test
    public void aTxj3IsBoundOnceTheLinkIsUpUnlessAnotherUserHasIt() throws Exception {
        JsonObject other = new JsonObject();
        other.addProperty("number", "TX30000000132");
        other.addProperty("type", 3);
        // The record is stored under owner "999999" before login, so the bind for "…132" finds a
        // device already owned.
        Backend.start().store().add("device", "999999", other);
        // The returned id is kept to compare with the "_owner" of the record the bind writes.
        String userId = AccountSession.logIn("13900000131");

        ActivityController<LinkTXJ3Activity> link = open("TX30000000132", "00:11:22:33:01:32");
        try {
            // Binding on the server starts only once the link is reported up, so nothing is bound
            // before this call.
            link.get().onBleConnected();
            // refused: the user is told, and nothing is bound
            FakeWatch.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            // The owner is still "999999", so the refusal changed nothing on the server.
            assertEquals("999999", serverDevice("TX30000000132").get("_owner").getAsString());
            // A refused bind also leaves no local device record.
            assertNull(LocalModel.getDeviceInfo("TX30000000132"));
        } finally {
            // The first screen is destroyed before the second opens, so only one link screen is
            // scanning at a time.
            link.pause().stop().destroy();
        }

        ActivityController<LinkTXJ3Activity> link2 = open("TX30000000131", "00:11:22:33:01:31");
        try {
            link2.get().onBleConnected();
            // The local record appearing is the sign that the server bind has finished.
            FakeWatch.until(() -> LocalModel.getDeviceInfo("TX30000000131") != null);
            JsonObject bound = serverDevice("TX30000000131");
            assertEquals(userId, bound.get("_owner").getAsString());
            // The stored record has type 3 and model "jka", as the bind call wrote them.
            assertEquals(3, bound.get("type").getAsInt());
            assertEquals("jka", bound.get("model").getAsString());

            Txj3InfoBean answer = new Txj3InfoBean();
            answer.setType((byte) 50);
            answer.setData(0);
            link2.get().onTxj3InfoBean(answer);
            // The main looper clock moves on 2.1 seconds, so that work the screen posts after the
            // answer runs before the result is read.
            ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
            assertEquals(Activity.RESULT_OK, shadowOf(link2.get()).getResultCode());
        } finally {
            link2.pause().stop().destroy();
        }
    }

    /** Opens the link screen for the number and lets the BLE scan find the recorder advertising it. */
    private static ActivityController<LinkTXJ3Activity> open(String number, String mac) {
        // Android grants LE scan results only with location permission, so both are granted before
        // the screen starts scanning.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = FakeWatch.bluetoothOn();
        BluetoothDevice txj3 = adapter.getRemoteDevice(mac);
        // The device's name is the number also given as key_data, and its type is LE, so the
        // screen can match it to the number it was opened for.
        shadowOf(txj3).setName(number);
        shadowOf(txj3).setType(BluetoothDevice.DEVICE_TYPE_LE);
        ActivityController<LinkTXJ3Activity> link = Robolectric.buildActivity(LinkTXJ3Activity.class,
                new Intent(RuntimeEnvironment.getApplication(), LinkTXJ3Activity.class).putExtra("deviceType", 4).putExtra("key_data", number))
                .setup();
        // Each callback the screen registered gets the device at RSSI -60 with an empty scan
        // record, so only its name and address describe it.
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
            scan.onLeScan(txj3, -60, new byte[0]);
        }
        // The wait lets the screen act on the scan result before the caller goes on.
        FakeWatch.idle(2000);
        return link;
    }

    private static JsonObject serverDevice(String number) throws Exception {
        // Returns the first record whose "number" matches, or null if there is none.
        return Backend.start().store().list("device").stream()
                .filter(d -> number.equals(d.get("number").getAsString())).findFirst().orElse(null);
    }
}
