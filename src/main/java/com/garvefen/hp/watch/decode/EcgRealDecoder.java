/*
 * Decodes a live stream of framed sensor packets and pushes every record to a listener instead of
 * returning data. Each decode call puts the incomplete frame cached from the previous call in
 * front of the new bytes. It checks frames by length, tail marker and checksum, and passes each
 * payload to parseData. parseData reports every type-length-value record with the frame's sequence
 * number, of any type, not only type 2. The cache and the last sequence number carry over between
 * calls until reset clears them.
 */
package com.garvefen.hp.watch.decode;

import com.garvefen.hp.bt.Utils;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.sensor.decode.SensorDecoder;

import java.util.Arrays;

public class EcgRealDecoder {
    private static final String TAG = "Decoder-Sensor";
    /**
     * Holds the incomplete frame between calls. Its length matches mLastExpandCacheLen, and only
     * the first mCacheLen bytes are valid.
     */
    private byte[] mCacheData = new byte[2048];
    private int mCacheLen = 0;
    private int mLastExpandCacheLen = 2048;
    private static final int MAX_INDEX = 65534;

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
     * Called from inside decode, once per record and in stream order.
     */
    private SensorDecoder.OnDecodeListener mOnDecodeListener;

    public EcgRealDecoder(SensorDecoder.OnDecodeListener onDecodeListener) {
        mOnDecodeListener = onDecodeListener;
    }

    /**
     * Results reach the listener before this method returns.
     */
    public void decode(byte[] value) {
        int length = value.length + mCacheLen;
        byte[] temp = new byte[length];
        System.arraycopy(mCacheData, 0, temp, 0, mCacheLen);
        System.arraycopy(value, 0, temp, mCacheLen, value.length);
        // The cache is used up here and refilled only if an incomplete frame is left at the end.
        mCacheLen = 0;
        int maxIndex = length - 1;

        int index = 0;

        //首先查询1级块头
        while (index < maxIndex) {
            //当前为包头
            if (temp[index] == 27 &&
                    temp[index + 1] == -33) {
                // At least 13 bytes must follow the header start before the length field is read;
                // otherwise the scan stops and the tail is cached.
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
                            if (checkSum == Utils.calcCheckSum(temp, index, indexFlag + 3)) {
                                byte[] eData = Arrays.copyOfRange(temp,
                                        index + 8,
                                        index + 8 + blockLen - 4);
                                //copy数据
                                parseData(eData, currIndex);
                                // A frame spans blockLen + 7 bytes, so with blockLen 10 at index 0
                                // the next frame starts at 17.
                                index += blockLen + 7;
                                continue;
                            } else {
                                println("校验和不匹配");
                            }
                        } else {
                            println("未找到数据尾");
                        }
                        // After a bad tail or checksum the scan moves on by one byte to find a
                        // later header.
                        index += 1;
                        continue;
                    } else {
                        //包尾不存在的时候，有可能是包下一帧进来，则从index开始缓存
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

        // Caches from index when that byte is a header start, which covers an incomplete frame or
        // a header split at the end of the chunk. If every byte was consumed, index is past
        // maxIndex and nothing is cached.
        if (index <= maxIndex && temp[index] == 27) {
            cache(temp, index);
            if (index == maxIndex) {
                println("未找到数据头");
            }
        }
    }

    /**
     * A payload of [1,2,a,b,2,3,x,y,z] reports (1, seq, [a,b]) and then (2, seq, [x,y,z]). A
     * record whose length runs past the end stops the walk, and records already reported stay
     * reported.
     */
    private void parseData(byte[] eData, int currIndex) {
        int ecgIndex = 0;
        while (ecgIndex + 1 < eData.length) {
            int dataType = eData[ecgIndex] & 0xff;
            int dataLen = eData[ecgIndex + 1] & 0xff;
            if (ecgIndex + 2 + dataLen > eData.length) {
                println("小包数据异常，数据长度不足");
                break;
            }
            byte[] data = Arrays.copyOfRange(eData, ecgIndex + 2, ecgIndex + 2 + dataLen);
            mOnDecodeListener.onDecoded(dataType, currIndex, data);
            ecgIndex += 2 + dataLen;
        }
    }

    private void cache(byte[] value, int index) {
        int newLen = value.length - index;
        // Grows the buffer to fit a larger tail. After the 1000th smaller tail it shrinks to that
        // tail's size, but never below 2048.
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
            // Wraps modulo 65534: a last value of 65533 followed by 0 gives diff 1 and logs
            // nothing.
            int diff = (currIndex - mLastIndex + MAX_INDEX) % MAX_INDEX;
            if (diff != 1) {
                println("Sensor丢包：sensorIdx = " + currIndex + " diff=" + diff);
            }
        }
        mLastIndex = currIndex;
    }

    public void reset() {
        mCacheLen = 0;
        mLastIndex = -1;
        // Unlike ECGDecoder.reset, this also clears the shrink counter.
        mCacheLenLessTimes = 0;
    }

    private void println(String msg) {
        XJKLog.i(TAG, msg);
    }
}
