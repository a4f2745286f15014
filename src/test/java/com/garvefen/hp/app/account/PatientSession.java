package com.garvefen.hp.app.account;

import com.garvefen.hp.Backend;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * A patient logged in through the app's own login code (LoginActivity.requestLogin), for the doctor, consult,
 * follow-up and record tests.
 */
public final class PatientSession {

    private PatientSession() {
    }

    /**
     * A returning user (the guide was seen, so the app starts its SDKs as XJKApplication.onCreate does then)
     * registered on the backend stand-in logs in; answers the user id the session holds.
     */
    public static String logIn(String phone) throws Exception {
        SharedUtils.putBoolean("key_guide", true);
        XJKApplication.getInstance().initOtherSdk();
        Backend.account(phone, "pwd12345");
        assertTrue(LoginActivity.requestLogin(phone, "pwd12345", 0).blockingFirst().isSuccess());
        return SharedUtils.getString("key_user_id");
    }

    /**
     * A doctor held by the backend (doctors are other people's work), as its doctor calls answer it: the list rows
     * name it doctorId/doctorName and give fees as text, the QR lookup names it id/name.
     */
    public static JsonObject doctor(String doctorId, String name, String counselFee, String dynamicCode) throws Exception {
        JsonObject d = new JsonObject();
        d.addProperty("doctorId", doctorId);
        d.addProperty("id", doctorId);
        d.addProperty("name", name);
        d.addProperty("doctorName", name);
        d.addProperty("phone", "139" + doctorId);
        d.addProperty("sex", 0);
        d.addProperty("age", 45);
        d.addProperty("work", "人民医院");
        d.addProperty("department", "心内科");
        d.addProperty("profession", "主任医师");
        d.addProperty("introduction", "心电");
        d.addProperty("counselFee", counselFee);
        d.addProperty("teamCounselFee", "0");
        d.addProperty("dynamicCode", dynamicCode);
        d.add("dcCounselFee", new JsonArray());
        return Backend.start().store().add("doctor", null, d);
    }

    /** Lets the io threads answer and the main looper deliver, its clock going on as the time passes. */
    public static void idle() {
        for (int i = 0; i < 40; i++) {
            step();
        }
    }

    /** As idle, until the work in the background (uploads, sends) is seen done, for up to 15 s. */
    public static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            step();
        }
        idle();
    }

    private static void step() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }
}
