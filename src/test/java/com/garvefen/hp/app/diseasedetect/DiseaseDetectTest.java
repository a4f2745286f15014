package com.garvefen.hp.app.diseasedetect;

import com.garvefen.hp.Backend;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.app.main.MainActivity;
import com.garvefen.hp.bt.FakeWatch;
import com.garvefen.hp.bt.packet.PacketType;
import com.garvefen.hp.bt.packet.WatchAFPacket;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.entity.AFConfirm;
import com.garvefen.hp.entity.WatchAFReport;
import com.garvefen.hp.jpush.event.PushMsgEvent;
import com.garvefen.hp.utils.DateUtils;
import com.google.gson.JsonObject;
import com.litesuits.orm.db.assit.QueryBuilder;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * An AF alarm the watch sends to the home screen is kept, acknowledged to the watch and reported to the server
 * once (telepathy/insertPPGDisease); the doctor's confirmation comes back as a push (informType 9), is sent to the
 * watch and kept until the watch acknowledges it. What did not get through is sent again when the watch connects.
 */
@RunWith(RobolectricTestRunner.class)
public class DiseaseDetectTest {

    private ActivityController<MainActivity> home;
    private FakeWatch watch;

    @After
    public void tearDown() throws Exception {
        if (watch != null) {
            watch.close();
        }
        if (home != null) {
            home.pause().stop().destroy();
        }
    }

    @Test
    public void alarmIsReportedOnceAndTheConfirmationReachesTheWatch() throws Exception {
        BackendServer server = Backend.start();
        String userId = connected("13800420001", "00:11:22:33:04:21");
        long alarm = System.currentTimeMillis() / 1000 * 1000 - 600000L;

        watch.send(new WatchAFPacket((byte) 0, alarm));
        assertEquals(alarm, received(1));
        assertTrue(AccountSession.idleUntil(() -> reports().size() == 1 && reports().get(0).isReport2Server));
        watch.send(new WatchAFPacket((byte) 0, alarm));   // the same alarm again: not acknowledged nor reported again
        assertFalse(watch.sends(PacketType.WATCH_AF_REPORT, 1000));
        List<JsonObject> atServer = new ArrayList<>(server.store().list("afReport"));
        atServer.removeIf(o -> !userId.equals(o.get("_owner").getAsString()));
        assertEquals(1, atServer.size());
        assertEquals(watch.number, atServer.get(0).get("deviceNumber").getAsString());
        assertEquals(String.valueOf(alarm), atServer.get(0).get("startTime").getAsString());
        assertEquals(1, reports().size());

        confirm(alarm);
        assertEquals(alarm, received(0));
        assertEquals(1, confirms().size());
        assertEquals(alarm, confirms().get(0).timestamp);
        assertFalse(confirms().get(0).notifyWatch);
        // an older confirmation arriving later is not kept; the watch is sent the newer one it has not acknowledged
        confirm(alarm - 3600000L);
        AccountSession.idle();
        assertEquals(1, confirms().size());
        assertEquals(alarm, received(0));

        // the watch acknowledges the confirmation it was sent
        watch.send(new WatchAFPacket((byte) 1, alarm));
        assertTrue(AccountSession.idleUntil(() -> confirms().get(0).notifyWatch));
    }

    /** An alarm the server did not take and a confirmation the watch did not acknowledge go again on reconnection. */
    @Test
    public void whatDidNotGetThroughIsSentAgainWhenTheWatchConnects() throws Exception {
        BackendServer server = Backend.start();
        connected("13800420002", "00:11:22:33:04:22");
        long alarm = System.currentTimeMillis() / 1000 * 1000 - 600000L;
        server.stop();   // the phone is offline
        watch.send(new WatchAFPacket((byte) 0, alarm));
        assertEquals(alarm, received(1));
        confirm(alarm);
        assertEquals(alarm, received(0));   // not acknowledged
        FakeWatch.idle(1000);
        assertFalse(reports().get(0).isReport2Server);

        server.start(URI.create(System.getProperty("hp.backend.url")).getPort());
        watch.close();
        watch.connect(watch.info(56, "v1.0.0.3"));
        assertEquals(alarm, received(0));
        assertTrue(AccountSession.idleUntil(() -> reports().get(0).isReport2Server));
    }

    /** A logged-in user on the home screen, the watch connected; answers the user id. */
    private String connected(String phone, String mac) throws Exception {
        String userId = AccountSession.logIn(phone);
        home = Robolectric.buildActivity(MainActivity.class).setup();
        watch = new FakeWatch("JKW20000" + phone.substring(6), mac);
        watch.connect(watch.info(56, "v1.0.0.3"));
        return userId;
    }

    /** The doctor's confirmation of the watch's alarm at the time, pushed to the phone. */
    private void confirm(long time) {
        JsonObject confirmed = new JsonObject();
        confirmed.addProperty("deviceNumber", watch.number);
        confirmed.addProperty("startTime", DateUtils.format_yyyyMMddHHmmss(time));
        EventBus.getDefault().post(new PushMsgEvent(0, "1", "AF", "AF confirmed", confirmed.toString(), 9));
    }

    /** The time of the next AF message of the type (0 a confirmation, 1 an acknowledgement) the watch receives. */
    private long received(int msgType) {
        WatchAFPacket packet = new WatchAFPacket(watch.next(PacketType.WATCH_AF_REPORT).data);
        assertEquals(msgType, packet.msgType);
        return packet.timestamp;
    }

    private static List<WatchAFReport> reports() {
        return DataBaseHelper.getInstance().query(new QueryBuilder<>(WatchAFReport.class)
                .whereEquals("userid", SharedUtils.getString("key_user_id")));
    }

    private static List<AFConfirm> confirms() {
        return DataBaseHelper.getInstance().query(new QueryBuilder<>(AFConfirm.class)
                .whereEquals("userId", SharedUtils.getString("key_user_id")));
    }
}
