/*
 * Holds a push message whose fields can describe an ECG record, and getEcgInfo turns it into an
 * ECGInfo. Most fields copy one to one; address becomes the record id, uid becomes userId, and
 * addressParam fills in gaps. The result is cached in a private field, so it reflects the message
 * as it was at the first call.
 */
package com.garvefen.hp.http.bean.response;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.litesuits.orm.db.annotation.Column;

import java.util.ArrayList;

import org.json.JSONObject;

public class JPushMessageInfo {


    @SerializedName("id")
    public String id;

    @SerializedName("createTime")
    public long createTime;

    @SerializedName("title")
    public String title;

    @SerializedName("context")
    public String context;

    @SerializedName("informType")
    public String informType;

    @SerializedName("status")
    public int status;

    //ECG
    @SerializedName("address")
    public String address;
    public String imgName;
    @SerializedName("uid")
    public String uid;
    public String counselId;
    public String updateImg;
    public String userType;

    public String endTime;
    @SerializedName("disease")
    @Column("disease")
    public ArrayList<Disease> disease;
    public String url;
    public String md5;
    public int isCollect;
    public int saveFilePayType;
    public boolean hasPay;
    public String startTime;
    public String createDay;
    public int analysis;
    public String dataRemark;
    public int isOwn;
    public int year;
    public int month;
    public int day;
    public String dataUrl;
    public int counselStatus;
    /**
     * An int here while ECGInfo.size is a long, so the copy in getEcgInfo widens it.
     */
    public int size;
    public String imgUrl;
    /**
     * Built lazily by getEcgInfo and stays null until the first call.
     */
    private ECGInfo ecgInfo;
    public String queryTime;
    public String timelen;

    @SerializedName("addressParam")
    public String addressParam;
    public String type;
    public String dataName;
    @SerializedName("unreadCount")
    public int unreadCount;

    /**
     * Returns the cached ECGInfo when one exists, so changes to this message made afterwards do
     * not reach it.
     */
    public ECGInfo getEcgInfo() {
        if (ecgInfo == null) {
            ecgInfo = new ECGInfo();
            ecgInfo.endTime = this.endTime;
            ecgInfo.disease = this.disease;

            ecgInfo.url = this.url;
            ecgInfo.id = this.address;
            ecgInfo.createDay = this.createDay;
            ecgInfo.analysis = this.analysis;
            ecgInfo.dataRemark = this.dataRemark;
            ecgInfo.startTime = this.startTime;
            ecgInfo.md5 = this.md5;
            ecgInfo.counselId = this.counselId;
            ecgInfo.isCollect = this.isCollect;
            ecgInfo.isOwn = this.isOwn;
            ecgInfo.year = this.year;
            ecgInfo.month = this.month;
            ecgInfo.day = this.day;
            ecgInfo.dataUrl = this.dataUrl;
            ecgInfo.counselStatus = this.counselStatus;
            ecgInfo.size = this.size;
            ecgInfo.updateImg = this.updateImg;
            ecgInfo.imgUrl = this.imgUrl;
            ecgInfo.type = this.type;
            ecgInfo.userId = uid;
            ecgInfo.hasPay = this.hasPay;
            ecgInfo.saveFilePayType = this.saveFilePayType;
            // With no url, the record id taken from address stands in for it; both can still be
            // null.
            if (ecgInfo.url == null) {
                ecgInfo.url = ecgInfo.id;
            }
            // addressParam 是转义过的 JSON，用来补全缺失的字段
            if (!TextUtils.isEmpty(addressParam)) {
                try {
                    // Each backslash-quote pair becomes a plain quote, so {\"md5\":\"a1\"} becomes
                    // {"md5":"a1"} before org.json parses it.
                    String _json = addressParam.replace("\\\"", "\"");
                    JSONObject jsonObject = new JSONObject(_json);
                    // Only null fields are filled, so the directly copied values win. optString
                    // returns an empty string for a missing key, so after this step the field is
                    // no longer null even if addressParam lacks that key.
                    if (ecgInfo.dataUrl == null) {
                        ecgInfo.dataUrl = jsonObject.optString("dataUrl");
                    }
                    if (ecgInfo.startTime == null) {
                        ecgInfo.startTime = jsonObject.optString("startTime");
                    }
                    if (ecgInfo.endTime == null) {
                        ecgInfo.endTime = jsonObject.optString("endTime");
                    }
                    if (ecgInfo.md5 == null) {
                        ecgInfo.md5 = jsonObject.optString("md5");
                    }
                    // analysis counts as missing only when it is 0, so a real 0 is also replaced
                    // by the parsed value, and optInt gives 0 for a missing key.
                    if (ecgInfo.analysis == 0) {
                        ecgInfo.analysis = jsonObject.optInt("analysis");
                    }
                } catch (Exception e) {
                    // A parse failure is only printed; the fields copied before the try keep their
                    // values, and the ECGInfo is still cached and returned.
                    e.printStackTrace();
                }
            }
        }
        return ecgInfo;
    }
}
