/*
 * Builds the byte arrays sent to the TXJ3 device. Each command is one type byte followed by a
 * payload, which is either a single byte, UTF-8 text, Gson JSON, or the output of a packet
 * object's read(). All methods are stateless static factories; callers pass the result to
 * BLEController sendCommand, as UploadSettingDialog and Txj3Data do. Several type values (0x32,
 * 0x33, 0x97, 0x7a, 0x30) are the same values Txj3Data decodes in replies.
 */
package com.garvefen.hp.txj3.ble;

import com.google.gson.Gson;
import com.garvefen.hp.ble.entity.UserIdInfo;
import com.garvefen.hp.bt.packet.WatchWifiDeletePacket;
import com.garvefen.hp.bt.packet.WatchWifiListPacket;
import com.garvefen.hp.bt.packet.WatchWifiSetPwdPacket;
import com.garvefen.hp.http.HttpConfig;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.utils.DateUtils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * 给BLEBluetooth发送指令
 */
public class Txj3SendCommand {

    public static final byte EVENT_TYPE_USER_ID_NEW = 0x27;

    /*系统时间*/
    public static final byte EVENT_TYPE_SYSTEM_TIME = 0x2f;
    public static final byte EVENT_TYPE_BIND = 0x32;
    /*连接方式*/
    public static final byte EVENT_TYPE_CONNECT_TYPE = 0x33;
    public static final byte BLE_MSG_TYPE_MARK_DATA = (byte) 0x95;
    /*导联脱落*/
    public static final byte EVENT_TYPE_LEEDS_OFF = (byte) 0x97;

    /*需要传递域名时使用*/
    public static final byte EVENT_TYPE_IP = (byte) 0xf4;

    public static final byte EVENT_TYPE_WIFI_LIST = 0x7a;

    public static final byte EVENT_TYPE_WIFI_CONNECTION = 0x79;

    public static final byte EVENT_TYPE_WIFI_END = 0x7e;

    public static final byte EVENT_TYPE_WIFI_SET_PWD = 0x7c;

    public static final byte EVENT_TYPE_WIFI_DELETE = 0x7f;

    public static final byte EVENT_TYPE_PACEMAKER = 0x0f;

    @Deprecated
    public static final byte EVENT_TYPE_SEND_LOG = (byte) 0x80;

    public static final byte EVENT_TYPE_SWITCH_FILE = (byte) 0xa0;

    public static final byte BLE_MSG_TYPE_PACEMAKER_SET = 0x30;  //起搏设置

    /*绑定，状态值封装在data[1]*/
    public interface EventTypeBindData {
        int PHOHE_MSG_FORCE_BIND = 0;
        int PHOHE_MSG_CANCEL_BIND = 1;
        int PHOHE_MSG_ALREADY_BIND = 2;
        int PHOHE_MSG_GET_PHONE_USERID = 3;
        int PHOHE_MSG_PHONE_BIND_SUCCESS = 4;
        int PHOHE_MSG_PHONE_BIND_FAILED = 5;
        int PHOHE_MSG_UNBIND_DELETEFILE = 10;
        int PHOHE_MSG_UNBIND = 11;
    }

    private static String TAG = "Txj3SendCommand";

    /**
     * If toJson yields null, the payload is empty and the command is only the type byte.
     */
    private static byte[] toJsonBytes(Object o) {
        String jsonStr = new Gson().toJson(o);
        return jsonStr == null ? new byte[]{} : jsonStr.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Sends type 0x27 followed by UserIdInfo as JSON, with isNet placed in its type field.
     */
    public static byte[] commandUserId(String userId, int isNet) {
        UserIdInfo userIdInfo = new UserIdInfo();
        userIdInfo.id = userId;
        userIdInfo.type = isNet;
        byte[] data = toJsonBytes(userIdInfo);
        // One extra slot in front for the type byte; the payload is copied in from index 1.
        byte[] result = new byte[data.length + 1];
        result[0] = EVENT_TYPE_USER_ID_NEW;
        System.arraycopy(data, 0, result, 1, data.length);

        return result;
    }

    /**
     * 绑定正常
     */
    public static byte[] commandBindSuccess() {
        // PHOHE_MSG_PHONE_BIND_SUCCESS (4) becomes "4", so the command is {0x32, '4'} (0x34).
        byte[] data = String.valueOf(EventTypeBindData.PHOHE_MSG_PHONE_BIND_SUCCESS).getBytes(StandardCharsets.UTF_8);
        byte[] result = new byte[data.length + 1];
        result[0] = EVENT_TYPE_BIND;
        System.arraycopy(data, 0, result, 1, data.length);

        return result;
    }

    /**
     * 绑定异常
     */
    public static byte[] commandBindFail() {
        // PHOHE_MSG_PHONE_BIND_FAILED (5) becomes {0x32, '5'}.
        byte[] data = String.valueOf(EventTypeBindData.PHOHE_MSG_PHONE_BIND_FAILED).getBytes(StandardCharsets.UTF_8);
        byte[] result = new byte[data.length + 1];
        result[0] = EVENT_TYPE_BIND;
        System.arraycopy(data, 0, result, 1, data.length);

        return result;
    }

    /**
     * 设备开机
     */
    public static byte[] commandStartup() {
        Map<String, String> systemInfo = new HashMap<>(16);
        long systemTime = LocalModel.getServerTimeStamp();
        // The time is sent as a JSON string value under "systemTime", not as a JSON number.
        systemInfo.put("systemTime", String.valueOf(systemTime));
        byte[] data = toJsonBytes(systemInfo);

        byte[] result = new byte[data.length + 1];
        result[0] = EVENT_TYPE_SYSTEM_TIME;
        System.arraycopy(data, 0, result, 1, data.length);
        XJKLog.i(TAG, "同步时间：" + DateUtils.format_yyyyMMddHHmmss(systemTime));
        return result;
    }

    public static byte[] commandNetInfo() {
        // The server URL is sent as UTF-8 text after type 0xf4.
        byte[] data = HttpConfig.URL.getBytes(StandardCharsets.UTF_8);
        byte[] result = new byte[data.length + 1];
        result[0] = EVENT_TYPE_IP;
        System.arraycopy(data, 0, result, 1, data.length);

        return result;
    }

    /**
     *取消绑定
     */
    public static byte[] commandUnBind() {
        // PHOHE_MSG_UNBIND (11) becomes {0x32, '1', '1'}, a three-byte command.
        byte[] data = String.valueOf(EventTypeBindData.PHOHE_MSG_UNBIND).getBytes(StandardCharsets.UTF_8);
        byte[] result = new byte[data.length + 1];
        result[0] = EVENT_TYPE_BIND;
        System.arraycopy(data, 0, result, 1, data.length);
        return result;
    }

    /**
     * 心电等待启动
     */
    public static byte[] commandEcgStartReady() {
        // All ECG commands share type 0x95 and differ only in the mode byte.
        return new byte[]{(byte) 0x95, (byte) 0x01};
    }

    /**
     * 心电等待启动
     */
    public static byte[] commandEcgStartReadyBlue() {
        return new byte[]{(byte) 0x95, (byte) 0x05};
    }

    /**
     * 心电等待启动
     */
    public static byte[] commandHistoryEcgStartReadyBlue() {
        return new byte[]{(byte) 0x95, (byte) 0x06};
    }

    /**
     * 心电等待结束
     */
    public static byte[] commandEcgEndReady() {
        return new byte[]{(byte) 0x95, (byte) 0x02};
    }

    /**
     * 心电停止
     */
    public static byte[] commandEcgStop(int mode) {
        // The (byte) cast keeps only the low eight bits of mode, so 258 is sent as 2.
        return new byte[]{(byte) 0x95, (byte) mode};
    }

    public static byte[] commandWifiBegin() {
        return new byte[]{EVENT_TYPE_WIFI_CONNECTION, (byte) 0x01};
    }

    public static byte[] commandWifiEnd() {
        return new byte[]{EVENT_TYPE_WIFI_END, (byte) 0x01};
    }

    public static byte[] commandWifiList() {
        WatchWifiListPacket packet = new WatchWifiListPacket();
        // The payload is whatever WatchWifiListPacket.read() returns, placed after type 0x7a.
        byte[] buff = packet.read();
        byte[] result = new byte[buff.length + 1];
        result[0] = EVENT_TYPE_WIFI_LIST;
        System.arraycopy(buff, 0, result, 1, buff.length);
        return result;
    }

    /**
     * @param indexOfWifiList 第几个wifi
     * @param ssid ssid
     * @param bssid bssid
     * @param password password
     */
    public static byte[] commandSetWifiPsw(int indexOfWifiList, String ssid, byte[] bssid, String password) {
        // The index, SSID, BSSID and password are serialized by the packet, then prefixed with
        // 0x7c.
        WatchWifiSetPwdPacket packet = new WatchWifiSetPwdPacket(indexOfWifiList, ssid, bssid, password);
        byte[] buff = packet.read();
        byte[] result = new byte[buff.length + 1];
        result[0] = EVENT_TYPE_WIFI_SET_PWD;
        System.arraycopy(buff, 0, result, 1, buff.length);
        return result;
    }

    public static byte[] commandDeleteWifi(String bssid) {
        // The packet's bytes for this BSSID are prefixed with 0x7f.
        WatchWifiDeletePacket packet = new WatchWifiDeletePacket(bssid);
        byte[] buff = packet.read();
        byte[] result = new byte[buff.length + 1];
        result[0] = EVENT_TYPE_WIFI_DELETE;
        System.arraycopy(buff, 0, result, 1, buff.length);
        return result;
    }

    public static byte[] commandBlePacemaker(int pacemaker) {
        // Uses type 0x30, the same value Txj3Data parses as a pacemaker reply; commandPacemaker
        // uses 0x0f instead. Both truncate the value to one byte.
        return new byte[]{BLE_MSG_TYPE_PACEMAKER_SET, (byte) pacemaker};
    }

    public static byte[] commandPacemaker(int pacemaker) {
        return new byte[]{EVENT_TYPE_PACEMAKER, (byte) pacemaker};
    }

    public static byte[] commandSwitchFile() {
        return new byte[]{EVENT_TYPE_SWITCH_FILE, (byte) 0x01};
    }

    public static byte[] commandLeedsOff() {
        return new byte[]{EVENT_TYPE_LEEDS_OFF, (byte) 0x01};
    }

    /**
     * 设置连接方式(GPRS Or WIFI)
     * @param setWifi GPRS:2   WIFI:1
     */
    public static byte[] commandSwitchConnect(int setWifi) {
        // The device answers on type 0x33, and that reply is what updates Txj3Data.connectType.
        return new byte[]{EVENT_TYPE_CONNECT_TYPE, (byte) setWifi};
    }
}
