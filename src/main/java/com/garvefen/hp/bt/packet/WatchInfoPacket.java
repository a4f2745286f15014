/*
 * Holds the watch's status and version details, exchanged as JSON and stored as rows of
 * table_watch_info through the LiteOrm annotations. parse decodes UTF-8 JSON through JsonUtils
 * into a temporary instance and copies its fields onto this one, and read serializes this object
 * back to UTF-8 JSON. Each @SerializedName sets the short JSON key Gson uses for a field, while
 * @Column sets its database column. Fields that parse does not copy keep their current values.
 */
package com.garvefen.hp.bt.packet;

import com.google.gson.annotations.SerializedName;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.JsonUtils;

import java.nio.charset.StandardCharsets;

/**
 * 手表信息
 */

@Table("table_watch_info")
public class WatchInfoPacket extends BasePacket {

    public static int WATCH_V1 = 1;
    public static int WATCH_V2 = 2;
    public static int WATCH_V3 = 3;

    /**
     * Leaves every field at its declared default without parsing anything.
     */
    public WatchInfoPacket() {
    }

    /**
     * Fills the packet from a received JSON payload.
     */
    public WatchInfoPacket(byte[] data) {
        parse(data);
    }

    @PrimaryKey(AssignType.AUTO_INCREMENT)
    @Column("uuid")
    public int uuid = DeviceInfo.INVALID_VALUE;

    @SerializedName("d")
    @Column("adorn")
    public int adorn = DeviceInfo.INVALID_VALUE;

    @SerializedName("e")
    @Column("power")
    public int power = DeviceInfo.INVALID_VALUE;

    /**
     * The boolean flags default to false rather than to an invalid marker.
     */
    @SerializedName("f")
    @Column("isEcg")
    public boolean isEcg;

    @SerializedName("g")
    @Column("isDebug")
    public boolean isDebug;

    @SerializedName("o")
    @Column("systemTime")
    public long systemTime = DeviceInfo.INVALID_VALUE;

    @SerializedName("h")
    @Column("id")
    public String id = DeviceInfo.STR_INVALID_VALUE;

    @SerializedName("i")
    @Column("hardwareVersion")
    public String hardwareVersion = DeviceInfo.STR_INVALID_VALUE;

    @SerializedName("j")
    @Column("systemVersion")
    public String systemVersion = DeviceInfo.STR_INVALID_VALUE;

    @SerializedName("k")
    @Column("softVersion")
    public int softVersion = DeviceInfo.INVALID_VALUE;

    @SerializedName("l")
    @Column("dictVersion")
    public int dictVersion = DeviceInfo.INVALID_VALUE;

    @SerializedName("m")
    @Column("mac")
    public String mac = DeviceInfo.STR_INVALID_VALUE;

    /**
     * Deprecated, but still read from key n, stored in its column and copied by parse.
     */
    @Deprecated
    @SerializedName("n")
    @Column("name")
    public String name = DeviceInfo.STR_INVALID_VALUE;

    @SerializedName("p")
    @Column("sensorHardVersion")
    public int sensorHardVersion = DeviceInfo.INVALID_VALUE;

    @SerializedName("q")
    @Column("sensorSoftVersion")
    public int sensorSoftVersion = DeviceInfo.INVALID_VALUE;

    @SerializedName("r")
    @Column("launcherApkVersion")
    public int launcherApkVersion = DeviceInfo.INVALID_VALUE;

    @SerializedName("s")
    @Column("installApkVersion")
    public int installApkVersion = DeviceInfo.INVALID_VALUE;

    @SerializedName("t")
    @Column("heartRateApkVersion")
    public int heartRateApkVersion = DeviceInfo.INVALID_VALUE;

    @SerializedName("u")
    @Column("heartRateApkVerName")
    public String heartRateApkVerName = DeviceInfo.STR_INVALID_VALUE;

    //手表是否配置过wifi
    @SerializedName("v")
    @Column("hasConfigWifi")
    public String hasConfigWifi = DeviceInfo.STR_INVALID_VALUE;

    //系统版本号
    @SerializedName("w")
    @Column("systemVersionCode")
    public String systemVersionCode = DeviceInfo.STR_INVALID_VALUE;

    /**
     * Defaults to 0 rather than DeviceInfo.INVALID_VALUE; its JSON key is x.
     */
    @SerializedName("x")
    @Column("COMSensor")
    public int COMSensor = 0;

    /**
     * Uses the full word check as both JSON key and column name; parse copies it, but toString
     * leaves it out.
     */
    @SerializedName("check")
    @Column("check")
    public int check;

    //txj固件版本
    @Column("txjVersion")
    public String txjVersion = DeviceInfo.STR_INVALID_VALUE;

    //txj佩戴状态
    @Column("txjLeadStatus")
    public byte txjLeadStatus;

    //表示设备是否在睡眠中 这里不需要存数据库
    public boolean deviceIsSleep = false;

    @Override
    public void parse(byte[] data) {
        // Decoded as UTF-8, the charset read writes.
        String watchInfo = new String(data, StandardCharsets.UTF_8);
        XJKLog.d(WatchInfoPacket.class.getSimpleName(), "watchInfo json = " + watchInfo);
        // The result is a separate instance, and only the fields assigned below move onto this
        // one, so uuid, txjVersion, txjLeadStatus and deviceIsSleep keep their current values.
        WatchInfoPacket watchInfoPacket = JsonUtils.fromJson(watchInfo, WatchInfoPacket.class);

        adorn = watchInfoPacket.adorn;
        power = watchInfoPacket.power;
        isDebug = watchInfoPacket.isDebug;
        isEcg = watchInfoPacket.isEcg;

        id = watchInfoPacket.id;
        mac = watchInfoPacket.mac;
        name = watchInfoPacket.name;
        dictVersion = watchInfoPacket.dictVersion;

        systemTime = watchInfoPacket.systemTime;
        systemVersion = watchInfoPacket.systemVersion;
        softVersion = watchInfoPacket.softVersion;
        hardwareVersion = watchInfoPacket.hardwareVersion;

        heartRateApkVersion = watchInfoPacket.heartRateApkVersion;
        installApkVersion = watchInfoPacket.installApkVersion;
        launcherApkVersion = watchInfoPacket.launcherApkVersion;

        sensorHardVersion = watchInfoPacket.sensorHardVersion;
        sensorSoftVersion = watchInfoPacket.sensorSoftVersion;
        heartRateApkVerName = watchInfoPacket.heartRateApkVerName;
        hasConfigWifi = watchInfoPacket.hasConfigWifi;
        systemVersionCode = watchInfoPacket.systemVersionCode;
        COMSensor = watchInfoPacket.COMSensor;
        check = watchInfoPacket.check;
        // Logs the full toString, including id and mac.
        XJKLog.i("WatchInfoPacket", "手表信息:" + toString());
    }

    @Override
    public byte[] read() {
        // Encodes as UTF-8, the charset parse expects.
        return JsonUtils.toJson(this).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public byte getType() {
        return PacketType.WATCH_INFO;
    }

    @Override
    public String toString() {
        // Lists most fields for logging; check, systemVersionCode, the txj fields and
        // deviceIsSleep are left out.
        return "WatchInfoPacket{" +
                "uuid=" + uuid +
                ", adorn=" + adorn +
                ", power=" + power +
                ", isEcg=" + isEcg +
                ", isDebug=" + isDebug +
                ", systemTime=" + systemTime +
                ", id='" + id + '\'' +
                ", hardwareVersion='" + hardwareVersion + '\'' +
                ", systemVersion='" + systemVersion + '\'' +
                ", softVersion=" + softVersion +
                ", dictVersion=" + dictVersion +
                ", mac='" + mac + '\'' +
                ", name='" + name + '\'' +
                ", sensorHardVersion=" + sensorHardVersion +
                ", sensorSoftVersion=" + sensorSoftVersion +
                ", launcherApkVersion=" + launcherApkVersion +
                ", installApkVersion=" + installApkVersion +
                ", heartRateApkVersion=" + heartRateApkVersion +
                ", heartRateApkVerName='" + heartRateApkVerName + '\'' +
                ", hasConfigWifi='" + hasConfigWifi + '\'' +
                ", COMSensor='" + COMSensor + '\'' +
                '}';
    }

}
