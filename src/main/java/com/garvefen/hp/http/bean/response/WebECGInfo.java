/*
 * Represents a recording record as received from the server and cached in table_web_ecg_info.
 * Server fields come in through the @SerializedName keys, while eid, path and filterPath are
 * columns the app fills itself. getECGInfo copies every field into an ECGInfo and turns the
 * disease JSON text into a list. clone gives a shallow copy for callers that must change a record
 * without touching the original.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.annotation.Unique;
import com.litesuits.orm.db.enums.AssignType;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;

@Table("table_web_ecg_info")
public class WebECGInfo implements Cloneable, Serializable {

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_USER_ID = "userId";
    public static final String COLUMN_MD5 = "md5";
    public static final String COLUMN_START_TIME = "startTime";
    public static final String COLUMN_MONTH = "month";
    public static final String COLUMN_DAY = "day";
    public static final String COLUMN_PATH = "path";
    public static final String COLUMN_FILTER_PATH = "filter_path";
    public static final String COLUMN_IS_UPLOAD = "isUpload";
    public static final String COLUMN_IS_SHOW = "isShow";
    public static final String COLUMN_DATAURL = "dataUrl";
    public static final String COLUMN_URL = "url";

    @SerializedName("analysis")
    @Column(value = "analysis")
    public int analysis;
    @SerializedName("comfidence")
    @Column(value = "comfidence")
    public int comfidence;
    @SerializedName("counselId")
    @Column(value = "counselId")
    public String counselId;
    @SerializedName("counselStatus")
    @Column(value = "counselStatus")
    public int counselStatus;
    @SerializedName("createDay")
    @Column(value = "createDay")
    public String createDay;
    @SerializedName("dataRemark")
    @Column(value = "dataRemark")
    public String dataRemark;
    @SerializedName("dataUrl")
    @Column(value = COLUMN_DATAURL)
    public String dataUrl;
    @SerializedName("day")
    @Column(value = COLUMN_DAY)
    public int day;
    /**
     * Kept as raw JSON text and only parsed into Disease objects in getECGInfo.
     */
    @SerializedName("disease")
    @Column(value = "disease")
    public String disease;
    @SerializedName("end")
    @Column(value = "end")
    public int end;
    @SerializedName("endTime")
    @Column(value = "endTime")
    public String endTime;
    /**
     * Both id and md5 are unique, so no two rows may share either; a record repeating one of them
     * conflicts with the stored row on insert.
     */
    @SerializedName("id")
    @Column(value = COLUMN_ID)
    @Unique
    public String id;
    @SerializedName("imgUrl")
    @Column(value = "imgUrl")
    public String imgUrl;
    @SerializedName("isCollect")
    @Column(value = "isCollect")
    public int isCollect;
    @SerializedName("isOwn")
    @Column(value = "isOwn")
    public int isOwn;

    @SerializedName("md5")
    @Column(value = COLUMN_MD5)
    @Unique
    public String md5;
    @SerializedName("month")
    @Column(value = COLUMN_MONTH)
    public int month;
    @SerializedName("size")
    @Column(value = "size")
    public long size;
    @SerializedName("start")
    @Column(value = "start")
    public int start;
    @SerializedName("startTime")
    @Column(value = COLUMN_START_TIME)
    public String startTime;
    @SerializedName("type")
    @Column(value = "type")
    public String type;
    /**
     * Kept as a string here and copied as such into ECGInfo.
     */
    @SerializedName("updateImg")
    @Column(value = "updateImg")
    public String updateImg;
    @SerializedName("url")
    @Column(value = COLUMN_URL)
    public String url;
    @SerializedName("userId")
    @Column(value = COLUMN_USER_ID)
    public String userId;
    @SerializedName("year")
    @Column(value = "year")
    public int year;
    @SerializedName("isUpload")
    @Column(value = COLUMN_IS_UPLOAD)
    public boolean isUpload;
    @SerializedName("isShow")
    @Column(value = COLUMN_IS_SHOW)
    public boolean isShow;

    @PrimaryKey(AssignType.AUTO_INCREMENT)
    @Column(value = "eid")
    public int eid;
    @Column(value = COLUMN_PATH)
    public String path;
    @Column(value = COLUMN_FILTER_PATH)
    public String filterPath;

    /**
     * Object.clone makes a shallow copy. Strings are shared, which is harmless as they are
     * immutable, and eid is copied too, so the clone carries the same row key.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Reads from the webECGInfo argument, not from this, so the argument must not be null; every
     * field is carried over, with disease converted.
     */
    public ECGInfo getECGInfo(WebECGInfo webECGInfo) {
        ECGInfo ecgInfo = new ECGInfo();
        ecgInfo.eid = webECGInfo.eid;
        ecgInfo.md5 = webECGInfo.md5;
        ecgInfo.id = webECGInfo.id;
        ecgInfo.userId = webECGInfo.userId;
        ecgInfo.startTime = webECGInfo.startTime;
        ecgInfo.endTime = webECGInfo.endTime;
        ecgInfo.year = webECGInfo.year;
        ecgInfo.month = webECGInfo.month;
        ecgInfo.day = webECGInfo.day;
        ecgInfo.updateImg = webECGInfo.updateImg;
        ecgInfo.dataUrl = webECGInfo.dataUrl;
        ecgInfo.path = webECGInfo.path;
        ecgInfo.filterPath = webECGInfo.filterPath;
        ecgInfo.size = webECGInfo.size;
        // The anonymous TypeToken subclass keeps the generic ArrayList<Disease> type, which a
        // plain class literal would lose to erasure.
        Type listType = new TypeToken<ArrayList<Disease>>() {
        }.getType();
        // Gson returns null when disease is null or empty and throws JsonSyntaxException on
        // malformed text, so a bad stored value makes the whole conversion fail.
        ecgInfo.disease = new Gson().fromJson(webECGInfo.disease, listType);
        ecgInfo.imgUrl = webECGInfo.imgUrl;
        ecgInfo.url = webECGInfo.url;
        ecgInfo.analysis = webECGInfo.analysis;
        ecgInfo.counselStatus = webECGInfo.counselStatus;
        ecgInfo.counselId = webECGInfo.counselId;
        ecgInfo.isOwn = webECGInfo.isOwn;
        ecgInfo.dataRemark = webECGInfo.dataRemark;
        ecgInfo.isCollect = webECGInfo.isCollect;
        ecgInfo.createDay = webECGInfo.createDay;
        ecgInfo.type = webECGInfo.type;
        ecgInfo.start = webECGInfo.start;
        ecgInfo.end = webECGInfo.end;
        ecgInfo.comfidence = webECGInfo.comfidence;
        ecgInfo.isShow = webECGInfo.isShow;
        ecgInfo.isUpload = webECGInfo.isUpload;
        return ecgInfo;
    }

}
