/*
 * Medical archive entry for a user, parsed by Gson, with the treatment time, hospital, attachment
 * and diagnosis text.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;
import com.garvefen.hp.http.bean.request.BaseBean;

public class RecordInfo extends BaseBean {
    @SerializedName("archiveId")
    public String archiveId;
    @SerializedName("userId")
    public String userId;
    @SerializedName("cureTime")
    public String cureTime;
    @SerializedName("hospital")
    public String hospital;
    @SerializedName("adjunct")
    public String adjunct;
    @SerializedName("content")
    public String content; //diagnose
    @SerializedName("archiveType")
    public int archiveType;

    /**
     * Prints all seven fields in one line. String fields are quoted and show 'null' when unset,
     * and archiveType prints 0 when absent.
     */
    @Override
    public String toString() {
        return "RecordInfo{" +
                "archiveId='" + archiveId + '\'' +
                ", userId='" + userId + '\'' +
                ", cureTime='" + cureTime + '\'' +
                ", hospital='" + hospital + '\'' +
                ", adjunct='" + adjunct + '\'' +
                ", content='" + content + '\'' +
                ", archiveType=" + archiveType +
                '}';
    }
}
