/*
 * Gson holder for a rhythm result. rhythmDistype starts at 1 and keeps that value when the JSON
 * omits the key.
 */
package com.garvefen.hp.entity;

import com.google.gson.annotations.SerializedName;

public class AFResult {
    @SerializedName("rhythmDistype")
    public int rhythmDistype=1;

    @SerializedName("version")
    public int version;

    @SerializedName("comfidence")
    public int comfidence;

    @SerializedName("start")
    public int start;

    @SerializedName("end")
    public int end;

    @SerializedName("obligate")
    public byte[] obligate;

}
