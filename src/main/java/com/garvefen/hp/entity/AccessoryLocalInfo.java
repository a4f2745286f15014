/*
 * Links a server-side info object with the entries gathered for it. Each entry is a Pair with a
 * local file value in first or a remote value in second, the other side null.
 */
package com.garvefen.hp.entity;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class AccessoryLocalInfo {
    public String id;
    /**
     * Marked transient, so serialization skips it; id keeps a copy of its classifyId.
     */
    public transient com.garvefen.hp.http.bean.response.AccessoryInfo info;
    public List<Pair<String,String>> fds;
    public AccessoryLocalInfo(com.garvefen.hp.http.bean.response.AccessoryInfo info) {
        this.info = info;
        id = info.classifyId;
        fds = new ArrayList<>();
    }
    /**
     * True while fds has fewer entries than info.number, e.g. number 3 with 2 entries gives true
     * and 3 entries gives false.
     */
    public boolean remain() {
        return info.number > fds.size();
    }

    public static Pair<String, String> createFile(String fd) {
        return new Pair<>(fd, null);
    }

    public static Pair<String, String> createRemote(String fd) {
        return new Pair<>(null, fd);
    }
}
