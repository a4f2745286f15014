/*
 * Pulls ECG sample bytes out of a buffer of framed sensor packets in a single pass, and keeps no
 * partial frame between calls, unlike ECGDecoder. decode scans for frames and checks each one by
 * its length, tail marker and checksum. It hands each valid payload to parseData, which returns
 * the bytes of the first type 2 record, and joins these bytes into the result. checkIndex keeps
 * mLastIndex across calls to log gaps in the frame sequence numbers until reset clears it.
 */
package com.garvefen.hp.watch.decode;

import com.garvefen.hp.bt.Utils;
import com.garvefen.hp.logger.XJKLog;

import java.util.Arrays;

public class BigECGDecoder extends ECGDecoder {
    private static final String TAG = "ECGDecoder-Sensor";
    private static final int MAX_INDEX = 65534;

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

    private int mLastIndex = -1;

    /**
     * The result buffer is sized to the input because each payload is a slice of the input, so the
     * copies cannot overflow it. It is trimmed to ecgIndex at the end.
     */
    @Override
    public byte[] decode(byte[] value) {
        int length = value.length;
        byte[] temp = new byte[value.length];
        System.arraycopy(value, 0, temp, 0, value.length);

        int maxIndex = length - 1;
        byte[] bsEcgArr = new byte[length];
        int index = 0;
        int ecgIndex = 0;
        //首先查询1级块头
        while (index < maxIndex) {
            //当前为包头
            if (temp[index] == 27 &&
                    temp[index + 1] == -33) {
                // At least 13 bytes must follow the header start before the length field is read.
                // A shorter remainder ends the scan and its bytes are dropped.
                if (index + 12 < length) {
                    int blockLen = (temp[index + 2] & 0xff) << 8 |
                            (temp[index + 3] & 0xff);
                    int indexFlag = index + blockLen;

                    //如果包尾存在
                    if (indexFlag + 7 <= length) {
                        if (blockLen >= 4 &&
                                temp[indexFlag + 5] == -101 &&
                                temp[indexFlag + 6] == -33) {

                            // A frame spans blockLen + 7 bytes. With blockLen 10 at index 0, the
                            // payload is bytes 8 to 13, the checksum is byte 14, the tail marker
                            // is bytes 15 and 16, and the next frame starts at 17.
                            int currIndex = (temp[index + 4] & 0xff) << 8 |
                                    (temp[index + 5] & 0xff);
                            checkIndex(currIndex);

                            byte msgId = temp[index + 6];
                            byte check = temp[index + 7];
                            byte checkSum = temp[indexFlag + 4];
                            //计算并比对校验和
                            if (checkSum == Utils.calcCheckSum(temp, index, indexFlag + 3)) {
                                byte[] eData = Arrays.copyOfRange(temp,
                                        index + 8,
                                        index + 8 + blockLen - 4);
                                //copy数据
                                byte[] bsEcg = parseData(eData, currIndex);
                                if (bsEcg.length > 0) {
                                    System.arraycopy(bsEcg, 0, bsEcgArr, ecgIndex, bsEcg.length);
                                    ecgIndex += bsEcg.length;
                                }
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
                        println("数据包长度不够");
                        break;
                    }
                } else {
                    println("不足最小包");
                    break;
                }
            }
            index++;
        }
        // Only logs here; nothing is carried over to the next call.
        if (index <= maxIndex && temp[index] == 27) {
            if (index == maxIndex) {
                println("未找到数据头");
            }
        }

        byte[] remainBytes = Arrays.copyOf(bsEcgArr, ecgIndex);
        return remainBytes;
    }

    /**
     * Walks type-length-value records that use one byte for the type and one for the length. For
     * [1,2,a,b,2,3,x,y,z] it skips the first record and returns [x,y,z]. It returns an empty array
     * if no type 2 record comes before a truncated record or the end.
     */
    private byte[] parseData(byte[] value, int currIndex) {
        int ecgIndex = 0;
        while (ecgIndex + 1 < value.length) {
            int dataType = value[ecgIndex] & 0xff;
            int dataLen = value[ecgIndex + 1] & 0xff;
            if (ecgIndex + 2 + dataLen > value.length) {
                println("小包数据异常，数据长度不足");
                break;
            }
            if (dataType == 2) {
                return Arrays.copyOfRange(value, ecgIndex + 2, ecgIndex + 2 + dataLen);
            }
            ecgIndex += 2 + dataLen;
        }
        return new byte[0];
    }

    private void checkIndex(int currIndex) {
        if (mLastIndex > -1) {
            // Sequence numbers wrap modulo 65534. A last value of 65533 followed by 0 gives diff 1
            // and logs nothing, while 5 followed by 8 gives diff 3.
            int diff = (currIndex - mLastIndex + MAX_INDEX) % MAX_INDEX;
            if (diff != 1) {
                println("Sensor丢包：sensorIdx = " + currIndex + " diff=" + diff);
            }
        }
        mLastIndex = currIndex;
    }

    @Override
    public void reset() {
        mLastIndex = -1;
    }

    private void println(String msg) {
        XJKLog.i(TAG, msg);
    }

}
