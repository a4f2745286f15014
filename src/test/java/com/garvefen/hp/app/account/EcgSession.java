package com.garvefen.hp.app.account;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.SyntheticEcg;
import com.garvefen.hp.app.ecg.adapter.ECGRecordDataAdapter;
import com.garvefen.hp.app.hisdata.ecgrecord.ECGRecord1Activity;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.MySession;
import com.garvefen.hp.model.ECGModel;
import com.garvefen.hp.sensor.EcgFiles;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.SecurityUtils;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import server.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The ECG tests' user: a returning VIP user (the guide was seen, so the filter and heart-rate objects and the SDKs are
 * set up as XJKApplication.onCreate sets them up then) registered on the backend stand-in, logged in through
 * LoginActivity.requestLogin; recordings of that user uploaded through the app's own upload (ECGModel), and tapped in
 * the ECG list.
 */
public final class EcgSession {

    private EcgSession() {
    }

    /** Logs the phone's user in and answers the user id the session holds. */
    public static String logIn(String phone) throws Exception {
        AccountSession.pastGuide();
        Backend.account(phone, "ecg12345");
        // An experience VIP (vipType 2): the records such a user saves are listed; the VIP centre keeps the type.
        Backend.start().store().userByPhone(phone).addProperty("vipType", 2);
        String userId = AccountSession.logInAgain(phone, "ecg12345");
        SharedUtils.putInt("key_vip_type", 2);
        return userId;
    }

    /**
     * A watch recording (jkwall, 512 Hz, 72 bpm) of the logged-in user starting at start, uploaded through
     * ECGModel.addEcgData (upload, then v1/uploadData with its times); answers the backend's record of it.
     */
    public static JsonObject record(BackendServer server, File dir, long start, int seconds) throws Exception {
        int[] samples = SyntheticEcg.make(512, 72, seconds);
        File file = EcgFiles.write(new File(dir, DateUtils.getTimeString(start, 6) + ".jkwall"),
                EcgFiles.head(14, 512, 300, 1, start, start + seconds * 1000L), EcgFiles.watchFrames(samples, 120));
        return upload(server, file, start, start + seconds * 1000L);
    }

    /** A recording file of the logged-in user uploaded through ECGModel.addEcgData; answers the backend's record. */
    public static JsonObject upload(BackendServer server, File file, long start, long end) throws Exception {
        ECGInfo info = new ECGInfo();
        info.path = file.getPath();
        info.md5 = SecurityUtils.md5(file);
        info.userId = SharedUtils.getString("key_user_id");
        info.startTime = DateUtils.getTimeString(start, 1);
        info.endTime = DateUtils.getTimeString(end, 1);
        ECGModel.addEcgData(info);
        return awaitRecord(server, info.userId, file.getName());
    }

    /** Waits (up to 60 s) for the user's ECG record named name (null: any) to be complete on the backend stand-in. */
    public static JsonObject awaitRecord(BackendServer server, String userId, String name) {
        for (int i = 0; i < 30; i++) {
            synchronized (server.store()) {
                for (JsonObject o : server.store().list("ecg")) {
                    if (userId.equals(o.get("_owner").getAsString()) && o.has("endTime")
                            && (name == null || name.equals(o.get("fileName").getAsString()))) {
                        return o;
                    }
                }
            }
            AccountSession.idle();
        }
        throw new AssertionError("no ECG record arrived");
    }

    /** Opens the ECG list (ECGRecord1Activity), taps the row of the record with that id and answers what it starts. */
    public static Intent tapInList(String id) {
        ECGRecord1Activity list = Robolectric.buildActivity(ECGRecord1Activity.class).setup().get();
        AccountSession.idleUntil(() -> row(list, id) >= 0);
        RecyclerView rows = list.findViewById(R.id.rv_list);
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        rows.findViewHolderForLayoutPosition(row(list, id)).itemView.performClick();
        return shadowOf(list).getNextStartedActivity();
    }

    private static int row(ECGRecord1Activity list, String id) {
        RecyclerView rows = list.findViewById(R.id.rv_list);
        List<MySession> data = rows == null ? new ArrayList<>() : ((ECGRecordDataAdapter) rows.getAdapter()).getData();
        for (int i = 0; i < data.size(); i++) {
            if (!data.get(i).isHeader && id.equals(data.get(i).t.id)) {
                return i;
            }
        }
        return -1;
    }

    /** The backend's record of a kind with that id, or null. */
    public static JsonObject stored(BackendServer server, String kind, String id) {
        synchronized (server.store()) {
            for (JsonObject o : server.store().list(kind)) {
                if (o.has("id") && id.equals(o.get("id").getAsString())) {
                    return o;
                }
            }
        }
        return null;
    }
}
