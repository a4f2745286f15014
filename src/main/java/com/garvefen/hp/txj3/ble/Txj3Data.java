/*
 * Decodes notifications that arrive from the TXJ3 device over BLE. parseResult switches on the
 * first byte, the message type, and hands the whole array to a parser. Depending on the type, the
 * parser forwards a Txj3InfoBean to the controller's onTxj3InfoBean, posts an EventBus event,
 * stores a preference, or updates static fields. Those static fields (lead configuration,
 * connection type, app version) outlive any one instance and are read by UI code such as
 * UploadSettingDialog. Unless a binding is in progress, the constructor also starts a sync that
 * sends the stored user id three seconds later.
 */
package com.garvefen.hp.txj3.ble;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.mivatec.lororutil.flyweight.ObjectPool;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.ble.BLEController;
import com.garvefen.hp.ble.BLEObserverCenter;
import com.garvefen.hp.ble.BLEState;
import com.garvefen.hp.ble.BLE_Utils_;
import com.garvefen.hp.ble.connect.BLEConnector;
import com.garvefen.hp.bt.packet.TXJ3AppVersionInfoPackage;
import com.garvefen.hp.bt.packet.WatchWifiEndResponsePacket;
import com.garvefen.hp.bt.packet.WatchWifiListResponsePacket;
import com.garvefen.hp.bt.packet.WatchWifiSuccessResponsePacket;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.txj3.ble.bean.Txj3InfoBean;
import com.garvefen.hp.txj3.ble.bean.Txj3LeedsBean;
import com.garvefen.hp.utils.CommonUtils;
import com.garvefen.hp.utils.ThreadPoolUtils;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

public class Txj3Data implements BLEController.BLEControllerData {

    /*电量*/
    public static final byte BLE_MSG_TYPE_POWER = 0x0e;
    /*绑定*/
    public static final byte BLE_MSG_TYPE_BIND = 0x32;
    /*连接方式设置返回*/
    public static final byte BLE_MSG_TYPE_CONNECT_TYPE = 0x33;
    /*标记点返回*/
    public static final byte BLE_MSG_TYPE_MARK_RETURN_MAC = (byte) 0x98;
    public static final byte BLE_MSG_TYPE_MARK_DATA_DEVICE_READ_STATUS = (byte) 0x96;
    /*导联*/
    public static final byte BLE_MSG_TYPE_MULTI_CHANNEL_BASE_CONFIG = 0x2d;
    /*导联脱落*/
    public static final byte BLE_MSG_TYPE_LEEDS_OFF = (byte) 0x97;

    public static final byte BLE_MSG_TYPE_SOFT_VERSION = 0x1d;  // 设备APP版本号
    public static final byte BLE_MSG_TYPE_WIFI_LIST = 0x7a;
    public static final byte BLE_MSG_TYPE_WIFI_LIST_END = 0x7b;
    public static final byte BLE_MSG_TYPE_SET_WIFI_RESPONSE = 0x7d;

    public static final byte BLE_MSG_TYPE_PACEMAKER_SET = 0x30;  //起搏响应设定

    private final Handler mHandler = ObjectPool.getInstance().getHandler();

    private static final String TAG = "BLEController." +  Txj3Data.class.getSimpleName();

    private final BLEController bleController;

    /**
     * Replaced by every multi-channel config message; null until the first one arrives.
     */
    private static Txj3LeedsBean txj3LeedsBean;

    /**
     * Starts at 0 and is set only by parseConnect.
     */
    private static int connectType;

    /**
     * Null until a version message arrives; the getter reports "--" in that case.
     */
    private static String appVersion;

    public static Txj3LeedsBean getCurrentLeedsInfo() {
        return txj3LeedsBean;
    }

    public static int getConnectType() {
        return connectType;
    }

    public static String getAppVersion() {
        return appVersion == null ? "--" : appVersion;
    }

    public Txj3Data(@NonNull final BLEController controller) {
        bleController = controller;

        // Sync is skipped while XJKDeviceManager is in the middle of binding.
        if (!XJKDeviceManager.getManager().mIsBinding) {
            //非绑定过程中才同步数据
            sycData();
        }
    }

    @Override
    public void parseResult(byte[] result) {
        if (XJKApplication.debug) {
            XJKLog.i(TAG, "parseResult, result:" + BLE_Utils_.bytesToHexString(result));
        }
        // A null message is ignored. An empty array fails at result[0] and is caught below.
        if (result == null) {
            XJKLog.i(TAG, "parseResult 错误的消息，不处理");
            return;
        }

        XJKLog.w(TAG, BLE_Utils_.bytesToHexString(result));

        // Any parser exception, such as an index past the end of a short array, is caught and
        // logged here instead of propagating. Types not listed in the switch are silently dropped.
        try {
            switch (result[0]) {
                //导联脱落
                case BLE_MSG_TYPE_LEEDS_OFF:
                    parseLeedsOff(result);
                    break;
                //导联
                case BLE_MSG_TYPE_MULTI_CHANNEL_BASE_CONFIG:
                    parseLeeds(result);
                    break;
                //标记点
                case BLE_MSG_TYPE_MARK_RETURN_MAC:
                    parseMarkMack(result);
                    break;
                case BLE_MSG_TYPE_MARK_DATA_DEVICE_READ_STATUS:
                    parseMark(result);
                    break;
                //电量
                case BLE_MSG_TYPE_POWER:
                    parsePower(result);
                    break;
                //绑定启动
                case BLE_MSG_TYPE_BIND:
                    parseBind(result);
                    break;
                //连接方式
                case BLE_MSG_TYPE_CONNECT_TYPE:
                    parseConnect(result);
                    break;
                //wifi
                case BLE_MSG_TYPE_WIFI_LIST:
                    parseWifi(result);
                    break;
                //wifi结束
                case BLE_MSG_TYPE_WIFI_LIST_END:
                    parseWifiEnd(result);
                    break;
                case BLE_MSG_TYPE_SET_WIFI_RESPONSE:
                    parseWifiResponse(result);
                    break;
                //app版本号
                case BLE_MSG_TYPE_SOFT_VERSION:
                    parseAppVersion(result);
                    break;
                //起搏响应
                case BLE_MSG_TYPE_PACEMAKER_SET:
                    parsePacemakerSet(result);
                    break;
            }
        } catch (Exception e) {
            XJKLog.e(TAG, "parseResult e:", e);
        }
    }

    @Override
    public void setUserInfo(DeviceInfo deviceInfo) {
        //不需要实现
    }

    @Override
    public boolean sendCommand(byte[] command) {
        // A null command returns false without writing; otherwise the result is whatever
        // writeCommand reports.
        if (command == null) {
            XJKLog.i(TAG, "sendCommand command is null");
            return false;
        }
        return BLEConnector.getBleManager().writeCommand(command);
    }

    private void sycData() {
        if (BLEController.isConnected()) {
            if (XJKDeviceManager.getManager().getConnectingType() == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
                // Runs on the thread pool so the three-second wait does not block the caller. If
                // the sleep is interrupted, the stack trace is printed and the user id is sent at
                // once.
                ThreadPoolUtils.execute(() -> {
                    //延迟3秒后再发送用户id
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    String userId = SharedUtils.getString("key_user_id");
                    // The user id is read from preferences and sent with type 1.
                    boolean result2 = BLEController.getController().sendCommand(Txj3SendCommand.commandUserId(userId, 1));
                    if (!result2) {
                        XJKLog.i(TAG, "BLE userId fail:1");
                    } else {
                        XJKLog.i(TAG, "BLE userId ok:1");
                    }
                });
            }
        } else {
            XJKLog.i(TAG, "BLE not connected");
        }
        // For a query-bind connection, the sync stops after scheduling the user id, so no state
        // change is published.
        if (BLEController.connectSpec == BLEController.TXJ_CONNECT_QUERY_BIND) {
            return;
        }

        BLEObserverCenter.publishBleStateChange(new BLEState(0));
        DeviceInfo deviceInfo = LocalModel.getDeviceInfo(bleController.mConnectDevice);
        setUserInfo(deviceInfo);
    }

    /**
     * 解析设备电量通知返回信息
     * @param bytes
     */
    private void parsePower(byte[] bytes) {
        // The power level is the single byte after the type, so the message needs at least two
        // bytes.
        byte b1 = bytes[1];

        Txj3InfoBean txj3InfoBean = new Txj3InfoBean();
        txj3InfoBean.setType(bytes[0]);
        txj3InfoBean.setPower(b1);

        bleController.onTxj3InfoBean(txj3InfoBean);
    }

    /**
     * 解析绑定启动通知返回信息
     * @param bytes
     */
    private void parseBind(byte[] bytes) {
        byte b = bytes[1];

        Txj3InfoBean txj3InfoBean = new Txj3InfoBean();
        txj3InfoBean.setType(bytes[0]);
        txj3InfoBean.setData(b);
        bleController.onTxj3InfoBean(txj3InfoBean);
        if(txj3InfoBean.getType()== Txj3Data.BLE_MSG_TYPE_BIND){
            XJKLog.d(TAG,"收到32 MSG = " + txj3InfoBean.getData());
        }
    }

    /**
     * 解析标记点通知返回信息
     * @param bytes
     */
    private void parseMark(byte[] bytes) {
        byte b1 = bytes[1];
        byte b2 = bytes[2];

        Txj3InfoBean txj3InfoBean = new Txj3InfoBean();
        txj3InfoBean.setType(bytes[0]);
        // Combines the two bytes as b1 + b2 × 10: [0x96, 3, 1] gives 3 + 10 = 13. Bytes are
        // signed, so values of 0x80 and above add negative amounts.
        txj3InfoBean.setData(b1 + b2* 10);

        bleController.onTxj3InfoBean(txj3InfoBean);
    }

    /**
     * 解析导联通知返回信息
     * @param bytes
     */
    private void parseLeeds(byte[] bytes) {
        //1、ecgSampleRate 心电采集率  2、accSampleRate运动加速度采集率
        //3、実際採用している導出数  4、実際使用しているチャンネルbit
        txj3LeedsBean = new Txj3LeedsBean();
        // Layout: bytes 1–2 are the ECG rate, 3–4 the acceleration rate, 5 the channel count, 6
        // the channel bits, 7–18 a 12-byte lead array, and 19 the centre poles. copyOfRange pads
        // with zeros if the array ends before index 19.
        txj3LeedsBean.setEcgSample((int) CommonUtils.convertToLong(2, bytes, 1));
        txj3LeedsBean.setAccSample((int) CommonUtils.convertToLong(2, bytes, 3));
        txj3LeedsBean.setChannel((int) CommonUtils.convertToLong(1, bytes, 5));
        txj3LeedsBean.setChannelBits((int) CommonUtils.convertToLong(1, bytes, 6));
        txj3LeedsBean.setLeeds(Arrays.copyOfRange(bytes, 7, 19));
        txj3LeedsBean.setCenterPoles((int) CommonUtils.convertToLong(1, bytes, 19));
    }


    private void parseWifi(byte[] bytes) {
        // A message with only the type byte carries no list, so nothing is posted; otherwise the
        // type byte is stripped.
        if (bytes.length == 1) return;
        byte[] buf = Arrays.copyOfRange(bytes, 1, bytes.length);
        WatchWifiListResponsePacket packet = new WatchWifiListResponsePacket(buf);
        EventBus.getDefault().post(packet);
    }

    private void parseWifiEnd(byte[] bytes) {
        // The payload is ignored; only the end-of-list event is posted.
        EventBus.getDefault().post(new WatchWifiEndResponsePacket());
    }

    private void parseWifiResponse(byte[] bytes) {
        // Strips the type byte; a one-byte message yields an empty buffer.
        byte[] buf = Arrays.copyOfRange(bytes, 1, bytes.length);
        EventBus.getDefault().post(new WatchWifiSuccessResponsePacket(buf));
    }

    /**
     * 解析导联脱落通知返回信息
     * @param bytes
     */
    private void parseLeedsOff(byte[] bytes) {
        // ORs payload byte i in, shifted left by 10 − i. For [0x97, 1, 0, 1] that is 1<<9 | 1<<7 =
        // 640. A negative byte sign-extends and sets every higher bit. From byte 11 on, the shift
        // count is negative and Java uses its low five bits, so byte 11 shifts by 31.
        int b = 0x00;
        for (int i = 1; i < bytes.length; i++) {
            b |= bytes[i] << (10 - i);
        }
        Txj3InfoBean txj3InfoBean = new Txj3InfoBean();
        txj3InfoBean.setType(bytes[0]);
        txj3InfoBean.setData(b);
        bleController.onTxj3InfoBean(txj3InfoBean);
    }

    /**
     * 解析连接方式返回信息
     * @param bytes
     */
    private void parseConnect(byte[] bytes) {
        byte b1 = bytes[1];
        byte b2 = bytes[2];

        // A zero second byte forces connectType to 0 whatever the first byte is. For [0x33, 1, 1],
        // connectType becomes 1 and the data is 1 + 1 × 10 = 11.
        if (b2 == 0) {
            connectType = 0;
        } else {
            connectType = b1;
        }

        Txj3InfoBean txj3InfoBean = new Txj3InfoBean();
        txj3InfoBean.setType(bytes[0]);
        txj3InfoBean.setData(b1 + b2 * 10);
        bleController.onTxj3InfoBean(txj3InfoBean);
    }

    /**
     * ble: 版本号
     * @param bytes
     */
    private void parseAppVersion(@NonNull byte[] bytes) {
        // Decodes every byte after the type with the platform default charset. The sticky post
        // lets subscribers that register later still receive the last version.
        appVersion = new String(bytes, 1, bytes.length - 1);
        XJKLog.d(TAG, "收到设备APP版本号 = " + appVersion);
        EventBus.getDefault().postSticky(new TXJ3AppVersionInfoPackage(appVersion));
    }

    private void parsePacemakerSet(@NonNull byte[] bytes) {
        byte pacemakerSet = bytes[1];
        XJKLog.d(TAG, "收到起搏设置 pacemakerSet = " + pacemakerSet);
        // Stored as a signed byte value, so 0x80 and above are saved as negatives.
        SharedUtils.putInt("key_device_pacemaker_set", pacemakerSet);
    }

    private void parseMarkMack(@NonNull byte[] bytes) {
        // Text after the type byte, decoded with the default charset, travels to the controller as
        // the bean's object.
        String tmpData = new String(bytes, 1, bytes.length - 1);
        Txj3InfoBean txj3InfoBean = new Txj3InfoBean();
        txj3InfoBean.setType(bytes[0]);
        txj3InfoBean.setObj(tmpData);
        bleController.onTxj3InfoBean(txj3InfoBean);
    }
}
