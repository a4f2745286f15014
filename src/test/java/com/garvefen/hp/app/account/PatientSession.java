package com.garvefen.hp.app.account;

import com.garvefen.hp.Backend;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** Doctors on the backend stand-in, for the doctor, consult, follow-up and record tests. */
public final class PatientSession {

    private PatientSession() {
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
}
