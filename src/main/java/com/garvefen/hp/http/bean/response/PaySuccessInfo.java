/*
 * Doctor details and the counsel id returned after a successful payment, parsed by Gson.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;

public class PaySuccessInfo {
    @SerializedName("doctorPhoto")
    public String doctorPhoto;
    @SerializedName("doctorName")
    public String dName;
    @SerializedName("doctorId")
    public String did;
    @SerializedName("counselId")
    public String cid;
}
