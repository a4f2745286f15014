/*
 * Parses a buffer of real-time frames from the device and collects ECG, gyroscope and fall-off
 * bytes plus lead settings into the fields inherited from Txj3ConvertAble. decode scans for
 * frames, checks each frame's length, tail marker and checksum, and passes the payload to
 * decodePackage, which splits it into tagged items; items with tag 4 go to decodeLeeds. In mode 0
 * each decode call clears the collected arrays first, so the returned ECG bytes come from that
 * buffer alone, or are null if it had none.
 */
package com.garvefen.hp.txj3.decode;

import android.util.Log;

import com.garvefen.hp.bt.Utils;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.ArrayUtils;
import com.garvefen.hp.utils.CommonUtils;

/**
 * @desc 实时数据
 */
public class Txj3RealECGDecoder extends Txj3ConvertAble {
    private final String TAG = "Txj3RealECGDecoder";

    private int mode = 0;

    private void setMode(int mode) {
        this.mode = mode;
    }

    private void reset() {
        data = null;
        gyroscope = null;
        fallOff = null;
    }

    /**
     * Frame layout: 0x1B 0xDF, a 13-byte device id, an 8-byte start time, a 1-byte device type, a
     * 4-byte payload length, the payload, a checksum byte, then 0x9B 0xDF. The scan works on a
     * copy and leaves the input unchanged.
     */
    public byte[] decode(byte[] _srcData) {
        if (mode == 0) {
            reset();
        }
        int srcLength = _srcData.length;
        byte[] srcData = new byte[srcLength];
        System.arraycopy(_srcData, 0, srcData, 0, _srcData.length);
        int max = srcLength - 1;
        int i = 0;
        while (i < max) {
            if (srcData[i] != (byte) 0x1B || srcData[i + 1] != (byte) 0xDF) {//判断包头
                i++;
                continue;
            }
            // A header with too few bytes after it ends the scan; the incomplete frame is dropped,
            // not kept for the next call.
            if (i + 26 >= srcLength) {
                // 属于包头，数据不足不进行拼补。
                println("");
                break;
            }
            int packageLen;
            //包头内容解析
            deviceId = (int) CommonUtils.convertToLong(13, srcData, i + 2);
            startTime = CommonUtils.convertToLong(8, srcData, i + 2 + 13);
            byte deviceType = srcData[i + 2 + 13 + 8];
            packageLen = (int) CommonUtils.convertToLong(4, srcData, i + 2 + 13 + 8 + 1);
            // 跳过包头，i 指向数据域起点
            i += 2 + 13 + 8 + 1 + 4;
            // A negative length, a missing tail or a checksum mismatch resumes the scan one byte
            // past the payload start.
            if (packageLen < 0) {
                println("数据包长度错误");
                i += 1;
                continue;
            }
            // The payload plus the checksum and two tail bytes must fit in the buffer; otherwise
            // the scan stops.
            if (packageLen > srcLength - 3 - i) {
                println("数据包长度不够");
                break;
            }
            int tailPos = i + packageLen;
            if (srcData[tailPos + 1] != (byte) 0x9B || srcData[tailPos + 2] != (byte) 0xDF) {
                println("未找到数据尾");
                i += 1;
                continue;
            }
            // The checksum is compared with Utils.calcCheckSum over the span from the frame's
            // first header byte to tailPos - 1.
            if (srcData[tailPos] != Utils.calcCheckSum(srcData, i - (2 + 13 + 8 + 1 + 4), tailPos - 1)) {
                println("校验和不匹配");
                i += 1;
                continue;
            }
            byte[] itemData = new byte[packageLen];
            System.arraycopy(srcData, i, itemData, 0, itemData.length);
            decodePackage(itemData);
            // Skips the payload, checksum and tail, leaving i on the byte after the frame.
            i += itemData.length + 3;
        }
        if (i <= max) {
            // Only logs when the last byte is a lone 0x1B; nothing is carried over to the next
            // call.
            if (srcData[i] == (byte) 0x1B && i == max) {
                println("未找到数据头");
            }
        }
        return data;
    }

    /**
     * Each item is a 1-byte tag, a 4-byte length and that many bytes; values with the same tag are
     * appended in order, and unknown tags are skipped.
     */
    private void decodePackage(byte[] srcData) {
        int i = 0;
        int itemLen;
        //不截断数据包中的每条数据
        while (i < srcData.length) {
            //判断是否符合解析数据包最小字节数
            if (i + 5 > srcData.length) {
                // Five bytes is the tag plus the length; a shorter remainder ends the item loop.
                println("包内不足最小包");
                break;
            }
            //解析包内数据
            byte dataSign = srcData[i++];
            itemLen = (int) CommonUtils.convertToLong(4, srcData, i);//实际数据长度（本包）
            i = i + 4;
            //判断是否防止越界
            if (itemLen < 0 || itemLen > srcData.length - i) {
                // An item longer than the rest of the payload stops parsing; items before it are
                // kept.
                println("包内数据包长度不够");
                break;
            }
            byte[] itemData = new byte[itemLen];
            System.arraycopy(srcData, i, itemData, 0, itemData.length);
            switch (dataSign) {
                case 1:
                    if (data == null) {
                        data = itemData;
                    } else {
                        data = ArrayUtils.append(data, itemData);
                    }

                    // Logs ECG items whose length is not 3584; they are still appended.
                    if (itemLen != 3584 || itemData.length != 3584) {
                        XJKLog.d(TAG, "LEN = " + itemLen + "   data length = " + itemData.length);
                    }
                    break;
                case 2:
                    if (gyroscope == null) {
                        gyroscope = itemData;
                    } else {
                        gyroscope = ArrayUtils.append(gyroscope, itemData);
                    }
                    break;
                case 3:
                    if (fallOff == null) {
                        fallOff = itemData;
                    } else {
                        fallOff = ArrayUtils.append(fallOff, itemData);
                    }
                    break;
                case 4:
                    Log.d(TAG, "收到导联信息----------");
                    decodeLeeds(itemData);
                    break;
            }
            i += itemData.length;
        }
    }

    private void decodeLeeds(byte[] srcData) {
        int i = 0;
        // Lead info needs 24 bytes: sample rates 2 + 2, channel count 1, channel bits 1, 12 pole
        // bytes, center pole 1, hardware version 1, sensor version 2 and gain 2.
        if (srcData.length < 24) {
            println("导联不足最小位");
            return;
        }
        // Fields are read in this order from offset 0, with multi-byte values read through
        // CommonUtils.convertToLong.
        fEcgSample = (int) CommonUtils.convertToLong(2, srcData, i);
        i += 2;
        fAccSample = (int) CommonUtils.convertToLong(2, srcData, i);
        i += 2;
        channel = srcData[i++];
        channelBits = srcData[i++];
        leedsPoles = new byte[12];
        System.arraycopy(srcData, i, leedsPoles, 0, leedsPoles.length);
        i += leedsPoles.length;
        centerPoles = srcData[i++];
        hardVer = srcData[i++];
        this.sensorVer = (int) CommonUtils.convertToLong(2, srcData, i);
        i += 2;
        this.gain = (int) CommonUtils.convertToLong(2, srcData, i);
    }

    private void println(String message) {
        XJKLog.i(TAG, message);
    }
}
