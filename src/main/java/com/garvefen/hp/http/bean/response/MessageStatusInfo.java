/*
 * Pairs a uid with an informStatus, both kept as strings and read from the JSON keys of the same
 * name.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;

public class MessageStatusInfo {
    @SerializedName("uid")
    public String uid;
    @SerializedName("informStatus")
    public String informStatus;
}
