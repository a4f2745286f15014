/*
 * Holds the id and URL of one image attached to a consultation.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;

public class ConsultAttaImgInfo {

    @SerializedName("id")
    public String id;
    @SerializedName("url")
    public String url;
}
