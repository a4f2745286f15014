package com.garvefen.hp.app.diseasedetect;

import android.os.Handler;
import android.os.Looper;

import com.garvefen.hp.Backend;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.app.account.EcgSession;
import com.garvefen.hp.bt.packet.WatchAFPacket;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.entity.AFConfirm;
import com.garvefen.hp.entity.WatchAFReport;
import com.garvefen.hp.jpush.event.PushMsgEvent;
import com.garvefen.hp.sensor.EcgFiles;
import com.garvefen.hp.sensor.WatchTransfer;
import com.garvefen.hp.utils.DateUtils;
import com.google.gson.JsonObject;
import com.litesuits.orm.db.assit.QueryBuilder;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * J42: an AF alarm from the watch is kept and reported to the server once (telepathy/insertPPGDisease), the
 * doctor's confirmation comes back as a push (informType 9) and is kept for the watch until the watch
 * acknowledges it.
 */
@RunWith(RobolectricTestRunner.class)
public class DiseaseDetectTest {

    @After
    public void tearDown() {
        WatchTransfer.disconnect();
    }

    @Test
    public void alarmIsReportedOnceAndTheConfirmationReachesTheWatch() throws Exception {
        BackendServer server = Backend.start();
        String userId = EcgSession.logIn("13800420001");
        WatchTransfer.connect();
        DiseaseDetect.getInstance().init(new Handler(Looper.getMainLooper()));
        long alarm = System.currentTimeMillis() / 1000 * 1000 - 600000L;

        DiseaseDetect.handleWatchAfReport(new WatchAFPacket((byte) 0, alarm));
        assertTrue(AccountSession.idleUntil(() -> reports().size() == 1 && reports().get(0).isReport2Server));
        DiseaseDetect.handleWatchAfReport(new WatchAFPacket((byte) 0, alarm));
        AccountSession.idle();
        List<JsonObject> atServer = new ArrayList<>(server.store().list("afReport"));
        atServer.removeIf(o -> !userId.equals(o.get("_owner").getAsString()));
        assertEquals(1, atServer.size());
        assertEquals(EcgFiles.WATCH_ID, atServer.get(0).get("deviceNumber").getAsString());
        assertEquals(String.valueOf(alarm), atServer.get(0).get("startTime").getAsString());
        assertEquals(1, reports().size());

        JsonObject confirmed = new JsonObject();
        confirmed.addProperty("deviceNumber", EcgFiles.WATCH_ID);
        confirmed.addProperty("startTime", DateUtils.format_yyyyMMddHHmmss(alarm));
        EventBus.getDefault().post(new PushMsgEvent(0, "1", "AF", "AF confirmed", confirmed.toString(), 9));
        AccountSession.idle();
        assertEquals(1, confirms().size());
        assertEquals(alarm, confirms().get(0).timestamp);
        assertFalse(confirms().get(0).notifyWatch);
        // an older confirmation arriving later is not kept
        confirmed.addProperty("startTime", DateUtils.format_yyyyMMddHHmmss(alarm - 3600000L));
        EventBus.getDefault().post(new PushMsgEvent(0, "2", "AF", "AF confirmed", confirmed.toString(), 9));
        AccountSession.idle();
        assertEquals(1, confirms().size());

        // the watch acknowledges the confirmation it was sent
        DiseaseDetect.handleWatchAfReport(new WatchAFPacket((byte) 1, alarm));
        assertTrue(confirms().get(0).notifyWatch);
    }

    private static List<WatchAFReport> reports() {
        return DataBaseHelper.getInstance().query(new QueryBuilder<>(WatchAFReport.class));
    }

    private static List<AFConfirm> confirms() {
        return DataBaseHelper.getInstance().query(new QueryBuilder<>(AFConfirm.class));
    }
}
