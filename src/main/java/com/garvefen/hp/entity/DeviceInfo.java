/*
 * Holds one paired device's record as both a LiteOrm row and a Gson object. Every field starts at
 * a sentinel (-1 or STR_INVALID_VALUE) that means "not yet known". copyFromBtInfo and
 * copyFromWatchPacketInfo fold a BTInfo or WatchInfoPacket into an existing record, or into a new
 * one when null is passed. They merge through the getValideValueFromSecond overloads, so a
 * sentinel in the source never overwrites a known value. getBtInfo and getWatchPacketInfo copy
 * fields back out into new objects of those types. Both merges write deviceId and number from the
 * source's number or id, which links the two sources to one record.
 */
package com.garvefen.hp.entity;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.annotation.Unique;
import com.litesuits.orm.db.enums.AssignType;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.utils.StringUtils;

@Table("table_device_info")
public class DeviceInfo {
    public final static String COLUMN_ID = "deviceId";
    public final static String COLUMN_USER_ID = "userId";
    public final static String COLUMN_NUMBER = "number";
    /**
     * Sentinel for unknown numeric fields. The long overload of getValideValueFromSecond compares
     * against it, so a source value of -1 is always treated as absent.
     */
    public static int INVALID_VALUE = -1;
    /**
     * Sentinel for unknown string fields. isValueInvalid also treats null and empty as unknown,
     * while getValideValueFromSecond skips only this exact text.
     */
    public static String STR_INVALID_VALUE = "STR_INVALID_VALUE";

    /**
     * The app sets this key; it is not generated. Both merge methods fill it from the source's
     * number or id, so a record that has never been merged still carries the sentinel as its key.
     */
    @PrimaryKey(AssignType.BY_MYSELF)
    @Column(COLUMN_ID)
    public String deviceId = STR_INVALID_VALUE;

    /**
     * transient keeps Gson from writing or reading this field. copyFromBtInfo fills it from
     * BTInfo.userId.
     */
    @Column(COLUMN_USER_ID)
    public transient String userId = STR_INVALID_VALUE;

    /**
     * number and address are both unique columns, so no two rows can share either value.
     */
    @Unique
    @Column(COLUMN_NUMBER)
    public String number = STR_INVALID_VALUE;
    @Column("type")
    public int type = INVALID_VALUE;
    @Column("model")
    public String model = STR_INVALID_VALUE;
    @Unique
    @Column("address")
    public String address = STR_INVALID_VALUE;
    @Column("name")
    public String name = STR_INVALID_VALUE;
    @Column("version")
    public String version = STR_INVALID_VALUE;
    @Column("uuid")
    public int uuid = INVALID_VALUE;
    @SerializedName("d")
    @Column("adorn")
    public int adorn = INVALID_VALUE;
    @SerializedName("e")
    @Column("power")
    public int power = INVALID_VALUE;
    @SerializedName("o")
    @Column("systemTime")
    public long systemTime = INVALID_VALUE;

    @SerializedName("h")
    @Column("id")
    public String id = STR_INVALID_VALUE;
    @SerializedName("i")
    @Column("hardwareVersion")
    public String hardwareVersion = STR_INVALID_VALUE;
    @SerializedName("j")
    @Column("systemVersion")
    public String systemVersion = STR_INVALID_VALUE;
    @SerializedName("k")
    @Column("softVersion")
    public int softVersion = INVALID_VALUE;
    @SerializedName("l")
    @Column("dictVersion")
    public int dictVersion = INVALID_VALUE;
    @SerializedName("m")
    @Column("mac")
    public String mac = STR_INVALID_VALUE;
    @SerializedName("p")
    @Column("sensorHardVersion")
    public int sensorHardVersion = INVALID_VALUE;
    @SerializedName("q")
    @Column("sensorSoftVersion")
    public int sensorSoftVersion = INVALID_VALUE;

    @SerializedName("x")
    @Column("COMSensor")
    public int COMSensor = INVALID_VALUE;

    @SerializedName("r")
    @Column("launcherApkVersion")
    public int launcherApkVersion = INVALID_VALUE;
    @SerializedName("s")
    @Column("installApkVersion")
    public int installApkVersion = INVALID_VALUE;
    @SerializedName("t")
    @Column("heartRateApkVersion")
    public int heartRateApkVersion = INVALID_VALUE;
    @SerializedName("u")
    @Column("heartRateApkVerName")
    public String heartRateApkVerName = STR_INVALID_VALUE;
    /**
     * isEcg and isDebug have no sentinel and start false. The boolean merge can raise them to true
     * but can never set them back to false.
     */
    @SerializedName("f")
    @Column("isEcg")
    public boolean isEcg;
    @SerializedName("g")
    @Column("isDebug")
    public boolean isDebug;

    /**
     * The fields from here to usePhone are filled only from BTInfo by copyFromBtInfo.
     */
    @Column("activateVipStatus")
    public int activateVipStatus = INVALID_VALUE;
    @Column("vipInvaildTime")
    public long vipInvaildTime = INVALID_VALUE;
    @Column("activateTime")
    public long activateTime = INVALID_VALUE;
    @Column("activateUserId")
    public String activateUserId = STR_INVALID_VALUE;
    @Column("isCurrentConnectDevice")
    public int isCurrentConnectDevice = INVALID_VALUE;
    @Column("userDeviceId")
    public String userDeviceId = STR_INVALID_VALUE;
    @Column("macType")
    public int macType = INVALID_VALUE;
    @Column("addTime")
    public String addTime = STR_INVALID_VALUE;
    @Column("recordStatus")
    public int recordStatus = INVALID_VALUE;
    @Column("saleFlag")
    public int saleFlag = INVALID_VALUE;
    @Column("useName")
    public String useName = STR_INVALID_VALUE;
    @Column("usePhone")
    public String usePhone = STR_INVALID_VALUE;
    private int initFlag = INVALID_VALUE;


    /**
     * Matches a bonded Bluetooth device by name and address. When name is non-null, both the name
     * and the address must be equal. When name is null, the result only says whether the device's
     * name is also null, and the address is not compared. Example: name "W1" with address "A1"
     * matches a device named "W1" at "A1" but not one at "B2".
     */
    public boolean checkDevice(BluetoothDevice pairedDevice) {
        return name == null ? pairedDevice.getName() == null
                : name.equals(pairedDevice.getName()) && pairedDevice.getAddress() != null && pairedDevice.getAddress().equals(address);
    }

    /**
     * Merges btInfo into deviceInfo field by field and returns it, creating a new record when
     * deviceInfo is null; btInfo must not be null. int fields go through the long overload and are
     * cast back. The cast loses nothing, because the result is always one of the two int inputs.
     * deviceId is taken from btInfo.number, so after a merge with a valid number both fields hold
     * the same value. Example: a stored type of 3 with btInfo.type -1 keeps 3, while btInfo.type 5
     * replaces it.
     */
    public static DeviceInfo copyFromBtInfo(BTInfo btInfo, DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo();
        }
        deviceInfo.address = getValideValueFromSecond(deviceInfo.address, btInfo.address);
        deviceInfo.number = getValideValueFromSecond(deviceInfo.number, btInfo.number);
        deviceInfo.deviceId = getValideValueFromSecond(deviceInfo.deviceId, btInfo.number);
        deviceInfo.id = getValideValueFromSecond(deviceInfo.id, btInfo.id);
        deviceInfo.version = getValideValueFromSecond(deviceInfo.version, btInfo.version);
        deviceInfo.type = (int) getValideValueFromSecond(deviceInfo.type, btInfo.type);
        deviceInfo.model = getValideValueFromSecond(deviceInfo.model, btInfo.model);
        deviceInfo.userId = getValideValueFromSecond(deviceInfo.userId, btInfo.userId);
        deviceInfo.name = getValideValueFromSecond(deviceInfo.name, btInfo.name);
        deviceInfo.activateVipStatus = (int) getValideValueFromSecond(deviceInfo.activateVipStatus, btInfo.activateVipStatus);
        deviceInfo.activateTime = getValideValueFromSecond(deviceInfo.activateTime, btInfo.activateTime);
        deviceInfo.activateUserId = getValideValueFromSecond(deviceInfo.activateUserId, btInfo.activateUserId);
        deviceInfo.vipInvaildTime = getValideValueFromSecond(deviceInfo.vipInvaildTime, btInfo.vipInvaildTime);
        deviceInfo.isCurrentConnectDevice = (int) getValideValueFromSecond(deviceInfo.isCurrentConnectDevice, btInfo.isCurrentConnectDevice);
        deviceInfo.userDeviceId = getValideValueFromSecond(deviceInfo.userDeviceId, btInfo.userDeviceId);
        deviceInfo.macType = (int) getValideValueFromSecond(deviceInfo.macType, btInfo.macType);
        deviceInfo.addTime = getValideValueFromSecond(deviceInfo.addTime, btInfo.addTime);
        deviceInfo.saleFlag = (int) getValideValueFromSecond(deviceInfo.saleFlag, btInfo.saleFlag);
        deviceInfo.recordStatus = (int) getValideValueFromSecond(deviceInfo.recordStatus, btInfo.recordStatus);
        deviceInfo.useName = getValideValueFromSecond(deviceInfo.useName, btInfo.useName);
        deviceInfo.usePhone = getValideValueFromSecond(deviceInfo.usePhone, btInfo.usePhone);
        deviceInfo.initFlag = (int) getValideValueFromSecond(deviceInfo.initFlag, btInfo.initFlag);
        return deviceInfo;
    }

    /**
     * Returns s unless it equals STR_INVALID_VALUE, in which case f is kept. Example: f "v1" and s
     * "v2" give "v2"; s equal to the sentinel gives "v1".
     */
    public static String getValideValueFromSecond(String f, String s) {
        return StringUtils.equals(s, STR_INVALID_VALUE) ? f : s;
    }

    /**
     * Returns s unless it is -1, so a real source value of -1 can never overwrite f. Example: f 10
     * with s -1 gives 10; f 10 with s 0 gives 0.
     */
    public static long getValideValueFromSecond(long f, long s) {
        return s == INVALID_VALUE ? f : s;
    }

    /**
     * Acts as an OR of the two flags: the result is true if either flag is true, so a false in s
     * never clears a stored true.
     */
    public static boolean getValideValueFromSecond(boolean f, boolean s) {
        return s ? s : f;
    }

    /**
     * A broader test than the merge check: null, empty and the sentinel all count as invalid.
     */
    public static boolean isValueInvalid(String value) {
        return TextUtils.isEmpty(value) || StringUtils.equals(value, STR_INVALID_VALUE);
    }

    /**
     * Uses the same merge rule as copyFromBtInfo on watch packet fields; both deviceId and number
     * come from the packet's id. Booleans go through the OR overload, so once isDebug or isEcg is
     * true, no later packet can reset it. For example, power updates from each packet unless that
     * packet carries -1.
     */
    public static DeviceInfo copyFromWatchPacketInfo(WatchInfoPacket watchInfoPacket, DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo();
        }
        deviceInfo.deviceId = getValideValueFromSecond(deviceInfo.deviceId, watchInfoPacket.id);
        deviceInfo.number = getValideValueFromSecond(deviceInfo.number, watchInfoPacket.id);
        deviceInfo.mac = DeviceInfo.getValideValueFromSecond(deviceInfo.mac, watchInfoPacket.mac);
        deviceInfo.heartRateApkVersion = (int) getValideValueFromSecond(deviceInfo.heartRateApkVersion, watchInfoPacket.heartRateApkVersion);
        deviceInfo.name = DeviceInfo.getValideValueFromSecond(deviceInfo.name, watchInfoPacket.name);
        deviceInfo.sensorSoftVersion = (int) getValideValueFromSecond(deviceInfo.sensorSoftVersion, watchInfoPacket.sensorSoftVersion);
        deviceInfo.adorn = (int) getValideValueFromSecond(deviceInfo.adorn, watchInfoPacket.adorn);
        deviceInfo.dictVersion = (int) getValideValueFromSecond(deviceInfo.dictVersion, watchInfoPacket.dictVersion);
        deviceInfo.hardwareVersion = DeviceInfo.getValideValueFromSecond(deviceInfo.hardwareVersion, watchInfoPacket.hardwareVersion);
        deviceInfo.heartRateApkVerName = DeviceInfo.getValideValueFromSecond(deviceInfo.heartRateApkVerName, watchInfoPacket.heartRateApkVerName);
        deviceInfo.installApkVersion = (int) getValideValueFromSecond(deviceInfo.installApkVersion, watchInfoPacket.installApkVersion);
        deviceInfo.isDebug = getValideValueFromSecond(deviceInfo.isDebug, watchInfoPacket.isDebug);
        deviceInfo.isEcg = getValideValueFromSecond(deviceInfo.isEcg, watchInfoPacket.isEcg);
        deviceInfo.launcherApkVersion = (int) getValideValueFromSecond(deviceInfo.launcherApkVersion, watchInfoPacket.launcherApkVersion);
        deviceInfo.power = (int) getValideValueFromSecond(deviceInfo.power, watchInfoPacket.power);
        deviceInfo.sensorHardVersion = (int) getValideValueFromSecond(deviceInfo.sensorHardVersion, watchInfoPacket.sensorHardVersion);
        deviceInfo.softVersion = (int) getValideValueFromSecond(deviceInfo.softVersion, watchInfoPacket.softVersion);
        deviceInfo.systemTime = getValideValueFromSecond(deviceInfo.systemTime, watchInfoPacket.systemTime);
        deviceInfo.systemVersion = DeviceInfo.getValideValueFromSecond(deviceInfo.systemVersion, watchInfoPacket.systemVersion);
        deviceInfo.uuid = (int) getValideValueFromSecond(deviceInfo.uuid, watchInfoPacket.uuid);
        deviceInfo.COMSensor = (int) getValideValueFromSecond(deviceInfo.COMSensor, watchInfoPacket.COMSensor);

        return deviceInfo;
    }

    /**
     * Builds a new BTInfo from the record's current values, sentinels included. Where the record
     * has no value, the BTInfo holds -1 or STR_INVALID_VALUE.
     */
    public static BTInfo getBtInfo(DeviceInfo deviceInfo) {
        BTInfo btInfo = new BTInfo();
        btInfo.address = deviceInfo.address;
        btInfo.number = deviceInfo.number;
        btInfo.id = deviceInfo.id;
        btInfo.version = deviceInfo.version;
        btInfo.type = deviceInfo.type;
        btInfo.model = deviceInfo.model;
        btInfo.userId = deviceInfo.userId;
        btInfo.name = deviceInfo.name;
        btInfo.activateTime = deviceInfo.activateTime;
        btInfo.activateUserId = deviceInfo.activateUserId;
        btInfo.activateVipStatus = deviceInfo.activateVipStatus;
        btInfo.vipInvaildTime = deviceInfo.vipInvaildTime;
        btInfo.isCurrentConnectDevice = deviceInfo.isCurrentConnectDevice;
        btInfo.userDeviceId = deviceInfo.userDeviceId;
        btInfo.initFlag = deviceInfo.initFlag;
        return btInfo;
    }

    /**
     * The reverse of copyFromWatchPacketInfo: the packet's id is filled from number, not from
     * deviceId or id.
     */
    public static WatchInfoPacket getWatchPacketInfo(DeviceInfo deviceInfo) {
        WatchInfoPacket watchInfoPacket = new WatchInfoPacket();
        watchInfoPacket.id = deviceInfo.number;
        watchInfoPacket.mac = deviceInfo.mac;
        watchInfoPacket.heartRateApkVersion = deviceInfo.heartRateApkVersion;
        watchInfoPacket.name = deviceInfo.name;
        watchInfoPacket.sensorSoftVersion = deviceInfo.sensorSoftVersion;
        watchInfoPacket.adorn = deviceInfo.adorn;
        watchInfoPacket.dictVersion = deviceInfo.dictVersion;
        watchInfoPacket.hardwareVersion = deviceInfo.hardwareVersion;
        watchInfoPacket.heartRateApkVerName = deviceInfo.heartRateApkVerName;
        watchInfoPacket.installApkVersion = deviceInfo.installApkVersion;
        watchInfoPacket.isDebug = deviceInfo.isDebug;
        watchInfoPacket.isEcg = deviceInfo.isEcg;
        watchInfoPacket.launcherApkVersion = deviceInfo.launcherApkVersion;
        watchInfoPacket.power = deviceInfo.power;
        watchInfoPacket.sensorHardVersion = deviceInfo.sensorHardVersion;
        watchInfoPacket.softVersion = deviceInfo.softVersion;
        watchInfoPacket.systemTime = deviceInfo.systemTime;
        watchInfoPacket.systemVersion = deviceInfo.systemVersion;
        watchInfoPacket.uuid = deviceInfo.uuid;
        watchInfoPacket.COMSensor = deviceInfo.COMSensor;
        return watchInfoPacket;
    }

    /**
     * Returns initFlag, which only copyFromBtInfo ever changes.
     */
    public int getResetFlag() {
        return initFlag;
    }
}
