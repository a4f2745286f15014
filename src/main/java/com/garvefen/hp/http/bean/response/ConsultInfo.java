/*
 * Represents one consultation in a list. Gson reads it from JSON, and its @Table mark maps it to
 * table_consult in LiteOrm. It names the patient and the doctor by id, photo, phone and name, and
 * adds the topic, time, symptoms, ECG link, status and close fields, and unread markers.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;
import com.litesuits.orm.db.annotation.Table;

import java.util.List;

/**
 * 会诊单信息Bean
 */

@Table("table_consult")
public class ConsultInfo {

    //    咨询主键
    @SerializedName("counselId")
    public String counselId;
    //	    病人id
    @SerializedName("patientId")
    public String patientId;
    //	    医生id
    @SerializedName("doctorId")
    public String doctorId;
    //	    病人头像
    @SerializedName("patientPhoto")
    public String patientPhoto;
    //	    医生头像
    @SerializedName("doctorPhoto")
    public String doctorPhoto;
    //	    医生电话
    @SerializedName("doctorPhone")
    public String doctorPhone;
    //	    病人电话
    @SerializedName("patientPhone")
    public String patientPhone;
    //	    会诊预约时间
    @SerializedName("counselTime")
    public String counselTime;
    //	    咨询主题
    @SerializedName("issue")
    public String issue;
    //	    病人昵称
    @SerializedName("patientName")
    public String patientName;
    //	    医生昵称
    @SerializedName("doctorName")
    public String doctorName;

    @SerializedName("syList")
    public List<SymptomInfo> syList;

    //	  心电图id
    @SerializedName(alternate = "eid", value = "ecgId")
    public String ecgId;

    @SerializedName("md5")
    public String md5;

    @SerializedName("status")
    public int status;

    @SerializedName("replyStatus")
    public int replyStatus;

    /**
     * This is an unread count, kept separate from the 0/1 flag counselUnReadNumFlag below.
     */
    @SerializedName("counselUnReadNum")
    public int counselUnReadNum;

    @SerializedName("counsel_status")
    public int counsel_status;

    @SerializedName("close_reason")
    public int close_reason;

    @SerializedName("close_describe")
    public String close_describe;

    @SerializedName("close_time")
    public String close_time;

    @SerializedName("over_time")
    public String over_time;

    @SerializedName("send_context")
    public String send_context;

    @SerializedName("send_time")
    public String send_time;
    @SerializedName("counselUnReadNumFlag")
    public int counselUnReadNumFlag;//0没有未读状态1有未读

    @SerializedName("closeUnReadNumFlag")
    public int closeUnReadNumFlag;//0没有未读状态1有未读

    @SerializedName("tid")
    public String tid;

    /**
     * Declaring the one-argument constructor removes the implicit no-argument one, so this
     * constructor must stay for Gson to create instances the usual way.
     */
    public ConsultInfo() {

    }

    /**
     * Sets only counselId; every other field stays null or 0.
     */
    public ConsultInfo(String counselId) {
        this.counselId = counselId;
    }


    /**
     * The output leaves out send_context, send_time, counselUnReadNum and the two unread flags, so
     * logs do not show those values.
     */
    @Override
    public String toString() {
        return "ConsultInfo{" +
                "counselId='" + counselId + '\'' +
                ", patientId='" + patientId + '\'' +
                ", doctorId='" + doctorId + '\'' +
                ", patientPhoto='" + patientPhoto + '\'' +
                ", doctorPhoto='" + doctorPhoto + '\'' +
                ", doctorPhone='" + doctorPhone + '\'' +
                ", patientPhone='" + patientPhone + '\'' +
                ", counselTime='" + counselTime + '\'' +
                ", issue='" + issue + '\'' +
                ", patientName='" + patientName + '\'' +
                ", doctorName='" + doctorName + '\'' +
                ", syList=" + syList +
                ", ecgId='" + ecgId + '\'' +
                ", md5='" + md5 + '\'' +
                ", status=" + status +
                ", replyStatus=" + replyStatus +
                ", counsel_status=" + counsel_status +
                ", close_reason=" + close_reason +
                ", close_describe='" + close_describe + '\'' +
                ", close_time='" + close_time + '\'' +
                ", over_time='" + over_time + '\'' +
                ", tid='" + tid + '\'' +
                '}';
    }
}
