/*
 * Holds one record of device link statistics, stored in a LiteOrm table and converted to JSON by
 * Gson. Several fields have different column names and JSON keys, so any rename must keep the Java
 * field, the column and the JSON key in step.
 */
package com.garvefen.hp.bt;

import com.google.gson.annotations.SerializedName;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;

@Table("link_bt_statistical_table")
public class DeviceInfoEntity {
    /**
     * Success codes; isSuccess is a plain int, and nothing in this class limits it to these
     * values.
     */
    public static final int FAILED = 0;

    public static final int SUCCESS = 1;

    /**
     * Network kind codes; networkState is a plain int, and nothing in this class limits it to
     * these values.
     */
    public static final int NET_WIFI_24G = 0;
    public static final int NET_WIFI_5G = 1;
    public static final int NET_NET = 2;
    public static final int NET_NONE = 3;

    /**
     * LiteOrm assigns this on insert; with no SerializedName, Gson uses the field name id as the
     * key.
     */
    @PrimaryKey(AssignType.AUTO_INCREMENT)
    @Column("id")
    public long id;

    @SerializedName("uid")
    @Column("uid")
    public String uid;

    @SerializedName("deviceName")
    @Column("deviceName")
    public String deviceName;

    @SerializedName("power")
    @Column("power")
    public double power;

    @SerializedName("isNeedBound")
    @Column("isNeedBound")
    public int isNeedBound;

    /**
     * The JSON keys name the three timestamps as search, connect and reply starts, while the
     * columns are st1 to st3.
     */
    @SerializedName("stSearch")
    @Column("st1")
    public long startTime1;

    @SerializedName("stConnect")
    @Column("st2")
    public long startTime2;

    @SerializedName("stReply")
    @Column("st3")
    public long startTime3;

    /**
     * Durations for the same three phases, stored as int, while totalTime is a long.
     */
    @SerializedName("dtSearch")
    @Column("t1")
    public int time1;

    @SerializedName("dtConnect")
    @Column("t2")
    public int time2;

    @SerializedName("dtReply")
    @Column("t3")
    public int time3;

    @SerializedName("totalTime")
    @Column("total")
    public long totalTime;

    @SerializedName("isSuccess")
    @Column("success")
    public int isSuccess;

    @SerializedName("phoneBrand")
    @Column("phoneBrand")
    public String phoneBrand;

    @SerializedName("networkState")
    @Column("networkState")
    public int networkState;

    /**
     * Prints Java field names, not column or JSON names; startTime1, for example, is column st1
     * and key stSearch.
     */
    @Override
    public String toString() {
        return "DeviceInfoEntity{" +
                "id=" + id +
                ", uid='" + uid + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", power=" + power +
                ", isNeedBound=" + isNeedBound +
                ", startTime1=" + startTime1 +
                ", startTime2=" + startTime2 +
                ", startTime3=" + startTime3 +
                ", time1=" + time1 +
                ", time2=" + time2 +
                ", time3=" + time3 +
                ", totalTime=" + totalTime +
                ", isSuccess=" + isSuccess +
                ", phoneBrand='" + phoneBrand + '\'' +
                ", networkState=" + networkState +
                '}';
    }
}
