/*
 * Describes one downloadable update package: its id, app id, version code and text, download url,
 * creation time, md5 and force-update flag. Gson reads it from JSON, and LiteOrm stores it keyed
 * by md5. fileBreakPoint is stored locally with each row and has no JSON key annotation.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.enums.AssignType;

public class SyncDataInfo {

    /**
     * Column names shared by the annotations below and by any query, so a rename here changes both
     * together.
     */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_APP_ID = "app_id";
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_VERSION = "version";
    public static final String COLUMN_INFO = "info";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_CREATE_TIME = "create_time";
    public static final String COLUMN_MD5 = "md5";
    public static final String COLUMN_FILE_BREAK_POINT = "file_break_point";
    public static final String COLUMN_FORCE_UPDATE = "force_update";

    @Column(COLUMN_ID)
    @SerializedName("id")
    public String id;

    @Column(COLUMN_APP_ID)
    @SerializedName("appId")
    public String appId;

    @Column(COLUMN_CODE)
    @SerializedName("code")
    public int code;

    @Column(COLUMN_VERSION)
    @SerializedName("version")
    public String version;

    @Column(COLUMN_INFO)
    @SerializedName("info")
    public String info;

    @Column(COLUMN_URL)
    @SerializedName("url")
    public String url;

    @Column(COLUMN_CREATE_TIME)
    @SerializedName("createTime")
    public String createTime;

    /**
     * md5 is the caller-set key, so there is one row per distinct file hash, and a record without
     * an md5 has no key to be saved under.
     */
    @PrimaryKey(AssignType.BY_MYSELF)
    @Column(COLUMN_MD5)
    @SerializedName("md5")
    public String md5;

    /**
     * Gson fills this only from a fileBreakPoint key, so a record fresh from the server holds 0.
     */
    @Column(COLUMN_FILE_BREAK_POINT)
    public long fileBreakPoint;//下载文件的断点

    //强制更新
    @Column(COLUMN_FORCE_UPDATE)
    @SerializedName("forceUpdate")
    public int forceUpdate;

    /**
     * fileBreakPoint and forceUpdate are left out of this text.
     */
    @Override
    public String toString() {
        return "SyncDataInfo{" +
                "id='" + id + '\'' +
                ", appId='" + appId + '\'' +
                ", code=" + code +
                ", version='" + version + '\'' +
                ", info='" + info + '\'' +
                ", url='" + url + '\'' +
                ", createTime='" + createTime + '\'' +
                ", md5='" + md5 + '\'' +
                '}';
    }
}
