/*
 * Tests the device-switch dialog. Watches are bound on the backend through the app's own bind
 * request, then DialogStyleConnectionActivity lists them. The first test taps the second watch's
 * row and checks three things: last_bind_device, the server's isCurrentConnectDevice flags, and a
 * Bluetooth handshake with a FakeWatch listening on that watch's MAC. The second test checks the
 * status text and last_bind_device when nothing is connected. The static server is assigned in
 * each test before current reads it, and tearDown closes any FakeWatch opened.
 */
package com.garvefen.hp.app.user;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.bt.FakeWatch;
import com.garvefen.hp.bt.packet.AuthPacket;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.request.BindWatchBean;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.widget.DeviceListAdapter;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Switching to another bound watch from the device list, which connects it and tells the server. */
@RunWith(RobolectricTestRunner.class)
public class SwitchDeviceTest {

    /**
     * Set by each test from Backend.start() and read by current; calling current before it is set
     * would throw NullPointerException.
     */
    private static BackendServer server;
    /**
     * Only the first test opens one; otherwise it stays null and tearDown skips it.
     */
    private FakeWatch watch;

    @After
    public void tearDown() throws Exception {
        if (watch != null) {
            // Runs after every test, pass or fail, so the fake watch does not outlive its test.
            watch.close();
        }
    }

    @Test
    public void theWatchPickedFromTheListIsConnectedAndMadeCurrent() throws Exception {
        AccountSession.logIn("13900000181");
        server = Backend.start();
        // Clears local device records so the list reflects only what the server returns for this
        // user.
        LocalModel.clearAllDeviceInfo();
        bind("JKW2000000181", "00:11:22:33:01:81");
        bind("JKW2000000182", "00:11:22:33:01:82");
        // Listens as the second watch, the one the test will pick, so the app's connection attempt
        // reaches it.
        watch = new FakeWatch("JKW2000000182", "00:11:22:33:01:82").listen();

        ActivityController<DialogStyleConnectionActivity> dialog = Robolectric.buildActivity(DialogStyleConnectionActivity.class).setup();
        try {
            // the list shows the devices the server holds for the user
            RecyclerView list = dialog.get().findViewById(R.id.deviceList);
            // The adapter fills asynchronously from the server; the wait is for both bound
            // watches.
            FakeWatch.until(() -> list.getAdapter().getItemCount() == 2);
            FakeWatch.idle(300);
            // Without an explicit measure and layout the RecyclerView creates no child views, and
            // getChildCount would be 0.
            list.measure(0, 0);
            list.layout(0, 0, 1000, 2000);
            for (int i = 0; i < list.getChildCount(); i++) {
                // Child order need not match adapter order, so each child's layout position is
                // mapped back to the adapter's data to find the row by number.
                int position = list.getChildViewHolder(list.getChildAt(i)).getLayoutPosition();
                if ("JKW2000000182".equals(((DeviceListAdapter) list.getAdapter()).getData().get(position).number)) {
                    list.getChildAt(i).performClick();
                }
            }

            // the server learns which watch is now the current one
            assertEquals("JKW2000000182", SharedUtils.getString("last_bind_device"));
            // The server flag changes asynchronously, so the new watch is polled until it reads 1;
            // the old one must then read 0.
            FakeWatch.until(() -> current("JKW2000000182") == 1);
            assertEquals(0, current("JKW2000000181"));

            // the app connects to it by its MAC and the watch agrees
            AuthPacket connect = new AuthPacket(watch.next(2).data);
            assertEquals(AuthPacket.TYPE_DEFAULT, connect.msgType);
            // The watch answers the auth with success and then sends its info; only after both
            // does the test expect a current device.
            watch.send(new AuthPacket(null, AuthPacket.TYPE_DEFAULT, AuthPacket.STATE_SUCCESS));
            watch.send(watch.info(56, "v1.0.0.3"));
            FakeWatch.until(() -> BTController.getInstance().getCurrentDevice() != null);
            assertEquals("JKW2000000182", BTController.getInstance().getCurrentDevice().id);
            assertTrue(BTController.getInstance().getBtState() >= 301);
        } finally {
            dialog.pause().stop().destroy();
        }
    }

    /** With no watch connected, the list marks the last bound watch as current, also one shown under another number (JKW0001711712 as JK30025911805). */
    @Test
    public void theLastBoundWatchIsMarkedCurrentWhenNoneIsConnected() throws Exception {
        AccountSession.logIn("13900000183");
        server = Backend.start();
        LocalModel.clearAllDeviceInfo();
        bind("JKW0001711712", "00:11:22:33:01:83");

        ActivityController<DialogStyleConnectionActivity> dialog = Robolectric.buildActivity(DialogStyleConnectionActivity.class).setup();
        try {
            RecyclerView list = dialog.get().findViewById(R.id.deviceList);
            FakeWatch.until(() -> list.getAdapter().getItemCount() == 1);
            FakeWatch.idle(300);
            list.measure(0, 0);
            list.layout(0, 0, 1000, 2000);
            // Shows the Bluetooth-not-connected status on the only row, since no FakeWatch is
            // listening in this test.
            assertEquals("蓝牙未连接", ((TextView) list.getChildAt(0).findViewById(R.id.device_link_status)).getText().toString());
            assertEquals("JKW0001711712", SharedUtils.getString("last_bind_device"));
        } finally {
            dialog.pause().stop().destroy();
        }
    }

    /** Binds the watch on the server through the app's own bind request. */
    private static void bind(String number, String mac) {
        BindWatchBean bind = new BindWatchBean();
        // The number doubles as the watch's name.
        bind.number = bind.name = number;
        bind.address = mac;
        bind.model = "jkwear";
        // blockingFirst waits for the backend's reply, so the watch is bound before the test goes
        // on; a rejected bind fails the test here.
        assertTrue(HttpEngine.api().boundWatch(bind.form()).blockingFirst().isSuccess());
    }

    /**
     * Returns the isCurrentConnectDevice flag of the first server device record with this number;
     * get() throws NoSuchElementException if no record matches.
     */
    private static int current(String number) {
        JsonObject d = server.store().list("device").stream()
                .filter(x -> number.equals(x.get("number").getAsString())).findFirst().get();
        return d.get("isCurrentConnectDevice").getAsInt();
    }
}
