/*
 * Turns ECG recordings into sample bytes, sample values and voltages. decode(String) reads the
 * file head into ecgFileHead and corrects its data type from the file name. It then either reads
 * the plain body or decrypts it, and bodies that are not raw samples go through decode(byte[]).
 * decode(byte[]) unpacks framed sensor packets and keeps any incomplete trailing frame in
 * mCacheData for the next call. The conversion methods read ecgFileHead to choose the sample
 * encoding, gain and voltage formula, and fall back to defaults before any head is loaded.
 */
package com.garvefen.hp.watch.decode;

import android.util.Log;

import com.garvefen.DataEncryptor.DataEncrypt;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.sensor.FileInfo;
import com.garvefen.hp.sensor.Utils;
import com.garvefen.hp.sensor.decode.ConvertAble;
import com.garvefen.hp.sensor.decode.Decoder;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;
import com.garvefen.hp.utils.ArrayUtils;
import com.garvefen.hp.utils.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class ECGDecoder implements Decoder, ConvertAble {
    private static final String TAG = "ECGDecoder-Sensor";
    private static final int MAX_INDEX = 65534;

    /**
     * Holds the bytes of an incomplete frame between decode(byte[]) calls. Its length matches
     * mLastExpandCacheLen, and only the first mCacheLen bytes are valid.
     */
    private byte[] mCacheData = new byte[2048];
    private int mCacheLen = 0;
    private int mLastExpandCacheLen = 2048;

    /**
     * 缓存缩短次数<br>
     * 当收到的sensor的包的长度连续n次小于当前缓存的长度，则缩短缓存的大小
     */
    private final int CACHE_SHRINK_TIMES = 1000;

    /**
     * 缓存的大小小于当前缓存的次数
     */
    private int mCacheLenLessTimes = 0;

    /**
     * Sequence number of the last accepted frame, or -1 when none has been seen since construction
     * or reset.
     */
    private int mLastIndex = -1;

    /**
     * Last result stored by decode(String), which getData returns.
     */
    protected byte[] data;

    protected ECGFileHeadV3 ecgFileHead;

    public byte[] getData() {
        return data;
    }

    public ECGFileHeadV3 getEcgFileHead() {
        return ecgFileHead;
    }

    /**
     * True for data types ending in 6, such as 16, 26 and 36. decode(String) copies such bodies as
     * ready sample bytes and unpacks other bodies as frames.
     */
    protected boolean isEcg() {
        return ecgFileHead != null && ecgFileHead.byDataType % 10 == 6;
    }

    /**
     * Needs ecgFileHead to be loaded. When bit 0 of the type taken from the file name is set,
     * types 14, 24 and 34 become 16, 26 and 36, so isEcg then reports true.
     */
    protected void resumeType(String path) {
        int type = FileInfo.getTypeByName(path);
        if ((type & 1) != 0) {
            if (ecgFileHead.byDataType == 14) {
                ecgFileHead.byDataType = 16;
            } else if (ecgFileHead.byDataType == 24) {
                ecgFileHead.byDataType = 26;
            } else if (ecgFileHead.byDataType == 34) {
                ecgFileHead.byDataType = 36;
            }
        }
    }

    @Override
    public int[] convert(byte[] value) {
        boolean ecg = isEcg();
        // Each sample is two big-endian bytes; an odd trailing byte is ignored.
        int[] ecgArr = new int[value.length / 2];
        for (int i = 0; i < ecgArr.length; i++) {
            if (ecg) {
                // Read as signed 16-bit: bytes 0x80 0x00 give -32768.
                ecgArr[i] = (short) ((value[2 * i] << 8) | (value[2 * i + 1] & 0xff));
            } else {
                // Read as unsigned and offset by 32767: bytes 0x80 0x00 give 1, and 0x00 0x00 give
                // -32767.
                ecgArr[i] = (((value[2 * i] & 0xff) << 8) | (value[2 * i + 1] & 0xff)) - 32767;
            }
        }
        return ecgArr;
    }

    @Override
    public float[] convertToVoltage(int[] input) {
        // With no head loaded, the gain defaults to 300, so dbGain is 0.3.
        short gain = ecgFileHead == null ? (short) 300 : ecgFileHead.byGain;
        float dbGain = gain * 1.0f / 1000;
        // Types 24 and 26 use the Jkc voltage formula, and every other type uses the standard one.
        boolean isJkc = ecgFileHead != null && (ecgFileHead.byDataType == 24
                || ecgFileHead.byDataType == 26);
        float[] ecgArr = new float[input.length];
        for (int i = 0; i < ecgArr.length; i++) {
            if (isJkc) {
                ecgArr[i] = Utils.toEcgVoltageWithFileTypeExJkc(Utils.getShowEcg(input[i]), dbGain);
            } else {
                ecgArr[i] = Utils.toEcgVoltageWithFileTypeEx(Utils.getShowEcg(input[i]), dbGain);
            }
        }
        return ecgArr;
    }

    /**
     * Gives the same result as convert followed by convertToVoltage(int[]), but in one pass with
     * no intermediate int array.
     */
    @Override
    public float[] convertToVoltage(byte[] value) {
        boolean ecg = isEcg();
        boolean isJkc = ecgFileHead != null && (ecgFileHead.byDataType == 24
                || ecgFileHead.byDataType == 26);
        float[] ecgArr = new float[value.length/2];
        short gain = ecgFileHead == null ? (short) 300 : ecgFileHead.byGain;
        float dbGain = gain * 1.0f / 1000;
        for (int i = 0; i < ecgArr.length; i++) {
            int showEcg = 0;
            if (ecg) {
                showEcg = (short) ((value[2 * i] << 8) | (value[2 * i + 1] & 0xff));
            } else {
                showEcg = (((value[2 * i] & 0xff) << 8) | (value[2 * i + 1] & 0xff)) - 32767;
            }
            if (isJkc) {
                ecgArr[i] = Utils.toEcgVoltageWithFileTypeExJkc(Utils.getShowEcg(showEcg), dbGain);
            } else {
                ecgArr[i] = Utils.toEcgVoltageWithFileTypeEx(Utils.getShowEcg(showEcg), dbGain);
            }
        }
        return ecgArr;

    }

    @Override
    public byte[] decode(String path) throws IOException {
        // The head is loaded first because resumeType, the encryption check and the conversion
        // methods all read it.
        ecgFileHead = ECGFileHeadV3.fromFile(path);

        resumeType(path);

        boolean isEcg = ecgFileHead.byDataType % 10 == 6;

        // The body is read as plain bytes when XJKApplication.enableEncypt is false, when the
        // encrypt mode is not 1 or 2, or when neither the phone nor the server encryption flag is
        // set. Otherwise it is decrypted.
        if (!XJKApplication.enableEncypt ||
                (ecgFileHead.byEncryptMode != 1 &&
                        ecgFileHead.byEncryptMode != 2) ||
                (ecgFileHead.byPhoneEncrypt == 0 && ecgFileHead.byServerEncrypt == 0)) {
            File file = new File(path);
            RandomAccessFile randomFile = new RandomAccessFile(file, "r");
            try {
            // Sized to the whole file, so it can hold everything after the heads. length holds the
            // count actually read.
            byte[] tempByte = new byte[(int) file.length()];
            randomFile.seek(ECGFileHeadV3.V3_FILE_HEAD_LEN);
            byte[] head = new byte[ECGFileHeadV3.V3_FILE_PACKET_HEAD_LEN];
            // The error paths return null and leave data unchanged.
            if (randomFile.read(head) == -1) {
                println("文件异常，长度不足包头：" + path);
                return null;
            }
            // The body length is the 4-byte field at offset 16 of the packet head.
            long sizeLong = CommonUtils.convertToLong(4, head, 16);
            int totalLength = (int) sizeLong;
            Log.i(TAG, "total length =>" + totalLength + "/" + tempByte.length);
            byte[] result;
            int length = randomFile.read(tempByte);
            if (length != -1) {
                // For a read of 1000 bytes, any totalLength from 996 to 1000 is accepted, and the
                // result is trimmed to totalLength.
                if (isEcg) {
                    // Up to 4 bytes beyond totalLength are tolerated. Fewer than totalLength
                    // bytes means the file was cut short.
                    if (length < totalLength || length - 4 > totalLength) {
                        println("文件异常，长度不足：(" + totalLength + "/" + length + ")" + path);
                        return null;
                    } else {
                        println("文件长度信息：(" + totalLength + "/" + length + ")" + path);
                        result = Arrays.copyOf(tempByte, totalLength);
                    }
                } else {
                    // This goes to a subclass override when one exists. In this class, any
                    // incomplete frame left in mCacheData by earlier calls is put in front of the
                    // body.
                    result = decode(Arrays.copyOf(tempByte, length));
                }
            } else {
                result = null;
            }
            data = result;
            } finally {
                randomFile.close();
            }
        } else {
            if (isEcg) {
                data = DataEncrypt.decryptOneBlockFile(ecgFileHead, new File(path), null);
            } else {
                // Only bodies that are not raw samples pass this decoder to decryption.
                data = DataEncrypt.decryptOneBlockFile(ecgFileHead, new File(path), this);
            }
        }
        return data;
    }

    /**
     * Each call unpacks every complete, valid frame in the cached bytes followed by value. It
     * returns the type 2 payloads joined together, or an empty array if there are none.
     */
    @Override
    public byte[] decode(byte[] value) {
        int length = value.length + mCacheLen;
        byte[] temp = new byte[length];
        System.arraycopy(mCacheData, 0, temp, 0, mCacheLen);
        System.arraycopy(value, 0, temp, mCacheLen, value.length);
        // The cache is used up here and refilled only if an incomplete frame is left at the end.
        mCacheLen = 0;
        int maxIndex = length - 1;

        // Starts empty, so a chunk with a single payload returns that payload array directly.
        byte[] bsEcgArr = new byte[0];
        int index = 0;

        //首先查询1级块头
        while (index < maxIndex) {
            //当前为包头
            if (temp[index] == 27 &&
                    temp[index + 1] == -33) {
                // At least 13 bytes must follow the header start before the length field is read;
                // otherwise the scan stops and the tail is cached below.
                if (index + 12 < length) {
                    int blockLen = (temp[index + 2] & 0xff) << 8 |
                            (temp[index + 3] & 0xff);
                    int indexFlag = index + blockLen;

                    //如果包尾存在
                    if (indexFlag + 7 <= length) {
                        if (blockLen >= 4 &&
                                temp[indexFlag + 5] == -101 &&
                                temp[indexFlag + 6] == -33) {

                            int currIndex = (temp[index + 4] & 0xff) << 8 |
                                    (temp[index + 5] & 0xff);
                            checkIndex(currIndex);

                            byte msgId = temp[index + 6];
                            byte check = temp[index + 7];
                            byte checkSum = temp[indexFlag + 4];
                            //计算并比对校验和
                            if (checkSum == com.garvefen.hp.bt.Utils.calcCheckSum(temp, index, indexFlag + 3)) {
                                byte[] eData = Arrays.copyOfRange(temp,
                                        index + 8,
                                        index + 8 + blockLen - 4);
                                //copy数据
                                byte[] bsEcg = parseData(eData, currIndex);
                                if (bsEcg.length > 0) {
                                    if (bsEcgArr.length == 0) {
                                        bsEcgArr = bsEcg;
                                    } else {
                                        bsEcgArr = ArrayUtils.append(bsEcgArr, bsEcg);
                                    }
                                }
                                // A frame spans blockLen + 7 bytes: with blockLen 10 at index 0,
                                // the next frame starts at 17.
                                index += blockLen + 7;
                                continue;
                            } else {
                                println("校验和不匹配");
                            }
                        } else {
                            println("未找到数据尾");
                        }
                        // After a bad tail or checksum the scan moves on by one byte, so a header
                        // inside the rejected bytes can still be found.
                        index += 1;
                        continue;
                    } else {
                        //包尾不存在的时候，有可能是包下一帧进来，则从index开始缓存
                        println("数据包长度不够");
                        // The scan stops with index on the incomplete frame's header, so the bytes
                        // from there on are cached below.
                        break;
                    }
                } else {
                    //不足一个最小包的长度，需要看看剩余的缓存的字节
                    println("不足最小包");
                    break;
                }
            }
            index++;
        }

        // Caches from index when that byte is a header start. In a 60-byte temp with a frame at 50
        // and blockLen 20, the frame needs 77 bytes, so bytes 50 to 59 are kept. When the scan
        // ends on the last byte, that byte may be half of a split header. If every byte was
        // consumed, index is past maxIndex and nothing is cached.
        if (index <= maxIndex && temp[index] == 27) {
            cacheEx(temp, index);
            if (index == maxIndex) {
                println("未找到数据头");
            }
        }

        return bsEcgArr;
    }

    /**
     * Walks type-length-value records and returns the first type 2 payload. For
     * [1,2,a,b,2,3,x,y,z] it returns [x,y,z]; with no type 2 record it returns an empty array.
     */
    private byte[] parseData(byte[] eData, int currIndex) {
        int ecgIndex = 0;
        while (ecgIndex + 1 < eData.length) {
            int dataType = eData[ecgIndex] & 0xff;
            int dataLen = eData[ecgIndex + 1] & 0xff;
            if (ecgIndex + 2 + dataLen > eData.length) {
                println("小包数据异常，数据长度不足");
                break;
            }
            if (dataType == 2) {
                return Arrays.copyOfRange(eData, ecgIndex + 2, ecgIndex + 2 + dataLen);
            }
            ecgIndex += 2 + dataLen;
        }
        return new byte[0];
    }

    private void cache(byte[] value, int index) {
        mCacheLen = value.length - index;
        System.arraycopy(value, index, mCacheData, 0, mCacheLen);
    }

    /**
     * Copies value from index onward into mCacheData and grows the buffer to fit. Each tail
     * shorter than the capacity adds one to a counter; an equal tail leaves it unchanged, and
     * growing or shrinking resets it. On the 1000th count the buffer shrinks to the tail size, but
     * never below 2048: a capacity of 5000 and a 300-byte tail give 2048.
     */
    private void cacheEx(byte[] value, int index) {
        int newLen = value.length - index;
        if (newLen > mLastExpandCacheLen) {
            //扩展
            mCacheData = new byte[newLen];
            mLastExpandCacheLen = newLen;
            mCacheLenLessTimes = 0;
        } else if (newLen < mLastExpandCacheLen) {
            mCacheLenLessTimes++;
            if (mCacheLenLessTimes >= CACHE_SHRINK_TIMES) {
                if (newLen <= 2048) {
                    //缩小缓存，最小为2048
                    mCacheData = new byte[2048];
                    mLastExpandCacheLen = 2048;
                } else {
                    mCacheData = new byte[newLen];
                    mLastExpandCacheLen = newLen;
                }
                mCacheLenLessTimes = 0;
            }
        }
        mCacheLen = newLen;
        System.arraycopy(value, index, mCacheData, 0, mCacheLen);
    }

    private void checkIndex(int currIndex) {
        if (mLastIndex > -1) {
            // Wraps modulo 65534: a last value of 65533 followed by 0 gives diff 1.
            int diff = (currIndex - mLastIndex + MAX_INDEX) % MAX_INDEX;
            if (diff != 1) {
                println("Sensor丢包：sensorIdx = " + currIndex + " diff=" + diff);
            }
        }
        mLastIndex = currIndex;
    }

    /**
     * Returns the input array itself, unchanged.
     */
    public byte[] decodeV2(byte[] bytes) {
        return bytes;
    }

    /**
     * Leaves the shrink counter and the cache capacity as they are.
     */
    public void reset() {
        mCacheLen = 0;
        mLastIndex = -1;
    }

    private void println(String msg) {
        XJKLog.i(TAG, msg);
    }
}
