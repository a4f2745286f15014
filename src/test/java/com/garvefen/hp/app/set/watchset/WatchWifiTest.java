/*
 * Drives the Wi-Fi setup screen against a FakeWatch. The screen asks the watch to search; the test
 * feeds back network entries and a list-end packet, then picks a network and reads the join
 * request the screen sends. The network helper builds each list entry in the 44-byte layout the
 * packet is made from, and tearDown closes the watch a test opened. The first test covers an
 * encrypted network, its password dialog and the success page that names it. The second covers an
 * open network whose first join report fails before a second one succeeds.
 */
package com.garvefen.hp.app.set.watchset;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.bt.FakeWatch;
import com.garvefen.hp.bt.Utils;
import com.garvefen.hp.bt.packet.PacketType;
import com.garvefen.hp.bt.packet.WatchWifiListResponsePacket;
import com.garvefen.hp.bt.packet.WatchWifiSetPwdPacket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Putting the watch on Wi-Fi: the networks the watch finds are listed, and the chosen one's password goes to the watch. */
@RunWith(RobolectricTestRunner.class)
public class WatchWifiTest {

    /**
     * Kept as a field so the MAC sent in the list can be compared byte for byte with the one in
     * the join request.
     */
    private static final byte[] HOME_MAC = {0x10, 0x22, 0x33, 0x44, 0x55, 0x66};
    /**
     * Null until a test creates it; tearDown skips the close in that case.
     */
    private FakeWatch watch;

    @After
    public void tearDown() throws Exception {
        if (watch != null) {
            watch.close();
        }
    }

    @Test
    public void theWatchJoinsTheNetworkPickedFromItsList() throws Exception {
        AccountSession.logIn("13900000161");
        watch = new FakeWatch("JKW2000000161", "00:11:22:33:01:61");
        watch.connect(watch.info(56, "v1.0.0.3"));

        ActivityController<WifiConnectionActivity> screen = Robolectric.buildActivity(WifiConnectionActivity.class).setup();
        try {
            // the screen asks the watch to search; the watch lists what it finds, then ends the list
            watch.next(PacketType.WATCH_WIFI_CONNECTION);
            watch.send(network("HomeNet", -50, HOME_MAC, 3));
            watch.send(network("Cafe", -70, new byte[]{1, 2, 3, 4, 5, 6}, 0));
            watch.send(network("Gone", 0, new byte[]{6, 5, 4, 3, 2, 1}, 3));   // no signal: not offered
            // The list-end packet closes the list; its data is a single zero byte.
            watch.sendRaw(Utils.wrapPacket((byte) PacketType.WATCH_WIFI_LIST_END, (short) 20, new byte[]{0}));
            RecyclerView list = screen.get().findViewById(R.id.rv_wifi);
            // Only two of the three entries reach the adapter, because the one with signal 0 is
            // left out.
            FakeWatch.until(() -> list.getAdapter().getItemCount() == 2);
            // Measure and layout give the RecyclerView child views; without them getChildCount is
            // zero and no row could be tapped.
            list.measure(0, 0);
            list.layout(0, 0, 1000, 2000);

            // the encrypted network asks for its password, which goes to the watch with the network's SSID and MAC
            RecyclerView.ViewHolder home = null;
            // The rows are searched by the name they show, so the test does not depend on the
            // order the adapter puts them in. If no row matches, home stays null and the click
            // below throws.
            for (int i = 0; i < list.getChildCount(); i++) {
                RecyclerView.ViewHolder h = list.getChildViewHolder(list.getChildAt(i));
                if ("HomeNet".contentEquals(((TextView) h.itemView.findViewById(R.id.tv_wifi_name)).getText())) {
                    home = h;
                }
            }
            home.itemView.findViewById(R.id.rl_wifi_item).performClick();
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_pass_word)).setText("pa55word");
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_connection).performClick();
            // The packet is built empty and then filled by parse from the bytes the screen
            // actually sent.
            WatchWifiSetPwdPacket join = new WatchWifiSetPwdPacket(-1, null, null, null);
            join.parse(watch.next(PacketType.WATCH_WIFI_SET_PWD).data);
            assertEquals(0, join.connectionType);
            // trim() drops leading and trailing characters up to U+0020, NUL included, so padding
            // in the fixed-width fields does not affect the comparison.
            assertEquals("HomeNet", join.ssid.trim());
            assertArrayEquals(HOME_MAC, join.mac);
            assertEquals("pa55word", join.pwd.trim());

            // the watch got on: the success page names the network
            watch.sendRaw(Utils.wrapPacket((byte) PacketType.WATCH_WIFI_SET_SUCCESS, (short) 21, new byte[]{1}));
            // A lambda cannot assign a local variable, so a one-element array carries the started
            // intent out of the wait condition.
            Intent[] next = new Intent[1];
            FakeWatch.until(() -> (next[0] = shadowOf(screen.get()).getNextStartedActivity()) != null);
            assertEquals(ConnectionSuccessActivity.class.getName(), next[0].getComponent().getClassName());
            assertEquals("HomeNet", next[0].getStringExtra(WifiConnectionActivity.EXT_WIFI_NAME));
        } finally {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void aJoinAfterAFailedTryOpensTheSuccessPage() throws Exception {
        AccountSession.logIn("13900000162");
        watch = new FakeWatch("JKW2000000162", "00:11:22:33:01:62");
        watch.connect(watch.info(56, "v1.0.0.3"));

        ActivityController<WifiConnectionActivity> screen = Robolectric.buildActivity(WifiConnectionActivity.class).setup();
        try {
            watch.next(PacketType.WATCH_WIFI_CONNECTION);
            watch.send(network("Cafe", -70, new byte[]{1, 2, 3, 4, 5, 6}, 0));
            watch.sendRaw(Utils.wrapPacket((byte) PacketType.WATCH_WIFI_LIST_END, (short) 20, new byte[]{0}));
            RecyclerView list = screen.get().findViewById(R.id.rv_wifi);
            FakeWatch.until(() -> list.getAdapter().getItemCount() == 1);
            list.measure(0, 0);
            list.layout(0, 0, 1000, 2000);
            // an open network is joined without a password
            list.getChildAt(0).findViewById(R.id.rl_wifi_item).performClick();
            // The open network's join request is only awaited; its content is not checked here.
            watch.next(PacketType.WATCH_WIFI_SET_PWD);

            // the first try fails, the watch gets on at its next one
            watch.sendRaw(Utils.wrapPacket((byte) PacketType.WATCH_WIFI_SET_SUCCESS, (short) 21, new byte[]{0, 'x'}));
            // The success report follows the failed one, so the page opening shows that a failed
            // try does not stop the screen from handling the next report.
            watch.sendRaw(Utils.wrapPacket((byte) PacketType.WATCH_WIFI_SET_SUCCESS, (short) 22, new byte[]{1}));
            Intent[] next = new Intent[1];
            FakeWatch.until(() -> (next[0] = shadowOf(screen.get()).getNextStartedActivity()) != null);
            assertEquals(ConnectionSuccessActivity.class.getName(), next[0].getComponent().getClassName());
        } finally {
            screen.pause().stop().destroy();
        }
    }

    /** A network as the watch reports it: the 44-byte entry, sent in the packet's own frame. */
    private static WatchWifiListResponsePacket network(String ssid, int signal, byte[] mac, int encryption) {
        // Bytes 0, 1, 42 and 43 stay zero. Byte 2 holds the signal as one signed byte (-50 fits),
        // bytes 3 to 8 the MAC, byte 9 the encryption and bytes 10 to 41 the SSID.
        byte[] entry = new byte[44];
        entry[2] = (byte) signal;
        // The mac array must hold at least six bytes, or arraycopy throws.
        System.arraycopy(mac, 0, entry, 3, 6);
        entry[9] = (byte) encryption;
        // getBytes uses the platform default charset; copyOf pads the result with zeros to 32
        // bytes or cuts it at 32, so the SSID always fills its slot exactly.
        System.arraycopy(Arrays.copyOf(ssid.getBytes(), 32), 0, entry, 10, 32);
        return new WatchWifiListResponsePacket(entry);
    }
}
