/*
 * Holds a sync timestamp and an upload switch value behind plain getters and setters; toString
 * prints both fields. Neither value is checked or converted, so each is stored exactly as given.
 */
package com.garvefen.hp.entity;

public class TimeEntity {
    private long synTimestamp;
    private int uploadSwitch;

    @Override
    public String toString() {
        return "TimeEntity{" +
                "synTimestamp=" + synTimestamp +
                ", uploadSwitch=" + uploadSwitch +
                '}';
    }

    public long getSynTimestamp() {
        return synTimestamp;
    }

    public void setSynTimestamp(long synTimestamp) {
        this.synTimestamp = synTimestamp;
    }

    public int getUploadSwitch() {
        return uploadSwitch;
    }

    public void setUploadSwitch(int uploadSwitch) {
        this.uploadSwitch = uploadSwitch;
    }

}
