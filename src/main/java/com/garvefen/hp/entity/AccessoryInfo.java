/*
 * Gson holder that maps the JSON key classifyId to id and the imageID array to ids.
 */
package com.garvefen.hp.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AccessoryInfo {
    @SerializedName("classifyId")
    public String id;
    @SerializedName("imageID")
    public List<String> ids;
}
