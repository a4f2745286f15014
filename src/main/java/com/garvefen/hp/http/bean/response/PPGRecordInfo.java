/*
 * Describes one PPG measurement record: its owner, its time span, file and report locations,
 * analysis state and summary results. Gson fills it from JSON by the @SerializedName keys, and
 * LiteOrm stores it by the @Column names. The local key eid is kept apart from the server id. The
 * three path fields at the end have no JSON key annotation, so Gson matches them by field name.
 * toString renders most of the fields into one line.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Unique;
import com.litesuits.orm.db.enums.AssignType;

import java.io.Serializable;

public class PPGRecordInfo implements Serializable {

    /**
     * Names of the userId and id columns, for queries that filter by user or by server id.
     */
    public static final String COLNUM_USERID = "userId";
    public static final String COLUMN_ID = "id";

    /**
     * The server's JSON key id goes to the field below, not to eid, so a record built from JSON
     * has eid 0 until the database assigns one on insert.
     */
    @PrimaryKey(AssignType.AUTO_INCREMENT)
    @Column("eid")
    public int eid;

    /**
     * The server id is unique in the table, so two stored records cannot share an id even though
     * each one has its own eid.
     */
    @SerializedName("id")
    @Column("id")
    @Unique
    public String id;
    @SerializedName("type")
    @Column("type")
    public String type;
    @SerializedName("userId")
    @Column("userId")
    public String userId;
    @SerializedName("userName")
    @Column("userName")
    public String userName;
    @SerializedName("userPhoneNumber")
    @Column("userPhoneNumber")
    public String userPhoneNumber;
    @SerializedName("secretKeyId")
    @Column("secretKeyId")
    public String secretKeyId;
    @SerializedName("startTime")
    @Column("startTime")
    public String startTime;
    @SerializedName("endTime")
    @Column("endTime")
    public String endTime;
    @SerializedName("fileName")
    @Column("fileName")
    public String fileName;
    @SerializedName("reportName")
    @Column("reportName")
    public String reportName;
    @SerializedName("url")
    @Column("url")
    public String url;
    @SerializedName("analysis")
    @Column("analysis")
    public int analysis;
    @SerializedName("iAFTotalTime")
    @Column("iAFTotalTime")
    public String iAFTotalTime;
    @SerializedName("deviceTypeVer")
    @Column("deviceTypeVer")
    public String deviceTypeVer;

    /**
     * The durations and the AF ratio are kept as the strings received; callers must parse them
     * when they need numbers.
     */
    @SerializedName("ppgAllTime")
    @Column("ppgAllTime")
    public String ppgAllTime;
    @SerializedName("ppgValidAllTime")
    @Column("ppgValidAllTime")
    public String ppgValidAllTime;
    @SerializedName("ppgAFRatio")
    @Column("ppgAFRatio")
    public String ppgAFRatio;
    @SerializedName("doctorReviseResult")
    @Column("doctorReviseResult")
    public String doctorReviseResult;


    @SerializedName("sex")
    @Column("sex")
    public int sex;
    @SerializedName("birthday")
    @Column("birthday")
    public String birthday;

    @SerializedName("path")
    @Column("path")
    public String path;

    @SerializedName("filterPath")
    @Column("filterPath")
    public String filterPath;

    @SerializedName("grnpath")
    @Column("grnpath")
    public String grnpath;

    /**
     * The text is built by concatenation, so null fields appear as null. ppgAllTime,
     * ppgValidAllTime and ppgAFRatio print without quotes, and path, filterPath and grnpath are
     * not printed. A record with only id a1 set starts PPGRecordInfo{eid=0, id='a1', type='null'.
     */
    @Override
    public String toString() {
        return "PPGRecordInfo{" +
                "eid=" + eid +
                ", id='" + id + '\'' +
                ", type='" + type + '\'' +
                ", userId='" + userId + '\'' +
                ", userName='" + userName + '\'' +
                ", userPhoneNumber='" + userPhoneNumber + '\'' +
                ", secretKeyId='" + secretKeyId + '\'' +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", fileName='" + fileName + '\'' +
                ", reportName='" + reportName + '\'' +
                ", url='" + url + '\'' +
                ", analysis=" + analysis +
                ", iAFTotalTime='" + iAFTotalTime + '\'' +
                ", deviceTypeVer='" + deviceTypeVer + '\'' +
                ", ppgAllTime=" + ppgAllTime +
                ", ppgValidAllTime=" + ppgValidAllTime +
                ", ppgAFRatio=" + ppgAFRatio +
                ", doctorReviseResult='" + doctorReviseResult + '\'' +
                ", sex=" + sex +
                ", birthday='" + birthday + '\'' +
                '}';
    }
}
