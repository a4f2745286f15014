/*
 * Checks the two ways of adding a device. In one, a code is handed to a fresh home-page scanner
 * through handleDecode; in the other, a number is typed on the add-device screen's own keypad and
 * matched against a watch found by discovery. Both tests read the screen that gets started and its
 * extras: device type and key_data. Every screen built here is run to destroy in a finally block,
 * even when an assertion fails.
 */
package com.garvefen.hp.app.activity;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.bt.FakeWatch;
import com.garvefen.hp.entity.QRCode;
import com.garvefen.hp.utils.JsonUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding a device from its QR code (home scanner) or its typed number (add-device keypad). */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {

    @Test
    public void aScannedCodeOpensTheLinkScreenOfItsDeviceType() throws Exception {
        // A logged-in session comes first, because a watch code goes through the server's pairing
        // check.
        AccountSession.logIn("13900000111");
        FakeWatch.bluetoothOn();

        // A bare number is passed on unchanged and opens LinkTXJActivity with device type 3.
        Intent txj = scan("RXD0000000111");
        assertEquals(LinkTXJActivity.class.getName(), txj.getComponent().getClassName());
        assertEquals(3, txj.getIntExtra("deviceType", 0));
        assertEquals("RXD0000000111", txj.getStringExtra("key_data"));

        // A JSON code of type 5 opens LinkTXJ3Activity with device type 4, and key_data holds only
        // its data field.
        Intent txj3 = scan("https://qr.example/d?{\"type\":\"5\",\"data\":\"TX30000000111\"}");
        assertEquals(LinkTXJ3Activity.class.getName(), txj3.getComponent().getClassName());
        assertEquals(4, txj3.getIntExtra("deviceType", 0));
        assertEquals("TX30000000111", txj3.getStringExtra("key_data"));

        // a watch code goes through the server's pairing check first
        String watchCode = "https://qr.example/w?{\"type\":\"1\",\"data\":\"JKW2000000111\",\"mac\":\"00:11:22:33:01:11\"}";
        Intent watch = scan(watchCode);
        assertEquals(LinkWatchActivity.class.getName(), watch.getComponent().getClassName());
        // The watch screen receives the whole scanned text, not only its data field.
        assertEquals(watchCode, watch.getStringExtra("key_data"));

        // neither a doctor's nor a device's code: the scanner says so and keeps scanning
        Dialog before = ShadowDialog.getLatestDialog();
        assertNull(scan("hello"));
        // A different latest dialog shows that the scanner answered the unknown text with a
        // message.
        assertNotSame(before, ShadowDialog.getLatestDialog());
        // A type 5 code carrying the number that opened LinkTXJActivity above opens nothing
        // either.
        assertNull(scan("https://qr.example/d?{\"type\":\"5\",\"data\":\"RXD0000000111\"}"));
    }

    @Test
    public void aTypedNumberIsLookedUpAmongTheDevicesNearby() throws Exception {
        FakeWatch nearby = new FakeWatch("JKW2000000112", "00:11:22:33:01:12");
        ActivityController<AddDeviceActivity> controller = Robolectric.buildActivity(AddDeviceActivity.class).setup();
        AddDeviceActivity screen = controller.get();
        try {
            // classic discovery finds the watch
            Intent found = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, nearby.device);
            // Sending ACTION_FOUND with the fake watch's device plays classic discovery, so the
            // screen knows the watch before any number is typed.
            RuntimeEnvironment.getApplication().sendBroadcast(found);
            FakeWatch.idle(100);

            // a number of no known device type is refused at once
            type(screen, "123");
            screen.findViewById(R.id.device_sure).performClick();
            // Digits of no device type bring up a dialog and start nothing; dismissing it keeps
            // the next check from seeing it.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertNull(shadowOf(screen).getNextStartedActivity());
            ShadowDialog.getLatestDialog().dismiss();

            // the number of the watch nearby opens its link screen, whether or not the keypad's cursor is blinking
            type(screen, "\b\b\bJKW2000000112");
            // A second of main-looper time moves the keypad's cursor on, and the shown text must
            // still be the number followed by the cursor character.
            ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
            assertEquals("JKW2000000112\u258f", ((TextView) screen.findViewById(R.id.device_number)).getText().toString());
            screen.findViewById(R.id.device_sure).performClick();
            // A one-element array holds the intent, because the lambda may only capture an
            // effectively final variable.
            Intent[] next = new Intent[1];
            FakeWatch.until(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
            assertEquals(LinkWatchActivity.class.getName(), next[0].getComponent().getClassName());
            // The watch screen gets a QRCode built from the typed number: type 4, the number as
            // data and the MAC of the device found nearby.
            QRCode code = JsonUtils.fromJson(next[0].getStringExtra("key_data"), QRCode.class);
            assertEquals("4", code.type);
            assertEquals("JKW2000000112", code.data);
            assertEquals("00:11:22:33:01:12", code.mac);
        } finally {
            controller.pause().stop().destroy();
        }
    }

    /** Types on the screen's keypad ("\b" is its delete key), opening it first. */
    private static void type(AddDeviceActivity screen, String keys) {
        // Tapping the number field opens the keypad, so the tap is made only while the keypad is
        // hidden.
        if (screen.findViewById(R.id.keyboard_input_device).getVisibility() != View.VISIBLE) {
            screen.findViewById(R.id.device_number).performClick();
        }
        for (char c : keys.toCharArray()) {
            String label = c == '\b' ? screen.getString(R.string.delete) : String.valueOf(c);
            View key = key((ViewGroup) screen.findViewById(R.id.keyboard_input_device), label);
            assertNotNull("no key " + label, key);
            key.performClick();
        }
    }

    /**
     * Searches depth first for a TextView whose text is exactly the label; ViewGroups are
     * searched, not matched. The first hit in child order wins, and null means no such key.
     */
    private static View key(ViewGroup keypad, String label) {
        for (int i = 0; i < keypad.getChildCount(); i++) {
            View v = keypad.getChildAt(i);
            View k = v instanceof ViewGroup ? key((ViewGroup) v, label)
                    : v instanceof TextView && label.contentEquals(((TextView) v).getText()) ? v : null;
            if (k != null) {
                return k;
            }
        }
        return null;
    }

    /** Hands the code to a fresh home-page scanner and answers the screen it opens (null: none). */
    private static Intent scan(String text) {
        // A new scanner for each code keeps dialogs and state from one scan out of the next.
        ActivityController<MainPageQRScannerActivity> controller = Robolectric.buildActivity(MainPageQRScannerActivity.class).setup();
        Activity screen = controller.get();
        try {
            controller.get().handleDecode(new Result(text, null, null, BarcodeFormat.QR_CODE));
            // Polls for at most three seconds of wall-clock time, idling through FakeWatch between
            // looks.
            long end = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < end) {
                Intent next = shadowOf(screen).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {   // not the system's camera permission request
                    return next;
                }
                FakeWatch.idle(50);
            }
            return null;
        } finally {
            controller.pause().stop().destroy();
        }
    }
}
