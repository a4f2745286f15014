/*
 * Reads a V3 ECG file into the inherited fields: the header is parsed and its type checked, its
 * sample settings are copied over, then packet blocks are read or decrypted and split into ECG
 * bytes in data, optional gyroscope bytes and fall-off bytes. times holds the whole seconds found
 * in each block and totalTime their sum, both set by decode(String). Each block is taken as all of
 * its ECG seconds back to back, then its gyroscope bytes, then 2 fall-off bytes.
 */
package com.garvefen.hp.txj3.decode;

import android.util.Log;

import com.garvefen.DataEncryptor.DataEncrypt;
import com.garvefen.hp.Config;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.filterobjects.FilterResource;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.sensor.FileInfo;
import com.garvefen.hp.sensor.decode.Decoder;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * 读取ecg文件中的数据解析
 */
public class Txj3ECGDecoder extends Txj3ConvertAble implements Decoder {
    private final String TAG = "Txj3ECGDecoder";
    private ECGFileHeadV3 headV3;
    //不为null表示已经完成获取数据工作了
    private int[] times;

    private int totalTime;

    @Override
    public byte[] decode(String filePath) throws IOException {
        headV3 = ECGFileHeadV3.fromFile(filePath);
        // Only types whose FileInfo flags include bit value 4 are accepted; others are logged and
        // rejected with an IOException.
        if ((FileInfo.getTypeByFileType(headV3.byDataType) & 4) == 0) {
            XJKLog.e(TAG, "不支持的ecg数据类型：" + headV3.byDataType);
            throw new IOException("不支持的ecg数据类型：" + headV3.byDataType);
        }
        setBaseInfo(headV3);
        XJKLog.i(TAG, "开始解析ecg数据：" + headV3.byDataType);
        parse(headV3, new File(filePath));
        // If parsing stopped early, data keeps whatever it held before this call.
        return data;
    }

    private void setBaseInfo(ECGFileHeadV3 headV3) {
        fEcgSample = headV3.fEcgSample;
        fAccSample = headV3.fAccSample;
        channel = headV3.byChannels;
        type = headV3.byDataType;
        // channelBits is set directly rather than through setChannelBits, so gain comes from the
        // header and not from the bit width.
        channelBits = headV3.byChannelBits;
        gain = headV3.byGain;
        hardVer = FilterResource.getHardVerByMagnification(headV3.byGain);
    }

    private void parse(ECGFileHeadV3 headV3, File file) throws IOException {//解析
        float ecgSample = headV3.fEcgSample;
        float accSample = headV3.fAccSample;
        byte channel = headV3.byChannels;
        byte channelBits = headV3.byChannelBits;
        int bytes = channelBits / 8;
        // ECG bytes per second, e.g. 2 bytes × 250 Hz × 2 channels = 1000.
        int packetLen = (int) (bytes * ecgSample * channel);
        int pos = headV3.byTailBeginPos;
        byte id = headV3.byPhoneEncrypt;//手机端加密标志
        byte svrId = headV3.byServerEncrypt;//服务器端加密标志
        byte byDataType = headV3.byDataType;//数据类型
        boolean isDncrypt = false;//是否解密
        int realOneLen = 0;
        Config.setSampleRatio(ecgSample);
        List<Integer> index = DataEncrypt.getPacketList(headV3, file);
        if (index == null) return;

        // Bytes per second of a block: ECG plus 2 for types 41 and 46, plus accSample × 12
        // gyroscope bytes for type 44 (300 more at 25 Hz); any other type stops here.
        if (byDataType == 41) {
            realOneLen = packetLen + 2;
        } else if (byDataType == 44) {
            realOneLen = (int) (packetLen + accSample * 12 + 2);
        } else if (byDataType == 46) {
            realOneLen = packetLen + 2;
        } else {
            return;
        }

        totalTime = 0;

        byte[][] dataAry = null;
        FileInputStream fis = new FileInputStream(file);
        fis.skip(ECGFileHeadV3.V3_FILE_HEAD_LEN);
        // Decryption needs the global switch, mode 1 or 2, and a phone-side or server-side flag.
        isDncrypt = XJKApplication.enableEncypt && (headV3.byEncryptMode == 1 || headV3.byEncryptMode == 2) && (id != 0 || svrId != 0);

        if (isDncrypt) {//需要解密
            fis.close();
            dataAry = DataEncrypt.decryptTx3BlockFile(headV3, file);
            if (dataAry == null) return;
        } else {
            //读出所有数据
            dataAry = new byte[index.size()][];
            for (int i = 0; i < index.size(); i++) {
                int size = 0;
                byte[] t = null;
                if (i < index.size() - 1) {
                    //取两个包的差值
                    size = index.get(i + 1) - index.get(i);
                    t = new byte[size];

                } else {
                    // A block runs to the next start offset, and the last one ends at
                    // byTailBeginPos or at the file end when that is 0; blocks are read back to
                    // back from the end of the header.
                    size = (pos != 0 ? pos : (int) file.length()) - index.get(i);
                    t = new byte[size];
                }
                int off = 0, n;
                while (off < size && (n = fis.read(t, off, size - off)) > 0) off += n;
                dataAry[i] = Arrays.copyOfRange(t, ECGFileHeadV3.V3_FILE_PACKET_HEAD_LEN, t.length);
            }
            fis.close();
        }

        //计算时间
        times = new int[dataAry.length];
        int seconds = 0;
        for (int i = 0; i < dataAry.length; i++) {
            byte[] p = dataAry[i];
            // Whole seconds only: a 2010-byte block with 1002 bytes per second gives 2, and the 6
            // left over are only logged.
            times[i] = p.length / realOneLen;
            Log.i(TAG, "time:" + (p.length / realOneLen) + "=>" + (p.length % realOneLen));
            seconds += times[i];
        }

        totalTime = seconds;
        int dataLen = (int) (ecgSample * bytes * channel) * seconds;
        data = new byte[dataLen];
        // Sized at 2 bytes per second, but each block writes its 2 bytes at offset j × 2.
        fallOff = new byte[seconds * 2];

        if (byDataType == 44) {
            gyroscope = new byte[((int) (accSample * 12) * seconds)];
        }

        int cursor = 0, ges = 0;
        for (int j = 0; j < dataAry.length; j++) {
            byte[] tempDataAry = dataAry[j];
            int currDataLen = times[j] * (int) (ecgSample * bytes * channel);
            System.arraycopy(tempDataAry, 0, data, cursor, currDataLen);
            cursor += currDataLen;

            int gyo = 0;
            //带陀螺仪数据的类型：ecg数据之后是陀螺仪数据，再之后是2字节脱落信息
            if (byDataType != 41 && byDataType != 46) {
                gyo = ((int) (accSample * 12));
                int gyoCursor = times[j] * gyo;
                System.arraycopy(tempDataAry, currDataLen, gyroscope, ges, gyoCursor);
                ges += gyoCursor;
                int offCursor = currDataLen + gyoCursor;
                System.arraycopy(tempDataAry, offCursor, fallOff, j * 2, 2);
            } else {
                System.arraycopy(tempDataAry, currDataLen, fallOff, j * 2, 2);
            }
        }

    }

    public int getTotalTime() {
        return totalTime;
    }

    public int[] getTimes() {
        return times;
    }

    public ECGFileHeadV3 getHeadV3() {
        return headV3;
    }

    @Override
    public byte[] decode(byte[] data) {
        return data;
    }
}
