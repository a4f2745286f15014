/*
 * Static decoders that turn byte frames from a BLE ECG device into beans and text, plus the hex
 * and BCD helpers they share. History ECG arrives in 23 segments that getEventData copies into the
 * shared static finalByte buffer. Only the segment with index 22 triggers decoding of the whole
 * buffer, so every other segment must arrive before it. Real-time ECG, system info, error and
 * event-directory frames are each decoded in a single call with no shared state. Packed 12-bit
 * samples, two per three bytes, are decoded by getEcg through hex-string slicing and by
 * getEcgDataNew through bit shifts, and both subtract 2048.
 */
package com.garvefen.hp.ble;

import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.ble.entity.ECGBean;
import com.garvefen.hp.ble.entity.EventDirBean;
import com.garvefen.hp.ble.entity.SystemInfoBean;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BLE_Utils_ {
    private static String TAG = BLE_Utils_.class.getSimpleName();

    /**
     * Holds 23 history segments of 1020 bytes each (23 × 1020 = 23460), which is 15640 packed
     * 12-bit samples because 15640 × 1.5 = 23460. It is never cleared, so a segment that is not
     * rewritten keeps bytes from an earlier event.
     */
    static byte[] finalByte = new byte[23460];
    static boolean mIsFirst = true;
    static int mIndex = 0;

    /**
     * 获取事件数据
     *
     * @return
     */
    public static TXJHisEcgData getEventData(int index, byte[] bytes, int maxPacketCount, String eventTime, byte type) {
        XJKLog.i("result", bytesToHexString(bytes));

        // Each segment keeps packet bytes 0–509 and 512–1021, skipping bytes 510 and 511, and
        // lands at index × 1020; for index 3 that is finalByte[3060..4079]. The packet needs at
        // least 1022 bytes and index must lie in 0..22, or arraycopy throws
        // IndexOutOfBoundsException.
        System.arraycopy(bytes, 0, finalByte, index * 1020 + 0, 510);
        System.arraycopy(bytes, 512, finalByte, index * 1020 + 510, 510);
        // Only index 22 completes the buffer; the result wraps finalByte itself rather than a
        // copy, so a later call overwrites the returned rawData. Every other index returns null.
        if (index == 22) {
            return new TXJHisEcgData(finalByte, getEcg(finalByte, 15640));

        } else {
            return null;
        }

    }

    /**
     * 解析错误返回信息
     */
    public static String getSystemError(byte[] msg) {
        // Builds a "##"-separated summary from the header, the fixed byte, the sync code as a
        // signed decimal, the error type in msg[3] and the detail in msg[4]. A failed check or an
        // unknown code appends only the label. The frame needs at least five bytes.
        StringBuffer strB = new StringBuffer();
        if (msg[0] == (byte) 0xA5) {
            strB.append("错误返回代码头正确！");
        }
        strB.append("##");
        if (msg[1] == (byte) 0x32) {
            strB.append("错误返回代码固定值正确！");
        }
        strB.append("##");
        strB.append("目录同步码：");
        strB.append(msg[2]);
        strB.append("##");
        strB.append("错误类型：");
        switch (msg[3]) {
            case 0x00:
                strB.append("未知错误:");
                break;
            case 0x01:
                strB.append("实时心电异常:");
                break;
            case 0x02:
                strB.append("获取目录异常:");
                break;
            case 0x03:
                strB.append("事件数据异常:");
                break;
            case 0x04:
                strB.append("时间异常:");
                break;
            case 0x05:
                strB.append("系统信息获取失败:");
                break;
            case 0x0a:
                strB.append("密码验证失败:");
                break;
        }
        strB.append("##");
        strB.append("错误信息：");
        switch (msg[4]) {

            case 0x01:
                strB.append("实时心电时间参数不正确");
                break;
            case 0x41:
                strB.append("目录同步码错误");
                break;
            case 0x42:
                strB.append("段序号错误");
                break;
            case 0x43:
                strB.append("无此事件条目");
                break;
            case 0x44:
                strB.append("该事件正在记录中");
                break;
            case 0x21:
                strB.append("页码错误");
                break;
            // The cast is required because the switch is on a byte and 0xA1 as an int literal is
            // above 127.
            case (byte) 0xA1:
                strB.append("密码验证失败");
                break;
            case (byte) 0x00:
                strB.append("未知错误");
                break;


        }
        System.out.println(strB.toString());
        return strB.toString();
    }

    /**
     * 解析系统信息
     *
     * @return SystemInfoBean
     */
    public static SystemInfoBean getSystemInfo(byte[] msg) {
        // Reads msg[1] for soft mode, msg[2] for the sync code, msg[3..4] for battery, msg[5] for
        // lead status, msg[6..9] for time, msg[13..16] for version and model, and msg[17] for
        // flags, so the frame needs at least 18 bytes. strB is only printed; the bean is the
        // result.
        SystemInfoBean infoBean = new SystemInfoBean();
        StringBuffer strB = new StringBuffer();
        if (msg[0] == (byte) 0xA5) {
            strB.append("返回代码头正确！");
        }
        strB.append("##");
        if (msg[1] == (byte) 0x32) {
            strB.append("错误返回代码固定值正确！");
        }
        strB.append("##");
        strB.append("目录同步码：");
        infoBean.setBySoftMode(msg[1]);
        infoBean.setSynchronousCode(byteToHexString(msg[2]));
        strB.append(msg[2]);
        strB.append("##");
        strB.append("电池电量：");
        // The battery value is a big-endian 16-bit number; getMv explains how the high byte's sign
        // is handled.
        infoBean.setMv(getMv(msg[3], msg[4]));
        strB.append(getMv(msg[3], msg[4]));
        strB.append("##");
        strB.append("导联状态：");
        infoBean.statuKey = msg[5];
        // Any non-zero lead byte counts as lead-off; statuKey keeps the raw byte.
        if (msg[5] == 0x00) {
            strB.append("正常");
            infoBean.setStatu("正常");
        } else {
            strB.append("导联脱落");
            infoBean.setStatu("导联脱落");
        }
        // timeLong is rebuilt from msg[6..9] as big-endian seconds only for the log line; the
        // bean's time comes from CommonUtils.convertToLong(4, msg, 6) instead.
        long timeLong = 0;
        timeLong |= (msg[6] & 0xFF) << 24;
        timeLong |= (msg[7] & 0xFF) << 16;
        timeLong |= (msg[8] & 0xFF) << 8;
        timeLong |= (msg[9] & 0xFF);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
        XJKLog.i(TAG, "time long is " + timeLong + " format " + format.format(new Date(timeLong * 1000)) + " 17 is " + (msg[17] & 0xFF));
        infoBean.setTime(CommonUtils.convertToLong(4, msg, 6));


        strB.append("##");
        infoBean.setVersion(msg[13] + "." + msg[14]);
        strB.append("程序版本号：");
        strB.append(msg[13]);
        strB.append("##");
        strB.append("修订版本号：");
        strB.append(msg[14]);
        strB.append("##");
        strB.append("设备系列号：");
        strB.append(msg[15]);
        strB.append("##");
        strB.append("设备型号：");
        strB.append(msg[16]);
        infoBean.setXjkVersion("v" + (msg[15] & 0xff) + "." + (msg[16] & 0xff) + "." + (msg[13] & 0xff) + "." + (msg[14] & 0xff));
        infoBean.setName(msg[15] + "-" + msg[16]);
        // Uses bit 1 of msg[17]: 0x06 gives (0x06 & 0x02) >> 1 = 1, and 0x05 gives 0.
        infoBean.setHasUserInfo((byte) ((msg[17] & 0b00000010) >> 1));
        System.out.println(strB.toString());
        return infoBean;
    }

    /**
     * 解析事件目录（时间戳格式）
     *
     * @return EventDirBean
     */
    public static EventDirBean getEventDirNew(byte[] msg) {
        List<String> endeventTimeList = new ArrayList<>();
        String[] eventTime;

        for (int i = 0; i < 4; i++) {
            long timeChang;
            // Offset i + 2 + i × 3 equals 2 + 4i, so four big-endian second counts are read at
            // offsets 2, 6, 10 and 14, covering bytes 2–17. Zero entries are dropped, so the event
            // total counts only non-zero slots.
            timeChang = ((msg[i + 2 + i * 3] & 0xFF) << 24) |
                    ((msg[i + 2 + i * 3 + 1] & 0xFF) << 16) |
                    ((msg[i + 2 + i * 3 + 2] & 0xFF) << 8) |
                    msg[i + 2 + i * 3 + 3] & 0xFF;
            if (timeChang != 0) {
                endeventTimeList.add(Long.toString(timeChang));
            }
        }
        eventTime = new String[endeventTimeList.size()];
        for (int i = 0; i < eventTime.length; i++) {
            // Appending "000" turns seconds into milliseconds for Date, so 1 becomes 1000 ms.
            // Formatting uses the JVM default time zone.
            eventTime[i] = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(endeventTimeList.get(i) + "000")));
        }

        EventDirBean eventBean = new EventDirBean();
        eventBean.setEventTime(eventTime);
        eventBean.setHandEventTotal(Integer.toString(endeventTimeList.size()));
        // Only exactly 0x01 at msg[18] marks the last directory packet.
        eventBean.setLast(msg[18] == 0x01);

        return eventBean;
    }

    /**
     * 解析事件目录（BCD格式）
     *
     * @return EventDirBean
     */
    public static EventDirBean getEventDir(byte[] msg) {
        String[] eventTime;
        // msg[1] splits into the big packet number (high nibble) and the small packet number (low
        // nibble); 0x23 gives big 2, small 3.
        int packetBigNum = (msg[1] & 0xFF & 0xf0) / 16;
        int packetSmallNum = msg[1] & 0xFF & 0x0F;
        // Parsing the two-digit hex back with radix 16 yields the unsigned byte value in decimal,
        // so 0x0A becomes "10" and 0xFF becomes "255".
        String handEventTotal = "" + Integer.parseInt(byteToHexString(msg[17]), 16);
        String lastHandEventNum = "" + Integer.parseInt(byteToHexString(msg[18]), 16);
        String syncCode = byteToHexString(msg[19]);
        byte syncCodeByte = msg[19];
        int eventCount = Integer.parseInt(byteToHexString(msg[17]), 16);
        // A zero total returns null before any time is decoded, so an empty directory produces no
        // bean.
        if (eventCount == 0) {
            return null;
        }
        System.out.println("handEventTotal--->" + eventCount);

        // There are always three slots, one for each 5-byte record in msg[2..16];
        // getEventTime().length stays 3 even when fewer times are filled.
        eventTime = new String[3];
        byte[] datatemp = new byte[16 - 1];
        for (int i = 0; i < datatemp.length; i++) {
            datatemp[i] = msg[i + 1 + 1];
        }
        byte[] temp = new byte[7];
        int k = 0;
        int e = 0;
        // Runs at most 3 times. Slots past eventCount stay null, because i is the overall event
        // index checked against eventCount and e picks the slot.
        for (int i = (packetSmallNum - 1) * 3; i < packetSmallNum * 3; i++) {  //每个小包只有3个时间
            // Small packet n covers events (n − 1) × 3 to n × 3 − 1; with 7 events and small
            // packet 3, only i = 6 is decoded, from the first record into slot 0.
            if (i >= eventCount) {
                break;
            }
            // The 0x20 prefix supplies the century, so the year reads as 20 followed by the BCD
            // year byte.
            temp[0] = 0x20;
            temp[1] = datatemp[0 + k];  //年
            temp[2] = (byte) (datatemp[0 + 1 + k] & 0x1F);                              //月
            temp[3] = datatemp[0 + 1 + 1 + k];                                          //日
            temp[4] = datatemp[0 + 1 + 1 + 1 + k];                                      //时
            temp[5] = datatemp[0 + 1 + 1 + 1 + 1 + k];                                  //分
            // The second record byte packs the month in its low 5 bits and the tens digit of the
            // seconds in its top 3 bits. For 0x65 the month is 05 and temp[6] = 3 << 4 = 0x30,
            // which reads as "30", so seconds resolve only to tens.
            temp[6] = (byte) ((((datatemp[0 + 1 + k] & 0xFF) >>> 5) << 4));  //秒
            // bcd2Str with POINT turns the seven bytes into "20yy-MM-dd HH:mm:ss".
            eventTime[e] = bcd2Str(temp);
            System.out.println("eventTime--->" + eventTime[e]);
            // Each record is 5 bytes, so the three records start at datatemp offsets 0, 5 and 10.
            k = k + 5;
            e++;
        }
        EventDirBean eventBean = new EventDirBean();
        eventBean.setPacketBigNum(packetBigNum + "");
        eventBean.setPacketSmallNum(packetSmallNum + "");
        eventBean.setEventTime(eventTime);
        eventBean.setHandEventTotal(handEventTotal);
        eventBean.setLastHandEventNum(lastHandEventNum);
        eventBean.setSyncCode(syncCode);
        eventBean.setSyncCodeByte(syncCodeByte);
        StringBuffer strB = new StringBuffer();
        strB.append("$$").append(eventBean.getPacketBigNum()).append("$$").append(eventBean.getPacketSmallNum()).append("$$").append(eventBean.getEventTime().length).append("$$").append(eventBean.getHandEventTotal()).append("$$").append(eventBean.getLastHandEventNum()).append("$$").append(eventBean.getSyncCode()).append("$$");
        for (int i = 0; i < eventTime.length; i++) {
        }

        return eventBean;
    }

    public static ECGBean getEcgDataNew(byte[] msg) {
        ECGBean ecgBean = new ECGBean();
        // msg[3] is the payload length in bytes, read unsigned, and samples start at msg[4]. Only
        // whole 3-byte groups are used: a length of 10 gives 3 groups and 6 samples, and the last
        // byte is ignored.
        int length = msg[3] & 0xFF;
        int times = length / 3;
        float[] tempData = new float[times * 2];
        ecgBean.setDataLen(Integer.toString(tempData.length));
        int countC = Integer.parseInt(ecgBean.getDataLen());
        byte[] count = new byte[length];//不超过255
        int fuck2Length = 0;
        for (int i = 0; i < times; i++) {
            // Each group packs two 12-bit samples. The first is byte0 followed by the high nibble
            // of byte1; the second is the low nibble of byte1 followed by byte2. Bytes 0x80 0x08
            // 0x00 give 0x800 and 0x800, both 0 after subtracting 2048, so results lie in
            // −2048..2047.
            int data1 = ((msg[i * 3 + 4] & 0xff) << 4) | ((msg[i * 3 + 4 + 1] >> 4) & 0x0F);
            int data2 = ((msg[i * 3 + 4 + 1] & 0xff) << 8) & 0x0F00 | (msg[i * 3 + 4 + 2] & 0xFF);
            tempData[i * 2] = data1 - 2048;
            tempData[i * 2 + 1] = data2 - 2048;
            // fuck2Length ends as 3 × times, the number of bytes actually consumed.
            fuck2Length = fuck2Length + 3;
        }
        StringBuffer strB = new StringBuffer();
        for (float b : tempData) {
            // Adding 2048 back makes the log show the raw 12-bit codes rather than the centred
            // values.
            strB.append(b + 2048);
            strB.append(" ");
        }
        XJKLog.i(TAG, "data is " + strB.toString());
        ecgBean.setEcgData(tempData);
        // The rate is fixed at "80" rather than derived from the frame.
        ecgBean.setRate(Integer.toString(80));
        // rawData holds only the consumed bytes, copied from msg[4]; when there is no whole group
        // it is not assigned.
        if (fuck2Length > 0) {
            byte[] bytes = new byte[fuck2Length];
            System.arraycopy(msg, 4, bytes, 0, fuck2Length);
            if (XJKApplication.debug) {
                XJKLog.e(TAG, "getECGDataNew原始数据:" + bytes.length + "  " + bytesToHexString(bytes));
            }
            ecgBean.rawData = bytes;
        }

        return ecgBean;
    }

    /**
     * 解析实时心电数据，末尾两个字节用于计算心率
     *
     * @return ECGBean
     */
    public static ECGBean getEcgData(byte[] msg) {
        ECGBean ecgBean = new ECGBean();
        // msg[0..1] form the big packet number as an unsigned big-endian 16-bit value: 0x01 0x02
        // gives 258.
        ecgBean.setBigP(Integer.parseInt(byteToHexString(msg[0]) + byteToHexString(msg[1]), 16) + "");
        // msg[2] is the sample count, read unsigned, and the packed samples begin at msg[3].
        int dataLen = Integer.parseInt(byteToHexString(msg[2]), 16);
        ecgBean.setDataLen(dataLen + "");
        //固定3byte 12bit
        dataLen = Integer.parseInt(ecgBean.getDataLen());
        int lens;
        // lens is the number of bytes needed for dataLen 12-bit samples: 4 samples need 6 bytes,
        // and 5 samples need 7.5 rounded up to 8, whose extra nibble getEcg never reads. msg must
        // hold 3 + lens bytes.
        if (dataLen % 2 == 0) {
            lens = (int) (dataLen * 1.5f);
        } else {
            lens = (int) (dataLen * 1.5f) + 1;
        }
        byte[] dataBytes = new byte[lens];
        System.arraycopy(msg, 3, dataBytes, 0, lens);
        float[] ecgDatas = getEcg(dataBytes, dataLen);
        ecgBean.setEcgData(ecgDatas);

        // The last two bytes form an unsigned 16-bit value v, and the rate is 15360 / v with
        // integer division. v = 192 gives 80, and v = 0 yields "0" instead of dividing by zero.
        if (Integer.parseInt(byteToHexString(msg[msg.length - 2]) + byteToHexString(msg[msg.length - 1]), 16) > 0) {
            ecgBean.setRate(15360 / Integer.parseInt(byteToHexString(msg[msg.length - 2]) + byteToHexString(msg[msg.length - 1]), 16) + "");
        } else {
            ecgBean.setRate("0");
        }
        StringBuffer strB = new StringBuffer();
        strB.append("大包号：").append(ecgBean.getBigP()).append("  数据长度：").append(ecgBean.getDataLen()).append("  心率：").append(ecgBean.getRate());
        return ecgBean;
    }

    /**
     * Turns the bytes into one hex string without spaces and reads each 3-digit slice as a 12-bit
     * sample minus 2048: "800" gives 0, "fff" gives 2047 and "000" gives −2048. paramInt must not
     * exceed bytes × 2 / 3, or substring throws. An empty array makes bytesToHexString return
     * null, so replace throws NullPointerException.
     */
    private static float[] getEcg(byte[] paramArrayOfByte, int paramInt) {
        String fuckStr = bytesToHexString(paramArrayOfByte).replace(" ", "");
        float[] times = new float[paramInt];
        String[] ary = new String[times.length];
        int i = 0;
        while (i < ary.length) {
            ary[i] = fuckStr.substring(i * 3, 3 * (i + 1));
            times[i] = Integer.parseInt(ary[i], 16) - 2048;
            i++;
        }
        return times;
    }

    /**
     * Uses the same 3-digit slicing as getEcg but keeps the raw codes 0..4095 without subtracting
     * 2048.
     */
    private static int[] getEcgInt(byte[] paramArrayOfByte, int paramInt) {
        String str = bytesToHexString(paramArrayOfByte).replace(" ", "");
        int[] arrayOfInt = new int[paramInt];
        String[] arrayOfString = new String[arrayOfInt.length];
        int i = 0;
        while (i < arrayOfString.length) {
            arrayOfString[i] = str.substring(i * 3, 3 * (i + 1));
            arrayOfInt[i] = Integer.parseInt(arrayOfString[i], 16);
            i++;
        }
        return arrayOfInt;
    }

    // 两个8位转成电池电量
    private static String getMv(byte leftByte,
                                byte rightByte) {
        // leftByte is not masked, so it is sign-extended: 0x0F 0xA0 gives 15 × 256 + 160 = 4000,
        // while a high byte of 0x80 or more gives a negative value.
        int mv = (leftByte << 8) + (rightByte & 0xff);
        return String.valueOf(mv);
    }

    /**
     * 字节数组转16进制
     *
     * @param bytes 需要转换的byte数组
     * @return 转换后的Hex字符串
     */
    public static String bytesToHexString(byte[] bytes) {
        // Each byte becomes two lowercase hex digits followed by a space, including a trailing
        // one: {0x0A, 0xFF} gives "0a ff ". Null or empty input returns null.
        String hex = "";
        StringBuffer stringBuffer = new StringBuffer("");
        if (bytes != null && bytes.length > 0) {
            for (int i = 0; i < bytes.length; i++) {
                int v = bytes[i] & 0xFF;
                String temp = Integer.toHexString(v);
                if (temp.length() < 2) {
                    stringBuffer.append(0);
                }
                stringBuffer.append(temp);
                stringBuffer.append(" ");
            }

            hex = stringBuffer.toString();
            return hex;
        }
        return null;
    }

    /**
     * 字节转十六进制
     *
     * @return 转换后的16进制 字符串
     */
    public static String byteToHexString(byte b) {
        // Masks the byte to 0..255 and pads it to two lowercase digits: 0x05 gives "05" and −1
        // gives "ff".
        int v = b & 0xFF;
        String hex = "";
        StringBuffer stringBuffer = new StringBuffer("");
        String temp = Integer.toHexString(v);
        if (temp.length() < 2) {
            stringBuffer.append(0);
        }
        stringBuffer.append(temp);
        hex = stringBuffer.toString();
        return hex;
    }

    /**
     * Hex字符串转byte
     *
     * @param inHex 待转换的Hex字符串
     * @return 转换后的byte数组结果
     */
    public static byte[] hexStringToBytes(String inHex) {
        // Reads two characters per byte after uppercasing, so "0a1" yields {0x0A} and an odd
        // trailing character is dropped. Null or empty input returns null.
        if (inHex != null && !"".equals(inHex)) {
            inHex = inHex.toUpperCase();
            int bytesLenth = inHex.length() / 2;
            char[] inHexChars = inHex.toCharArray();
            byte[] retArray = new byte[bytesLenth];
            for (int i = 0; i < bytesLenth; i++) {
                int pos = i * 2;
                retArray[i] = (byte) (charToByte(inHexChars[pos]) << 4 | charToByte(inHexChars[pos + 1]));
            }
            return retArray;
        } else {
            return null;
        }
    }

    private static byte charToByte(char inChar) {
        // Returns the digit's value 0..15, or −1 for any character outside 0-9A-F, which is why
        // hexStringToBytes uppercases first.
        return (byte) "0123456789ABCDEF".indexOf(inChar);
    }

    /**
     * 将三个ByteArray合并一下
     *
     * @return 合并后的字节数组
     */
    public static byte[] byteMerger(byte[] byte_1, byte[] byte_2, byte[] byte_3) {
        // The result is 48 bytes: byte_1[1], byte_1[2] and byte_1[4], skipping byte_1[3], then
        // bytes 5..19 of each of the three arrays, 3 + 3 × 15 = 48. Each input needs at least 20
        // bytes.
        byte[] byte_4 = new byte[48];   //组合
        byte_4[0] = byte_1[1];
        byte_4[1] = byte_1[2];
        byte_4[2] = byte_1[4];

        System.arraycopy(byte_1, 5, byte_4, 3, 15);
        System.arraycopy(byte_2, 5, byte_4, 18, 15);
        System.arraycopy(byte_3, 5, byte_4, 33, 15);
        return byte_4;
    }

    /**
     * bcd2Str appends one of these separators after each byte, giving "yyyy-MM-dd HH:mm:ss" for
     * 7-byte input; longer input runs past this array.
     */
    static final String[] POINT = {"", "-", "-", " ", ":", ":", ""};

    /**
     * BCD码转为10进制串(阿拉伯数据)
     *
     * @param buf
     * @return
     */
    public static String bcd2Str(byte[] buf) {
        // Each nibble is appended as a decimal number, so a nibble above 9 prints as two digits
        // (0x0A becomes "10"). One leading zero is then dropped: {0x05, 0x30} gives "0530-" and
        // then "530-". An empty array makes substring throw.
        StringBuffer sb = new StringBuffer(buf.length * 2);
        for (int i = 0; i < buf.length; i++) {
            sb.append((byte) ((buf[i] & 0xf0) >>> 4));
            sb.append((byte) (buf[i] & 0x0f));
            sb.append(POINT[i]);

        }

        if ("0".equalsIgnoreCase(sb.toString().substring(0, 1))) {
            return sb.toString().substring(1);
        } else {
            return sb.toString();
        }
    }

    /**
     * Pairs a history buffer with its decoded samples; from getEventData, rawData is the shared
     * finalByte array and filterData holds 15640 centred samples.
     */
    public static class TXJHisEcgData {
        public byte[] rawData;
        public float[] filterData;

        public TXJHisEcgData(byte[] rawData, float[] filterData) {
            this.rawData = rawData;
            this.filterData = filterData;
        }
    }
}
