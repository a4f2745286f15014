/*
 * Carries one extra consultation fee entry for a doctor, read from JSON keys that match the field
 * names.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;

public class DocConsultFee {
    /**
     * id : 1
     * fileAddFee : 20.0
     * dcId : 1
     * fileName : 常用
     * fileType : 1
     * fileCount : 3
     */

    @SerializedName("id")
    public String id;
    /**
     * A float fee, so callers must allow for binary rounding when they add or compare amounts.
     */
    @SerializedName("fileAddFee")
    public float fileAddFee;
    @SerializedName("dcId")
    public String dcId;
    @SerializedName("fileName")
    public String fileName;
    @SerializedName("fileType")
    public int fileType;
    @SerializedName("fileCount")
    public int fileCount;


}
