/*
 * Holds two float fee figures and a file count, each bound to the JSON key of the same name.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;

public class FileFeeInfo {

    @SerializedName("amount")
    public float amount;
    @SerializedName("fileCount")
    public int fileCount;
    @SerializedName("fileAddFee")
    public float fileAddFee;
}
