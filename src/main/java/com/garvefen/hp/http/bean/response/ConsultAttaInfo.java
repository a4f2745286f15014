/*
 * Gson fills the two lists from the JSON keys ecgs and imgs; either list stays null when its key
 * is absent.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * 会诊附件具体数据bean
 */

public class ConsultAttaInfo {

    @SerializedName("ecgs")
    public ArrayList<ConsultAttaEcgInfo> ecgs;
    @SerializedName("imgs")
    public ArrayList<ConsultAttaImgInfo> imgs;
}
