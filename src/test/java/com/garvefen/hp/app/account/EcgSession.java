package com.garvefen.hp.app.account;

import com.garvefen.hp.Backend;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.SyntheticEcg;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.ecghrobject.ECGHrUtils;
import com.garvefen.hp.filterobjects.FilterResource;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.model.ECGModel;
import com.garvefen.hp.sensor.EcgFiles;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.SecurityUtils;
import com.google.gson.JsonObject;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import server.BackendServer;

import static org.junit.Assert.assertTrue;

/**
 * The ECG tests' user: a returning VIP user (the guide was seen, so the filter and heart-rate objects and the SDKs are
 * set up as XJKApplication.onCreate sets them up then) registered on the backend stand-in, logged in through
 * LoginActivity.requestLogin; and recordings of that user uploaded through the app's own upload (ECGModel).
 */
public final class EcgSession {

    private EcgSession() {
    }

    /** Logs the phone's user in and answers the user id the session holds. */
    public static String logIn(String phone) throws Exception {
        SharedUtils.putBoolean("key_guide", true);
        FilterResource.getInstance().init();
        ECGHrUtils.getInstance().init();
        XJKApplication.getInstance().initOtherSdk();
        Backend.account(phone, "ecg12345");
        // An experience VIP (vipType 2): the records such a user saves are listed; the VIP centre keeps the type.
        Backend.start().store().userByPhone(phone).addProperty("vipType", 2);
        assertTrue(LoginActivity.requestLogin(phone, "ecg12345", 0).blockingFirst().isSuccess());
        SharedUtils.putInt("key_vip_type", 2);
        return SharedUtils.getString("key_user_id");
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
            idle();
        }
        throw new AssertionError("no ECG record arrived");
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

    /** Idles (as idle()) until the condition holds, up to about 30 s; answers whether it came to hold. */
    public static boolean until(BooleanSupplier condition) {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        return condition.getAsBoolean();
    }

    /** Lets the io threads answer and the main looper deliver, its clock moving on with them (about 2 s). */
    public static void idle() {
        for (int i = 0; i < 40; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }
}
