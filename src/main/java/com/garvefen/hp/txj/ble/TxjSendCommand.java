/*
 * Builds the fixed 20-byte command frames sent to the device, with one static factory per command.
 * Each frame has the 0xAA header in byte 0 and an EVENT_TYPE code in byte 1, and its payload
 * follows. As the last write, getCheckSum goes into byte 19, so any field written after it would
 * not be covered. Each factory logs the finished frame through XJKLog and returns a new array.
 */
package com.garvefen.hp.txj.ble;

import com.garvefen.hp.logger.XJKLog;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TxjSendCommand {

    public static final int SENDCOMMAND_FH = 0XAA;
    /**
     * Marker written into byte 9 by the realtime, menu, history, time and state frames; the phone,
     * name, light and reset frames do not write it.
     */
    public static final int SENDCOMMAND_FR = 0XC5;

    private static final String TAG = TxjSendCommand.class.getSimpleName();
    // Placeholder: device key goes here
    public static byte[] Key = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Five minutes in milliseconds (300000); it is a mutable static, so other code can change it
     * at runtime.
     */
    public static int TIME_GET_TXJ_SYSINFO = 5 * 60 * 1000;

    public static final int EVENT_TYPE_REALTIME = 0X01;
    public static final int EVENT_TYPE_MENU = 0X02;      //菜单
    public static final int EVENT_TYPE_RECORD_DATA = 0X03;
    public static final int EVENT_TYPE_SYSTEM_TIME = 0X04;
    public static final int EVENT_TYPE_SYSTEM_STATE = 0X05;
    public static final int EVENT_TYPE_SYSTEM_SET_PHONE = 0X07;//  设置电话本
    public static final int EVENT_TYPE_SYSTEM_SET_NAME = 0X08;//  设置姓名

    public static final int EVENT_TYPE_RESETFLAG = 0X0e;    //更新复位标志
    public static final int EVENT_TYPE_MANUFACTURE_LIGHT_CONTROLL = 0X0d;// 发送灯光显示控制


    public static byte[] commandRealtimeEcg() {

        byte cmdkey[] = new byte[20];
        cmdkey[0] = (byte) SENDCOMMAND_FH;
        cmdkey[1] = (byte) EVENT_TYPE_REALTIME;
        cmdkey[9] = (byte) SENDCOMMAND_FR;

        // The sum covers bytes 0 to 18, so it must come after every other write; here 0xAA + 0x01
        // + 0xC5 = 368, and 368 & 0xFF gives 0x70.
        cmdkey[cmdkey.length - 1] = getCheckSum(cmdkey);
        XJKLog.i(TAG, "commandRealtimeECG:" + Arrays.toString(cmdkey));
        return cmdkey;
    }

    /**
     * Adds every byte except the last as an unsigned value and keeps the low 8 bits, so overflow
     * wraps; the last slot is skipped because the result goes there. A null or empty array gives
     * 0.
     */
    public static byte getCheckSum(byte[] data) {
        int sum = 0;
        if (data != null) {
            for (int i = 0; i < data.length - 1; i++)
                sum += data[i] & 0XFF;
            return (byte) (sum & 0XFF);
        } else {
            return 0;
        }
    }

    /**
     * 历史菜单;
     */
    public static byte[] commandHistoryMenu() {

        byte cmdkey[] = new byte[20];
        cmdkey[0] = (byte) SENDCOMMAND_FH;
        cmdkey[1] = (byte) EVENT_TYPE_MENU;
        cmdkey[9] = (byte) SENDCOMMAND_FR;

        cmdkey[cmdkey.length - 1] = getCheckSum(cmdkey);
        XJKLog.i(TAG, "commandHistoryMenu:" + Arrays.toString(cmdkey));
        return cmdkey;
    }


    /**
     * Byte 4 is type, byte 5 the low 8 bits of iindex parsed as a decimal int, byte 6 the low 8
     * bits of size, byte 7 index; "300" becomes 300 & 0xFF = 44. A non-numeric iindex makes
     * Integer.parseInt throw NumberFormatException.
     */
    public static byte[] commandHistoryData(int type, String iindex, int size, byte index) {

        byte cmdkey[] = new byte[20];
        cmdkey[0] = (byte) SENDCOMMAND_FH;
        cmdkey[1] = (byte) EVENT_TYPE_RECORD_DATA;
        cmdkey[9] = (byte) SENDCOMMAND_FR;
        cmdkey[4] = (byte) type;
        cmdkey[5] = (byte) (Integer.parseInt(iindex) & 0xff);
        cmdkey[6] = (byte) (size & 0XFF);
        cmdkey[7] = index;

        cmdkey[cmdkey.length - 1] = getCheckSum(cmdkey);
        XJKLog.i(TAG, "commandHistoryData:" + Arrays.toString(cmdkey));
        return cmdkey;
    }

    public static byte[] commandHistoryDataNew(int type, String iindex, int size, int index) {

        byte cmdkey[] = new byte[20];
        cmdkey[0] = (byte) SENDCOMMAND_FH;
        cmdkey[1] = (byte) EVENT_TYPE_RECORD_DATA;
        cmdkey[9] = (byte) SENDCOMMAND_FR;
        cmdkey[4] = (byte) type;
        cmdkey[6] = (byte) (size & 0XFF);

        // index is written big-endian across bytes 7 to 10, so 0x01020304 becomes 01 02 03 04.
        cmdkey[7] = (byte) ((index >> 24) & 0xff);
        cmdkey[8] = (byte) ((index >> 16) & 0xff);
        cmdkey[9] = (byte) ((index >> 8) & 0xff);
        cmdkey[10] = (byte) (index & 0xff);

        cmdkey[cmdkey.length - 1] = getCheckSum(cmdkey);
        XJKLog.i(TAG, "commandHistoryDataNew:" + Arrays.toString(cmdkey));
        return cmdkey;
    }

    public static byte[] commandHistoryData2(int size, byte index) {

        byte cmdkey[] = new byte[20];
        cmdkey[0] = (byte) SENDCOMMAND_FH;
        cmdkey[1] = (byte) EVENT_TYPE_RECORD_DATA;
        cmdkey[9] = (byte) SENDCOMMAND_FR;
        // Same layout as commandHistoryData, with byte 4 fixed to 3 and byte 5 fixed to 1.
        cmdkey[4] = (byte) 3;
        cmdkey[5] = (byte) 1;
        cmdkey[6] = (byte) (size & 0XFF);
        cmdkey[7] = index;
        cmdkey[cmdkey.length - 1] = getCheckSum(cmdkey);
        XJKLog.i(TAG, "commandHistoryData2:" + Arrays.toString(cmdkey));
        return cmdkey;
    }

    // 写入系统时间：（16进制）
    public static byte[] commandStartup(long timestamp) {
        byte cmdkey[] = new byte[20];
        cmdkey[0] = (byte) SENDCOMMAND_FH;
        cmdkey[9] = (byte) SENDCOMMAND_FR;

        // The calendar uses the device's default time zone, so the fields below are local
        // wall-clock values for timestamp.
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(new Date(timestamp));

        cmdkey[1] = (byte) EVENT_TYPE_SYSTEM_TIME;
        cmdkey[3] = (byte) ((gc.get(GregorianCalendar.YEAR)) % 2000);
        // The 1-based month goes in the low nibble and DAY_OF_WEEK - 1 (Sunday 0 to Saturday 6) in
        // the high nibble; March on a Wednesday gives 3 + (3 << 4) = 0x33.
        cmdkey[4] = (byte) ((((gc.get(GregorianCalendar.MONTH) + 1) & 0xff) + ((gc.get(Calendar.DAY_OF_WEEK) - 1 & 0XFF) << 4)));
        cmdkey[5] = (byte) (gc.get(GregorianCalendar.DAY_OF_MONTH) & 0xff);
        cmdkey[6] = (byte) (gc.get(GregorianCalendar.HOUR_OF_DAY) & 0xff);
        cmdkey[7] = (byte) (gc.get(GregorianCalendar.MINUTE) & 0xff);
        cmdkey[8] = (byte) (gc.get(GregorianCalendar.SECOND) & 0xff);

        cmdkey[cmdkey.length - 1] = getCheckSum(cmdkey);

        XJKLog.i(TAG, "commandStartup:" + Arrays.toString(cmdkey));
        return cmdkey;
    }

    // 获取状态信息
    public static byte[] commandGetInformation() {
        byte cmdkey[] = new byte[20];
        cmdkey[0] = (byte) SENDCOMMAND_FH;
        cmdkey[9] = (byte) SENDCOMMAND_FR;
        cmdkey[1] = (byte) EVENT_TYPE_SYSTEM_STATE;

        cmdkey[cmdkey.length - 1] = getCheckSum(cmdkey);
        XJKLog.i(TAG, "commandGetInformation:" + Arrays.toString(cmdkey));
        return cmdkey;
    }

    //发送电话号码
    public static byte[] commandPhone(String phone, int type) {
        byte cmdkey[] = new byte[20];
        cmdkey[0] = (byte) SENDCOMMAND_FH;
        cmdkey[1] = (byte) EVENT_TYPE_SYSTEM_SET_PHONE;
        // The text is encoded as GB18030, and at most 16 bytes are copied into bytes 3 to 18,
        // which keeps byte 19 free for the checksum; longer text is cut and may split a multi-byte
        // character.
        byte[] strarr = phone.getBytes(Charset.forName("GB18030"));
        if (strarr != null) {
            int len = strarr.length < 16 ? strarr.length : 16;
            System.arraycopy(strarr, 0, cmdkey, 3, len);
            // Byte 2 holds the copied length in its low five bits and bit 0 of type in bit 5; an
            // 11-byte number with type 1 gives 11 | 0x20 = 0x2B, while type 2 adds nothing.
            cmdkey[2] = (byte) ((len & 0X1f) | (type << 5 & 0X20));
        }

        cmdkey[cmdkey.length - 1] = getCheckSum(cmdkey);
        XJKLog.i(TAG, "commandPhone:" + Arrays.toString(cmdkey));
        return cmdkey;
    }

    //发送姓名
    public static byte[] commandName(String name, int type) {
        byte cmdkey[] = new byte[20];
        cmdkey[0] = (byte) SENDCOMMAND_FH;
        cmdkey[1] = (byte) EVENT_TYPE_SYSTEM_SET_NAME;
        byte[] strarr = name.getBytes(Charset.forName("GB18030"));
        if (strarr != null) {
            int len = strarr.length < 16 ? strarr.length : 16;
            System.arraycopy(strarr, 0, cmdkey, 3, len);
            cmdkey[2] = (byte) ((len & 0X1f) | (type << 5 & 0X20));
        }

        cmdkey[cmdkey.length - 1] = getCheckSum(cmdkey);
        XJKLog.i(TAG, "commandName:" + Arrays.toString(cmdkey));
        return cmdkey;
    }


    //发送灯指令
    public static byte[] commandLightControll(int d) {
        byte cmdkey[] = new byte[20];
        cmdkey[0] = (byte) SENDCOMMAND_FH;
        cmdkey[1] = (byte) EVENT_TYPE_MANUFACTURE_LIGHT_CONTROLL;
        cmdkey[2] = (byte) d;
        cmdkey[cmdkey.length - 1] = getCheckSum(cmdkey);
        XJKLog.i(TAG, "commandPhone:" + Arrays.toString(cmdkey));
        return cmdkey;
    }


    //发送复位标志
    public static byte[] commandResetFlag(int d) {
        byte cmdkey[] = new byte[20];
        cmdkey[0] = (byte) SENDCOMMAND_FH;
        cmdkey[1] = (byte) EVENT_TYPE_RESETFLAG;
        // Only the low 8 bits of d reach byte 2, as in commandLightControll; 0x101 is sent as
        // 0x01.
        cmdkey[2] = (byte) d;
        cmdkey[cmdkey.length - 1] = getCheckSum(cmdkey);
        XJKLog.i(TAG, "commandResetFlag:" + Arrays.toString(cmdkey));
        return cmdkey;
    }
}
