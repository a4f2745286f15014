/*
 * Pairs an id with a time kept as a string, both read from JSON.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;

public class MessageInfo {
    @SerializedName("id")
    public String id;

    @SerializedName("time")
    public String time;
}
