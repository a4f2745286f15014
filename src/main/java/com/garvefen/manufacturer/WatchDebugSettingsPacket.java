/*
 * Carries one watch debug setting as three bytes: the message type (request or response), the
 * switch code (0 to 4) and its value. Outgoing packets are built from the three fields and turned
 * into bytes by read, while incoming bytes are decoded by parse. getSettingType maps the switch
 * code to a display label.
 */
package com.garvefen.manufacturer;

import android.content.Context;

import com.garvefen.hp.R;
import com.garvefen.hp.bt.packet.BasePacket;

import java.io.Serializable;

public class WatchDebugSettingsPacket extends BasePacket implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 0x00，请求
     */
    public static byte MSGTYPE_REQUEST = 0x00;
    /**
     * 0x01，请求回复
     */
    public static byte MSGTYPE_RESPONSE = 0x01;

    // 手表Debug开关
    public static final byte SETTING_SWITCH_WATCH_DEBUG = 0x00;
    // 离线心电
    public static final byte SETTING_SWITCH_ECG_OFFLINE = 0x01;
    // 自动黑屏
    public static final byte SETTING_SWITCH_AUTO_SREENOFF = 0x02;
    // 起搏无效判定
    public static final byte SETTING_SWITCH_PACEMAKER = 0x03;

    /**
     * Switch code 4 (measure ECG screen-off), handled the same way as the other four codes.
     */
    public static final byte SETTING_SWITCH_MEASURE_ECG_SCREENOFF = 0x04;


    /**
     * 0x00，请求 0x01，请求回复
     */
    public byte msgType;
    /**
     * Matches one of the SETTING_SWITCH codes and is the key under which the presenter tracks the
     * setting.
     */
    public byte settingSwitch;
    public byte value;

    public WatchDebugSettingsPacket(byte msgType, byte settingSwitch, byte value) {
        this.msgType = msgType;
        this.settingSwitch = settingSwitch;
        this.value = value;
    }

    @Override
    public byte getType() {
        // A fixed type code is returned for every instance, whatever its fields hold.
        return -112;
    }

    @Override
    public void parse(byte[] data) {
        // The array must hold at least three bytes, or this throws ArrayIndexOutOfBoundsException;
        // any extra bytes are ignored.
        msgType = data[0];
        settingSwitch = data[1];
        value = data[2];
    }

    public WatchDebugSettingsPacket(byte[] data) {
        parse(data);
    }

    @Override
    public byte[] read() {
        byte[] data = new byte[3];
        // Masking with 0xFF and casting back leaves the byte unchanged; the order matches parse,
        // so the fields come back the same after read and then parse.
        data[0] = (byte) (msgType & 0xFF);
        data[1] = (byte) (settingSwitch & 0xFF);
        data[2] = (byte) (value & 0xFF);
        return data;
    }

    @Override
    public String toString() {
        return "WatchDebugSettingsPacket{" +
                "msgType=" + msgType +
                ", settingSwitch=" + settingSwitch +
                ", value=" + value +
                '}';
    }

    public String getSettingType(Context ctx) {
        // An unknown switch code returns this empty string instead of a label.
        String settingtype = "";
        switch (this.settingSwitch) {
            case SETTING_SWITCH_WATCH_DEBUG:
                settingtype = ctx.getResources().getString(R.string.switch_watch_debug);
                break;
            case SETTING_SWITCH_ECG_OFFLINE:
                settingtype = ctx.getResources().getString(R.string.switch_ecg_offline);
                break;
            case SETTING_SWITCH_AUTO_SREENOFF:
                settingtype = ctx.getResources().getString(R.string.switch_auto_screenoff);
                break;
            case SETTING_SWITCH_PACEMAKER:
                settingtype = ctx.getResources().getString(R.string.switch_pacemaker);
                break;
            case SETTING_SWITCH_MEASURE_ECG_SCREENOFF:
                settingtype = ctx.getResources().getString(R.string.switch_measure_ecg_screenoff);
                break;
            default:
                break;
        }
        return settingtype;
    }
}
