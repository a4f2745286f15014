/*
 * Holds one consultation message read from JSON, on top of BaseBean's members. It carries the ids
 * of the message, the consultation, the sender and the deleting user, along with the text, two
 * type codes, a photo, and the send time as both a string and a long timestamp.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;
import com.garvefen.hp.http.bean.request.BaseBean;

/**
 * 会诊消息Bean
 */
public class ConsultMessageInfo extends BaseBean {

    @SerializedName("id")
    public String id;
    @SerializedName("context")
    public String context;
    @SerializedName("messageId")
    public String messageId;
    @SerializedName("counselId")
    public String counselId;
    @SerializedName("senderUserId")
    public String senderUserId;
    @SerializedName("deleteUserId")
    public String deleteUserId;
    @SerializedName("type")
    public int type;
    @SerializedName("messageType")
    public int messageType;
    @SerializedName("photo")
    public String photo;
    @SerializedName("sendTime")
    public String sendTime;
    @SerializedName("sendTimestamp")
    public long sendTimestamp;


}
