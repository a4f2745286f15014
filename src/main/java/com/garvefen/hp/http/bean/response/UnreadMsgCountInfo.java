/*
 * Holds unread message counters from a server reply, one field per JSON key named in
 * @SerializedName; adviceUnReadNum is private and has no accessor here.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;

public class UnreadMsgCountInfo {


    @SerializedName("uid")
    public String uid;
    @SerializedName("adviceUnReadNum")
    private int adviceUnReadNum;
    @SerializedName("counselUnReadNum")
    public int counselUnReadNum;
    @SerializedName("doctorUnReadMsgNum")
    public int doctorUnReadMsgNum;
    @SerializedName("messageNum")
    public int messageNum;
    @SerializedName("patientUnReadMsgNum")
    public int patientUnReadMsgNum;
    @SerializedName("unreadCount")
    public int unreadCount;

}
