package com.garvefen.hp.entity;

import android.bluetooth.BluetoothDevice;

/**
 * A bound device as the server sends it (queryWatch) and as the lists and connect code pass it
 * around. Every field starts at the DeviceInfo sentinel, so DeviceInfo.copyFromBtInfo only takes
 * the values that were really set, and a new BTInfo has an invalid id.
 */
public class BTInfo {
    public String id = DeviceInfo.STR_INVALID_VALUE;
    public String userId = DeviceInfo.STR_INVALID_VALUE;
    //设备号
    public String number = DeviceInfo.STR_INVALID_VALUE;
    public int type = DeviceInfo.INVALID_VALUE;
    public String model = DeviceInfo.STR_INVALID_VALUE;
    //蓝牙mac地址
    public String address = DeviceInfo.STR_INVALID_VALUE;
    public String name = DeviceInfo.STR_INVALID_VALUE;
    public String version = DeviceInfo.STR_INVALID_VALUE;
    public int activateVipStatus = DeviceInfo.INVALID_VALUE;
    public long vipInvaildTime = DeviceInfo.INVALID_VALUE;
    public long activateTime = DeviceInfo.INVALID_VALUE;
    public String activateUserId = DeviceInfo.STR_INVALID_VALUE;
    public int isCurrentConnectDevice = DeviceInfo.INVALID_VALUE;
    public String userDeviceId = DeviceInfo.STR_INVALID_VALUE;
    public int macType = DeviceInfo.INVALID_VALUE;
    public String addTime = DeviceInfo.STR_INVALID_VALUE;
    public int recordStatus = DeviceInfo.INVALID_VALUE;
    public int saleFlag = DeviceInfo.INVALID_VALUE;
    //设备使用者姓名、电话
    public String useName = DeviceInfo.STR_INVALID_VALUE;
    public String usePhone = DeviceInfo.STR_INVALID_VALUE;
    //复位标志
    public int initFlag = DeviceInfo.INVALID_VALUE;

    /**
     * Same rule as DeviceInfo.checkDevice: with no name only the paired device's name is compared,
     * otherwise name and address must both match. pairedDevice must not be null.
     */
    public boolean checkDevice(BluetoothDevice pairedDevice) {
        return name == null ? pairedDevice.getName() == null
                : name.equals(pairedDevice.getName()) && pairedDevice.getAddress() != null && pairedDevice.getAddress().equals(address);
    }

    public int getResetFlag() {
        return initFlag;
    }

    public String getUseName() {
        return useName;
    }

    public String getUsePhone() {
        return usePhone;
    }

    @Override
    public String toString() {
        return "BTInfo{" +
                "id='" + id + '\'' +
                ", userId='" + userId + '\'' +
                ", number='" + number + '\'' +
                ", type=" + type +
                ", model='" + model + '\'' +
                ", address='" + address + '\'' +
                ", name='" + name + '\'' +
                ", version='" + version + '\'' +
                ", activateVipStatus=" + activateVipStatus +
                ", vipInvaildTime=" + vipInvaildTime +
                ", activateTime=" + activateTime +
                ", activateUserId='" + activateUserId + '\'' +
                ", isCurrentConnectDevice=" + isCurrentConnectDevice +
                ", userDeviceId='" + userDeviceId + '\'' +
                ", macType=" + macType +
                ", addTime='" + addTime + '\'' +
                ", recordStatus=" + recordStatus +
                ", saleFlag=" + saleFlag +
                ", useName='" + useName + '\'' +
                ", usePhone='" + usePhone + '\'' +
                ", initFlag=" + initFlag +
                '}';
    }
}
