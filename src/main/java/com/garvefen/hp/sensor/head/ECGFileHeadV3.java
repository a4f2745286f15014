/*
 * Holds the fixed 151-byte V3 ECG file header twice: as the raw bytes in headData and as decoded
 * fields. parse copies the first 151 bytes of its input into headData and decodes each field from
 * a fixed offset. fromFile reads those bytes from disk, passes them through FileHead.parseHead and
 * then parse. Each setter changes a field and writes the same value back at its offset in
 * headData, so read and wrap return the edited header. The setters need parse to have run first,
 * because headData is null until then.
 */
package com.garvefen.hp.sensor.head;

import android.text.TextUtils;

import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * V3文件头定义
 **/

public class ECGFileHeadV3 extends ECGFileHead implements Cloneable {
    /**
     * Covers offsets 0 to 150; parse decodes fields up to byte 129, and the bytes after that exist
     * only inside headData.
     */
    public static int V3_FILE_HEAD_LEN = 151; // 文件头的长度
    public static int V3_FILE_PACKET_HEAD_LEN = 20; //每个包头的长度
    /**
     * Byte 0, read unsigned, so it ranges from 0 to 255.
     */
    public int fileVersion = 0;
    /* 解析之后的文件头开始 */
    public String byMask; // 固定字段
    public int byHeadLen; // 文件头长度

    /**
     * Bytes 10 to 41, decoded with the platform default charset; byWatchId below uses bytes 42 to
     * 54 the same way.
     */
    public String byUserId; // 用户ID(32 字节)

    public String byWatchId; // 手表 id 号:13 bytes

    public byte byHardVer; // 硬件版本

    public short bySoftVer; // 软件版本 [2]

    public long startTime; // 开始时间 [8]

    public long endTime; // 结束时间 [8]

    public byte byDataType; // 数据类型

    public float fPpgGreenSample; // PPG 绿色采样频率

    public float fEcgSample; // ECG 采样参数 [4]

    public float fAccSample; // 加速度采样参数 [4]

    public byte bCheckTime; // 校验时间

    public float fPpgRedSample;// PPG红色采样频率 [4]

    public float fPpgIrSample;// PPG红外采样频率 [4]

    public byte byPpgGreenCurrent;// PPG绿色电流强度 [1]

    public byte byPpgGreenGain;// PPG绿色增益 [1]

    public byte byPpgRedCurrent;// PPG红色电流 [1]

    public byte byPpgRedGain;// PPG红色增益 [1]

    public byte byPpgIrCurrent;// PPG红外电流强度 [1]

    public byte byPpgIrGain;// PPG红外增益 [1]

    public byte byDataVer;// 数据协议版本 [1]

    public byte byFrom;// 数据来源 [1]

    public short byGain;// 增益 [2]

    public byte byAdBit;// 采样精度 [1]

    public byte byPhoneEncrypt;// 手机端的加密方式

    public byte byServerEncrypt;  //服务器的加密方式

    public byte byEncryptMode; // 加密算法 [1]

    public int byTailBeginPos;// 文件尾开始的位置 [4]

    public byte byChannels; // 数据的通道数

    public byte[] byElectrodeIndex; //电极索引:12 bytes

    public byte byWellsonChannelIndex; // Wellson 通道索引

    public byte byChannelBits;// 通道位数

    public byte[] byReserve; // 保留字段

    // 原始文件头字节
    public byte[] headData;

    /**
     * Widens a signed byte to 0..255, so (byte) 0xFE becomes 254 instead of -2. Casting the result
     * back to byte, as parse does for single-byte fields, gives the signed value again.
     */
    private int getByteAsInt(byte b) {
        return b & 0xFF;
    }

    @Override
    public int getVersion() {
        return fileVersion;
    }

    @Override
    public void parse(byte[] head) {
        // On shorter input every field and headData stay as they were, so on a fresh object
        // headData stays null and the setters would throw.
        if (head.length < V3_FILE_HEAD_LEN) {
            XJKLog.e("ECGFileHeadV3", "不正确的文件长度，请确认文件版本是否正确");
            return;
        }
        headData = new byte[V3_FILE_HEAD_LEN];
        // Keeps its own copy of the first 151 bytes and ignores any input beyond them.
        headData = Arrays.copyOfRange(head, 0, V3_FILE_HEAD_LEN);

        // 文件版本号
        fileVersion = getByteAsInt(head[0]);
        byMask = new String(head, 1, 7); // 1-7是字段，并非字符串

        // Two bytes at 8 and 9 decoded by CommonUtils.convertToLong; bySoftVer at 56 and byGain at
        // 104 use the same call.
        byHeadLen = (int) CommonUtils.convertToLong(2, head, 8);
        byUserId = new String(head, 10, 32);
        byWatchId = new String(head, 42, 13);
        byHardVer = (byte) getByteAsInt(head[55]);
        bySoftVer = (short) CommonUtils.convertToLong(2, head, 56);
        // Eight bytes at 58 to 65, most significant first. Each byte is widened through
        // getByteAsInt so its sign bit does not fill the higher bits: bytes 00 00 00 00 00 00 01
        // 00 give 256.
        startTime = ((long) getByteAsInt(head[58]) << 56) |
                ((long) getByteAsInt(head[59]) << 48) |
                ((long) getByteAsInt(head[60]) << 40) |
                ((long) getByteAsInt(head[61]) << 32) |
                ((long) getByteAsInt(head[62]) << 24) |
                ((long) getByteAsInt(head[63]) << 16) |
                ((long) getByteAsInt(head[64]) << 8) |
                ((long) getByteAsInt(head[65]));
        // Same big-endian layout at 66 to 73, which setEndTime writes back.
        endTime = ((long) getByteAsInt(head[66]) << 56) |
                ((long) getByteAsInt(head[67]) << 48) |
                ((long) getByteAsInt(head[68]) << 40) |
                ((long) getByteAsInt(head[69]) << 32) |
                ((long) getByteAsInt(head[70]) << 24) |
                ((long) getByteAsInt(head[71]) << 16) |
                ((long) getByteAsInt(head[72]) << 8) |
                ((long) getByteAsInt(head[73]));
        byDataType = head[74];
        // The four bytes are taken as IEEE 754 bits and reinterpreted, not converted: an int of
        // 0x43FA0000 yields 500.0f.
        int fPPGGreenSampleInt = (int) CommonUtils.convertToLong(4, head, 75);
        fPpgGreenSample = Float.intBitsToFloat(fPPGGreenSampleInt);

        int fECGSampleInt = (int) CommonUtils.convertToLong(4, head, 79);
        fEcgSample = Float.intBitsToFloat(fECGSampleInt);

        int fACCSampleInt = (int) CommonUtils.convertToLong(4, head, 83);
        fAccSample = Float.intBitsToFloat(fACCSampleInt);

        bCheckTime = (byte) getByteAsInt(head[87]);
        int fPPGRedSampleInt = (int) CommonUtils.convertToLong(4, head, 88);
        fPpgRedSample = Float.intBitsToFloat(fPPGRedSampleInt);

        int fPPGIRSampleInt = (int) CommonUtils.convertToLong(4, head, 92);
        fPpgIrSample = Float.intBitsToFloat(fPPGIRSampleInt);

        byPpgGreenCurrent = (byte) getByteAsInt(head[96]);
        byPpgGreenGain = (byte) getByteAsInt(head[97]);
        byPpgRedCurrent = (byte) getByteAsInt(head[98]);
        byPpgRedGain = (byte) getByteAsInt(head[99]);
        byPpgIrCurrent = (byte) getByteAsInt(head[100]);
        byPpgIrGain = (byte) getByteAsInt(head[101]);
        byDataVer = (byte) getByteAsInt(head[102]);
        byFrom = (byte) getByteAsInt(head[103]);
        byGain = (short) CommonUtils.convertToLong(2, head, 104);

        byAdBit = (byte) getByteAsInt(head[106]);
        byPhoneEncrypt = head[107];
        byServerEncrypt = head[108];
        byEncryptMode = head[109];
        // Four bytes at 110 to 113, the range that both tail setters write.
        byTailBeginPos = (int) CommonUtils.convertToLong(4, head, 110);
        byChannels = head[115];
        // Twelve bytes at 116 to 127, ending just before byWellsonChannelIndex at 128.
        byElectrodeIndex = new byte[12];
        int pos = 116;
        for (int i = 0; i < byElectrodeIndex.length; i++) {
            byElectrodeIndex[i] = head[pos++];
        }
        byWellsonChannelIndex = head[128];
        byChannelBits = head[129];
        XJKLog.w("ECGFileHeadV3", "startTime:" + startTime + " endTime:" + endTime + " byDataType:" + byDataType + " fPPGGreenSample:" + fPpgGreenSample + " fECGSample:" + fEcgSample + " fACCSample:" + fAccSample + " fPPGRedSample:" + fPpgRedSample + " fPPGIRSample:" + fPpgIrSample + " byPhoneEncrypt:" + byPhoneEncrypt + " byServerEncrypt:" + byServerEncrypt + " byEncryptMode:" + byEncryptMode + " byTailBeginPos:" + byTailBeginPos + " byChannels:" + byChannels + " byElectrodeIndex:" + Arrays.toString(byElectrodeIndex) + " byWellsonChannelIndex:" + byWellsonChannelIndex + " byChannelBits:" + byChannelBits);
    }

    /**
     * Stores only the low 8 bits in byte 0, so 259 is written as 3 while fileVersion keeps 259.
     */
    public void setFileVersion(int fileVersion) {
        this.fileVersion = fileVersion;
        headData[0] = (byte) fileVersion;
    }

    //设置加密方法
    public void setEncrypt(byte byPhoneEncrypt, byte byServerEncrypt, byte byEncryptMode) {
        this.byPhoneEncrypt = byPhoneEncrypt;
        this.byServerEncrypt = byServerEncrypt;
        this.byEncryptMode = byEncryptMode;
        headData[107] = byPhoneEncrypt;
        headData[108] = byServerEncrypt;
        headData[109] = byEncryptMode;
    }

    // 设置数据类型
    public void setDataType(byte byteData) {
        this.byDataType = byteData;
        headData[74] = byteData;
    }

    // 设置文件尾开始的位置
    public void setTailBeginPos(int tailBeginPos) {
        // Written big-endian into 110 to 113: 1000 (0x3E8) becomes 00 00 03 E8.
        this.byTailBeginPos = tailBeginPos;
        headData[110] = (byte) ((tailBeginPos >> 24) & 0xFF);
        headData[111] = (byte) ((tailBeginPos >> 16) & 0xFF);
        headData[112] = (byte) ((tailBeginPos >> 8) & 0xFF);
        headData[113] = (byte) ((tailBeginPos) & 0xFF);
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
        // Most significant byte first at 58 to 65, the reverse of the decode in parse.
        headData[58] = (byte) ((startTime >> 56) & 0xFF);
        headData[59] = (byte) ((startTime >> 48) & 0xFF);
        headData[60] = (byte) ((startTime >> 40) & 0xFF);
        headData[61] = (byte) ((startTime >> 32) & 0xFF);
        headData[62] = (byte) ((startTime >> 24) & 0xFF);
        headData[63] = (byte) ((startTime >> 16) & 0xFF);
        headData[64] = (byte) ((startTime >> 8) & 0xFF);
        headData[65] = (byte) ((startTime) & 0xFF);
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
        headData[66] = (byte) ((endTime >> 56) & 0xFF);
        headData[67] = (byte) ((endTime >> 48) & 0xFF);
        headData[68] = (byte) ((endTime >> 40) & 0xFF);
        headData[69] = (byte) ((endTime >> 32) & 0xFF);
        headData[70] = (byte) ((endTime >> 24) & 0xFF);
        headData[71] = (byte) ((endTime >> 16) & 0xFF);
        headData[72] = (byte) ((endTime >> 8) & 0xFF);
        headData[73] = (byte) ((endTime) & 0xFF);
    }

    public void setfEcgSample(float fEcgSample) {
        this.fEcgSample = fEcgSample;
        // Stores the raw IEEE 754 bits big-endian: 500.0f gives 43 FA 00 00 at 79 to 82.
        int intBits = Float.floatToIntBits(fEcgSample);
        headData[79] = (byte) ((intBits >> 24) & 0xFF);
        headData[80] = (byte) ((intBits >> 16) & 0xFF);
        headData[81] = (byte) ((intBits >> 8) & 0xFF);
        headData[82] = (byte) ((intBits) & 0xFF);
    }

    public void setfAccSample(float fAccSample) {
        this.fAccSample = fAccSample;
        int intBits = Float.floatToIntBits(fAccSample);
        headData[83] = (byte) ((intBits >> 24) & 0xFF);
        headData[84] = (byte) ((intBits >> 16) & 0xFF);
        headData[85] = (byte) ((intBits >> 8) & 0xFF);
        headData[86] = (byte) ((intBits) & 0xFF);
    }

    public void setByChannels(byte byChannels) {
        this.byChannels = byChannels;
        headData[115] = byChannels;
    }

    public void setByTailBeginPos(int byTailBeginPos) {
        this.byTailBeginPos = byTailBeginPos;
        // Writes every byte that intToBytesNet returns, starting at 110, so it fills the same
        // slots as setTailBeginPos only when that array has four bytes.
        byte[] bytes = CommonUtils.intToBytesNet(byTailBeginPos);
        int pos = 110;
        for (int i = 0; i < bytes.length; i++) {
            headData[pos++] = bytes[i];
        }
    }

    public void setByChannelBits(byte byChannelBits) {
        this.byChannelBits = byChannelBits;
        headData[129] = byChannelBits;
    }

    public void setByWellsonChannelIndex(byte byWellsonChannelIndex) {
        headData[128] = byWellsonChannelIndex;
        this.byWellsonChannelIndex = byWellsonChannelIndex;
    }

    public void setByElectrodeIndex(byte[] byElectrodeIndex) {
        // Keeps the caller's array itself, not a copy, and writes its entries from 116 on. More
        // than 12 entries overwrite 128 and 129, and more than 35 throw
        // ArrayIndexOutOfBoundsException.
        this.byElectrodeIndex = byElectrodeIndex;
        int pos = 116;
        for (int i = 0; i < byElectrodeIndex.length; i++) {
            headData[pos++] = byElectrodeIndex[i];
        }
    }

    //重新设置起始字段
    public void reSetByMask() {
        // Writes the seven marker bytes that FileHead.parseHead needs at 1 to 7 to recognise a V3
        // header; the byMask field itself is not updated.
        headData[1] = (byte) 'X';
        headData[2] = (byte) 'J';
        headData[3] = (byte) 'K';
        headData[4] = (byte) 'D';
        headData[5] = (byte) 'A';
        headData[6] = (byte) 'T';
        headData[7] = (byte) 'A';
    }

    //设置文件头的长度
    public void reSetByHeadLen() {
        // Stores 151 big-endian in bytes 8 and 9 as 0x00 0x97.
        byHeadLen = V3_FILE_HEAD_LEN;
        headData[8] = (byte) (byHeadLen >> 8 & 0xFF);
        headData[9] = (byte) (byHeadLen & 0xFF);
    }

    public void setByUserId(String byUserID) {
        // Null, empty or any length other than 32 is ignored without notice. Each char is cast to
        // one byte, so only chars up to 0xFF keep their value.
        if (TextUtils.isEmpty(byUserID) || byUserID.length() != 32) return;
        this.byUserId = byUserID;
        int pos = 10;
        for (int i = 0; i < 32; i++) {
            headData[pos++] = (byte) byUserID.charAt(i);
        }
    }

    public void setByWatchId(String byWatchID) {
        // Same rule for exactly 13 chars, written at 42 to 54.
        if (TextUtils.isEmpty(byWatchID) || byWatchID.length() != 13) return;
        this.byWatchId = byWatchID;
        int pos = 42;
        for (int i = 0; i < 13; i++) {
            headData[pos++] = (byte) byWatchID.charAt(i);
        }
    }

    /**
     * If super.clone fails, the stack trace is printed and null is returned.
     */
    @Override
    public ECGFileHeadV3 clone() {
        try {
            // Object.clone copies shallowly, so headData and byElectrodeIndex are copied here and
            // writes through the clone do not reach the original.
            ECGFileHeadV3 clone = (ECGFileHeadV3) super.clone();
            if (headData != null) clone.headData = headData.clone();
            if (byElectrodeIndex != null) clone.byElectrodeIndex = byElectrodeIndex.clone();
            return clone;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the live headData array, so changes the caller makes to it change this header; it is
     * null until parse has run.
     */
    @Override
    public byte[] read() {
        return headData;
    }

    /**
     * Returns the bare 151 bytes without the FF FE frame that FileHead.wrap adds, which is the
     * unframed V3 form parseHead accepts.
     */
    @Override
    public byte[] wrap() {
        return read();
    }

    @Override
    public String toString() {
        return "ECGFileHeadV3{" +
                "fileVersion=" + fileVersion +
                ", byMask='" + byMask + '\'' +
                ", byHeadLen=" + byHeadLen +
                ", byUserID='" + byUserId + '\'' +
                ", byWatchID='" + byWatchId + '\'' +
                ", byHardVer=" + byHardVer +
                ", bySoftVer=" + bySoftVer +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", byDataType=" + byDataType +
                ", fPPGGreenSample=" + fPpgGreenSample +
                ", fECGSample=" + fEcgSample +
                ", fACCSample=" + fAccSample +
                ", bCheckTime=" + bCheckTime +
                ", fPPGRedSample=" + fPpgRedSample +
                ", fPPGIRSample=" + fPpgIrSample +
                ", byPPGGreenCurrent=" + byPpgGreenCurrent +
                ", byPPGGreenGain=" + byPpgGreenGain +
                ", byPPGRedCurrent=" + byPpgRedCurrent +
                ", byPPGRedGain=" + byPpgRedGain +
                ", byPPGIRCurrent=" + byPpgIrCurrent +
                ", byPPGIRGain=" + byPpgIrGain +
                ", byDataVer=" + byDataVer +
                ", byFrom=" + byFrom +
                ", byGain=" + byGain +
                ", byADBit=" + byAdBit +
                ", byPhoneEncrypt=" + byPhoneEncrypt +
                ", byServerEncrypt=" + byServerEncrypt +
                ", byEncryptMode=" + byEncryptMode +
                ", byTailBeginPos=" + byTailBeginPos +
                ", byChannels:" + byChannels +
                ", byElectrodeIndex:" + Arrays.toString(byElectrodeIndex) +
                ", byWellsonChannelIndex:" + byWellsonChannelIndex +
                ", byChannelBits:" + byChannelBits +
                ", byReserve=" + Arrays.toString(byReserve) +
                ", headData=" + Arrays.toString(headData) +
                '}';
    }

    public static ECGFileHeadV3 fromFile(String filepath) {
        return fromFile("ECGFileHeadV3", filepath);
    }

    public static ECGFileHeadV3 fromFile(String tag, String filepath) {
        // A missing path, a missing file, a short read, an unrecognised header or any exception
        // all give null; the finally block closes the stream in every case.
        if (TextUtils.isEmpty(filepath)) return null;
        File srcFile = new File(filepath);
        if (!srcFile.exists()) {
            XJKLog.e(tag, "文件不存在：" + filepath);
            return null;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(srcFile);
            byte[] head = new byte[V3_FILE_HEAD_LEN];
            // One read call fills at most 151 bytes, and getting fewer than that counts as an
            // error.
            int readHeadLen = fis.read(head);
            if (readHeadLen < head.length) {
                XJKLog.e(tag, "文件信息错误：" + readHeadLen + "/" + head.length);
                return null;
            }
            // For a V3 header this returns the same 151 bytes. For a framed header the content is
            // at most 145 bytes, so parse logs and returns early and the object comes back with
            // default fields and null headData.
            head = FileHead.parseHead(head);
            ECGFileHeadV3 ecg = new ECGFileHeadV3();
            ecg.parse(head);
            return ecg;
        } catch (Exception e) {
            XJKLog.e(tag, "从文件中读取ECGFileHeadV3发生异常：", e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    public int getType() {
        return FileHeadType.ECG;
    }
}
