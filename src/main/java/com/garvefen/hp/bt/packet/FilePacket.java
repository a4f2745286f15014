/*
 * Decodes the binary file header the watch sends before a file transfer, reading fields at fixed
 * offsets with CommonUtils.convertToLong. parse fills the public fields, may store an ECG scale
 * factor in Cache and logs the raw bytes outside release builds. read does not encode these fields
 * and returns a single zero byte.
 */
package com.garvefen.hp.bt.packet;

import com.google.gson.annotations.SerializedName;
import com.garvefen.hp.Cache;
import com.garvefen.hp.Config;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.CommonUtils;

import java.util.Arrays;

public class FilePacket extends BasePacket {
    public static final int TRANSMIT_STATUS_START = 0;
    public static final int TRANSMIT_STATUS_FINISH = 1;

    final int FILENAME_LEN = 8;
    public static final int HEADER_LENGTH = 151;
    /**
     * 传输状态
     */
    public byte transmitStatus;
    /**
     * 文件类型
     */
    public byte fileType;
    /**
     * 文件名（各数字编号）
     */
    public String fileName;
    /**
     * 文件名（各数字编号）
     */
    public Long lFileName;
    /**
     * 数据长度，单位字节
     */
    public int fileLength;
    /**
     * 用来验证文件
     */
    public String md5;
    /**
     * 开始时间
     */
    @SerializedName("b")
    public long startTime = 0;
    /**
     * 结束时间
     */
    @SerializedName("n")
    public long endTime = 0;
    /**
     *  放大倍数
     */
    public short magnification;

    /**
     * True only when a byte follows the fixed fields; otherwise uniqueId keeps 0.
     */
    public boolean hasUniqueId = false;

    public byte uniqueId = 0;

    public FilePacket(byte[] data){
        parse(data);
    }

    public int getFileType() {
        return fileType;
    }

    @Override
    public byte getType() {
        return PacketType.FILE_HEAD;
    }

    @Override
    public void parse(byte[] data) {
        // Layout: transmitStatus (1), fileType (1), file name (8), length (4) and MD5 text (32),
        // ending at offset 46. fileType 3 adds start time (8), end time (8) and magnification (2),
        // ending at 64. An optional unique id byte may follow either layout.
        int pos = 0;
        transmitStatus = data[pos];
        pos++;
        fileType = data[pos];
        pos++;
        // The name arrives as a number; fileName is its decimal string form.
        lFileName = CommonUtils.convertToLong(FILENAME_LEN, data, pos);
        pos += FILENAME_LEN;
        this.fileName = String.valueOf(lFileName);
        fileLength = (int) CommonUtils.convertToLong(4, data, pos);
        pos += 4;
        byte[] md5Data = new byte[32];
        System.arraycopy(data, pos, md5Data, 0, md5Data.length);
        pos += md5Data.length;
        // The 32 bytes are decoded as text with the platform default charset.
        md5 = new String(md5Data);

        //有结束时间信息
        if (fileType == 3) {
            this.startTime = CommonUtils.convertToLong(8, data, pos);
            pos += 8;
            this.endTime = CommonUtils.convertToLong(8, data, pos);
            pos += 8;
            magnification = (short) CommonUtils.convertToLong(2, data, pos);
            pos += 2;
            // Magnification is in thousandths, so 2500 becomes a scale of 2.5, which is cached
            // under "ecg_magnification".
            float scale = 1.0f * magnification / 1000;
            Cache.put("ecg_magnification", scale);

            // A 64-byte frame has no unique id; if a 65th byte is present, it becomes uniqueId.
            if (data.length < pos + 1) {
                hasUniqueId = false;
            } else {
                hasUniqueId = true;
                uniqueId = data[pos];
            }
        } else {
            // Same check at offset 46: a 46-byte frame has no id, and with 47 or more bytes
            // data[46] is the id.
            if (data.length < pos + 1) {
                hasUniqueId = false;
            } else {
                hasUniqueId = true;
                uniqueId = data[pos];
            }
        }

        if (!Config.isRelease()) {
            XJKLog.i("FilePacket", "手表发送文件头：" +
                    Arrays.toString(data) + "| " + toString());
        }

    }

    @Override
    public byte[] read() {
        // Always a one-byte zero array; the header is only decoded here, never encoded.
        return new byte[1];
    }

    @Override
    public String toString() {
        return "FilePacket{" +
                "FILENAME_LEN=" + FILENAME_LEN +
                ", transmitStatus=" + transmitStatus +
                ", fileType=" + fileType +
                ", fileName='" + fileName + '\'' +
                ", lFileName=" + lFileName +
                ", fileLength=" + fileLength +
                ", MD5='" + md5 + '\'' +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", magnification=" + magnification +
                ", hasUniqueID=" + hasUniqueId +
                ", uniqueID=" + uniqueId +
                '}';
    }
}
