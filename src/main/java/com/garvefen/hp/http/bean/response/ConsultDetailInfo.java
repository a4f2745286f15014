/*
 * Holds one consultation's detail as read from JSON: ids, photos, time, issue, the message list,
 * ECG id and duration, symptoms, several status codes and the fee. In several places the Java
 * field name differs from the JSON key, so the @SerializedName value, not the field name, has to
 * match the server. toString prints every field for logging.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ConsultDetailInfo {
    @SerializedName("counselId")
    public String counselId;
    @SerializedName("iscor")
    public String iscor;
    /**
     * The JSON key pid lands in pId, and did lands in dId.
     */
    @SerializedName("pid")
    public String pId;
    @SerializedName("did")
    public String dId;
    @SerializedName("pPhoto")
    public String pPhoto;
    /**
     * The JSON key uPhoto fills the field named dPhoto.
     */
    @SerializedName("uPhoto")
    public String dPhoto;
    // 会诊预约时间
    @SerializedName("counselTime")
    public String counselTime;
    @SerializedName("issue")
    public String issue;
    public String pName;
    public String dName;
    @SerializedName("dataList")
    public List<ConsultMessageInfo> mMessageInfos;
    // 心电图id
    @SerializedName("eid")
    public String ecgId;
    // 时长
    @SerializedName("duration")
    public String duration;
    @SerializedName("syList")
    public List<SymptomInfo> mSymptomInfos;
    @SerializedName("status")
    public int status;
    @SerializedName("replyStatus")
    public int replyStatus;
    @SerializedName("counsel_status")
    public int counsel_status;
    @SerializedName("close_reason")
    public int close_reason;
    @SerializedName("tid")
    public String tid;
    @SerializedName("counselFee")
    public float counselFee;

    @Override
    public String toString() {
        return "ConsultDetailInfo{" +
                "counselId='" + counselId + '\'' +
                ", iscor='" + iscor + '\'' +
                ", pId='" + pId + '\'' +
                ", dId='" + dId + '\'' +
                ", pPhoto='" + pPhoto + '\'' +
                ", dPhoto='" + dPhoto + '\'' +
                ", counselTime='" + counselTime + '\'' +
                ", issue='" + issue + '\'' +
                ", pName='" + pName + '\'' +
                ", dName='" + dName + '\'' +
                ", ecgId='" + ecgId + '\'' +
                ", counselFee=" + counselFee +
                ", duration='" + duration + '\'' +
                ", mSymptomInfos=" + mSymptomInfos +
                ", mMessageInfos=" + mMessageInfos +
                ", status=" + status +
                ", replyStatus=" + replyStatus +
                ", counsel_status=" + counsel_status +
                ", close_reason=" + close_reason +
                ", tid='" + tid + '\'' +
                '}';
    }
}
