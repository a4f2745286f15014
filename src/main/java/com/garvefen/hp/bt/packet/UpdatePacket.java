/*
 * Update announcement exchanged as a JSON object with short keys: a for total length, b for the
 * file-name array, c for update type and d for status. read builds the object and parse reads it
 * back. getInt turns a missing or non-numeric key into 0 instead of failing the whole parse.
 */
package com.garvefen.hp.bt.packet;

import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 升级包
 */
public class UpdatePacket extends BasePacket {

    public long totalLen;
    public String[] updateFileNames;
    public int updateType;
    public int updateStatue;

    public static final int SUCCESS = 0;
    public static final int ERROR = 1;

    public static final int DEFAULT = 0;
    public static final int BIND_UPDATE = 1;
    public static final int MUST_UPDATE = 2;

    public UpdatePacket(long totalLen, String[] files, int updateType) {
        this.totalLen = totalLen;
        this.updateFileNames = files;
        this.updateType = updateType;
    }

    @Override
    public void parse(byte[] data) {
        try {
            JSONObject o = new JSONObject(new String(data, Charset.forName("UTF-8")));

            this.totalLen = getInt(o, "a");
            // Gives null when "b" is missing, so c and d are still read.
            JSONArray arr = o.optJSONArray("b");

            if (arr != null) {
                // When b is present, a new array of the same length replaces the old one. When b
                // is absent, updateFileNames keeps whatever it held before.
                this.updateFileNames = new String[arr.length()];
                for (int i = 0; i < updateFileNames.length; i++) {
                    updateFileNames[i] = arr.getString(i);
                }
            }

            updateType = getInt(o, "c");
            updateStatue = getInt(o, "d");

        } catch (JSONException e) {
            // Malformed text stops parsing here; fields set before the failure keep their new
            // values.
            e.printStackTrace();
        }

    }

    @Override
    public byte[] read() {
        final JSONObject o = new JSONObject();
        try {
            o.put("a", totalLen);
            // "b" is left out when there are no file names; parsing that output still reads c
            // and d.
            if (updateFileNames != null && updateFileNames.length > 0) {
                JSONArray arr = new JSONArray();
                for (int i = 0; i < updateFileNames.length; i++) {
                    arr.put(i, updateFileNames[i]);
                }
                o.put("b",arr);
            }
            o.put("c", updateType);
            o.put("d", updateStatue);
            return o.toString().getBytes();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when building the object throws, so callers then get null instead of bytes.
        return null;
    }

    private int getInt(JSONObject o, String key) {
        int i = 0;
        try {
            i = o.getInt(key);
        } catch (JSONException e) {
        }
        return i;
    }

    @Override
    public byte getType() {
        return PacketType.WATCH_UPDATE;
    }
}
