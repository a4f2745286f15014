/*
 * Tracks which device is connecting and which is current, and routes reads and sends to
 * BTController or BLEController according to that type. The state lives in static fields and is
 * reached through the singleton from getManager. setCurrentDevice must be given an XJKDevice type
 * constant before getCurrentDevice, getCurrentDeviceType or send can reach a controller.
 * releaseCurrentDevice makes both controllers release and resets the type to DEVICE_NONE, after
 * which those calls return null, return XJK_DEVICE_NO_DEVICE or send nothing. getLastDeviceInfo is
 * a separate static lookup over the stored bound devices.
 */
package com.garvefen.hp.device;

import android.text.TextUtils;

import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.ble.BLEController;
import com.garvefen.hp.bt.packet.BasePacket;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.utils.StringUtils;

import java.util.List;

public class XJKDeviceManager {

    private final String TAG = getClass().getSimpleName();

    /**
     * DEVICE_NONE is also the reset value of mCurrentDeviceType, which the methods below compare
     * against XJKDevice type constants rather than these.
     */
    public static final int DEVICE_NONE = -1;
    public static final int DEVICE_BT   = 0;
    public static final int DEVICE_BLE  = 1;

    private static int mConnectingType = DEVICE_NONE;
    private static int mCurrentDeviceType = DEVICE_NONE;

    /**
     * Defaults to DEVICE_BT; the accessors below synchronize on the manager.
     */
    int mLastConnectingDevice = XJKDeviceManager.DEVICE_BT;

    public synchronized int getLastConnectingDevice() {
        return mLastConnectingDevice;
    }

    public synchronized void setLastConnectingDevice(int mLastConnectingDevice) {
        this.mLastConnectingDevice = mLastConnectingDevice;
    }

    private XJKDeviceManager() {
    }

    /**
     * 开始绑定设备
     */
    public volatile boolean mIsBinding = false;

    /**
     * 开始手表切换
     */
    public volatile boolean mIsSwitching = false;

    /**
     * 设置当前连接的设备
     */
    public void setCurrentDevice(int device) {
        // Logs the previous type, since the assignment comes after the log.
        XJKLog.d(TAG, "mCurrentDeviceType = " + mCurrentDeviceType);
        mCurrentDeviceType = device;
    }

    /**
     * 释放当前连接的设备
     */
    public void releaseCurrentDevice() {
        // Both controllers are released whatever the current type is, before the type is cleared.
        BTController.getInstance().releaseBeforeConnect();
        BLEController.getController().releaseBeforeConnect();
        mCurrentDeviceType = DEVICE_NONE;
    }

    /**
     * 设置正在连接的设备
     */
    public void setConnecting(int device) {
        XJKLog.i(TAG, "当前连接设备类型：" + device);
        mConnectingType = device;
    }

    /**
     * 获取正在连接的设备类型
     */
    public int getConnectingType() {
        return mConnectingType;
    }

    /**
     * 当前设备
     */
    public WatchInfoPacket getCurrentDevice() {
        WatchInfoPacket info = null;
        // JKWEAR and JKCARE go to BTController and the two TXJ types go to BLEController; any
        // other value returns null.
        if (mCurrentDeviceType == XJKDevice.XJK_DEVICE_JKWEAR || mCurrentDeviceType == XJKDevice.XJK_DEVICE_JKCARE) {
            info = BTController.getInstance().getCurrentDevice();
        } else if (mCurrentDeviceType == XJKDevice.XJK_DEVICE_TXJ_RXD || mCurrentDeviceType == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
            info = BLEController.getController().getCurrentDevice();
        }
        return info;
    }

    /**
     * 当前设备类型
     */
    public int getCurrentDeviceType() {
        WatchInfoPacket mInfo = null;
        if (mCurrentDeviceType == XJKDevice.XJK_DEVICE_JKWEAR || mCurrentDeviceType == XJKDevice.XJK_DEVICE_JKCARE) {
            mInfo = BTController.getInstance().getCurrentDevice();
        } else if (mCurrentDeviceType == XJKDevice.XJK_DEVICE_TXJ_RXD || mCurrentDeviceType == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
            mInfo = BLEController.getController().getCurrentDevice();
        }

        if (mInfo != null) {
            // Uses the reported name unless it is invalid or equals the invalid placeholder, else
            // falls back to the id, then maps that string to a type; a packet with an invalid name
            // is thus classified by its id.
            String strId = (!DeviceInfo.isValueInvalid(mInfo.name) && !StringUtils.equals(mInfo.name, DeviceInfo.STR_INVALID_VALUE)) ? mInfo.name : mInfo.id;
            return XJKDevice.getDeviceTypeById(strId);
        } else {
            return XJKDevice.XJK_DEVICE_NO_DEVICE;
        }
    }

    /**
     * 当前蓝牙发送
     */
    public void send(BasePacket cmd) {
        // Packets go to BTController only for the two classic types; for any other type the
        // command is dropped without notice.
        if (mCurrentDeviceType == XJKDevice.XJK_DEVICE_JKWEAR || mCurrentDeviceType == XJKDevice.XJK_DEVICE_JKCARE) {
            BTController.getInstance().send(cmd);
        }
    }

    /**
     * 当前蓝牙发送
     */
    public void send(byte[] cmd) {
        // Raw bytes are sent only when the type is TXJ_RXD; for every other type, TXJ3_RXD
        // included, they are dropped.
        if (mCurrentDeviceType == XJKDevice.XJK_DEVICE_TXJ_RXD) {
            BLEController.getController().sendCommand(cmd);
        }
    }

    /**
     * Holder class: the manager is created when Creater is first initialized, which happens on the
     * first getManager call, and the JVM runs that initialization only once.
     */
    static class Creater {
        static XJKDeviceManager manager = new XJKDeviceManager();
    }

    public static XJKDeviceManager getManager() {
        return Creater.manager;
    }

    /**
     * 获取最后一次绑定的设备信息
     */
    public static DeviceInfo getLastDeviceInfo() {
        // Reads the id saved under last_bind_device; when it is empty or no stored record matches
        // it, the lookup falls back to the bound-device list.
        String deviceId = SharedUtils.getString("last_bind_device");
        DeviceInfo info = null;
        if (!TextUtils.isEmpty(deviceId)) {
            info = LocalModel.getDeviceInfo(deviceId);
        }

        if (info == null) {
            List<DeviceInfo> infoList = LocalModel.getAllBoundDevices();
            if (infoList != null && infoList.size() > 0) {
                // Prefers a device whose isCurrentConnectDevice is 1, otherwise the first in the
                // list; the result is null when the list is empty or missing.
                for (DeviceInfo deviceInfo : infoList) {
                    if (deviceInfo.isCurrentConnectDevice == 1) {
                        return deviceInfo;
                    }
                }

                info = infoList.get(0);
            }
        }

        return info;
    }
}
