/*
 * Passes each chunk through unchanged: decode returns the very array it receives, with no framing,
 * checksum or sequence check.
 */
package com.garvefen.hp.sensor.decode;

import com.garvefen.hp.logger.XJKLog;

import java.util.Arrays;

public class TXJECGDecoder extends ECGDecoder {

    private static final String TAG = "ECGDecoder-Sensor-txj";
    private static final int MAX_INDEX = 0xFFFE;

    private byte[] mCacheData = new byte[1024 * 2];//缓存数据

    private int mCacheLen = 0; // 缓存数据长度

    private int mLastExpandCacheLen = 1024 * 2;//上一次扩充buffer的长度
    private final int CACHE_SHRINK_TIMES = 1000;//缓存缩小的阈值，当连续早餐CACHE_SHRINK_TIMES次都比当前缓存小时，才会进行收缩
    private int mCacheLenLessTimes = 0; // 缓存缩小的计数

    private int mLastIndex = -1; // 上一次收到的index

    @Override
    public byte[] decode(byte[] currentSrcData) {
        // Same reference as the argument, so later writes to the caller's array appear in the
        // result too.
        return currentSrcData;
    }

    private byte[] parseData(byte[] value, int sensorIdx) {

        int offset = 0;
        while (offset < value.length) {
            int type = value[offset] & 0xFF;
            int length = value[offset + 1] & 0xFF;
            if (offset + 2 + length <= value.length) {
                if (type == 2) {
                    return Arrays.copyOfRange(value, offset + 2, offset + 2 + length);
                } else {
                    offset += length + 2;
                }
            } else {
                println("小包数据异常，数据长度不足");
                break;

            }
        }
        return new byte[0];

    }

    private void cache(byte[] originSrcData, int cacheStartIndex) {
        mCacheLen = originSrcData.length - cacheStartIndex;
        System.arraycopy(originSrcData, cacheStartIndex, mCacheData, 0, mCacheLen);
    }

    /**
     * 缓存缺失的部分
     */
    private void cacheEx(byte[] data, int cacheStartIndex) {
        int newLength = data.length - cacheStartIndex;

        if (newLength > mLastExpandCacheLen) {//如果新进来的数据比上一个缓存的数据大，则重新分配一个最合适大小的按存
            mCacheData = new byte[newLength];
            mLastExpandCacheLen = newLength;
            mCacheLenLessTimes = 0;
        } else if (newLength < mLastExpandCacheLen) {//新进来的数据比上一次缓存的小，计数加1，如果超过CACHE_SHRINK_TIMES还比上次的小，则重新分配一个小的缓存
            mCacheLenLessTimes++;
            if (mCacheLenLessTimes >= CACHE_SHRINK_TIMES) {
                if (newLength <= 1024 * 2) {
                    mCacheData = new byte[1024 * 2];
                    mLastExpandCacheLen = 1024 * 2;
                } else {
                    mCacheData = new byte[newLength];
                    mLastExpandCacheLen = newLength;
                }

                mCacheLenLessTimes = 0;
            }

        }

        mCacheLen = newLength;
        System.arraycopy(data, cacheStartIndex, mCacheData, 0, mCacheLen);
    }

    /**
     * 检测是否sensor丢包
     *
     * @param sensorIdx 包序号
     */
    private void checkIndex(int sensorIdx) {
        if (mLastIndex > -1) {
            int diff = (sensorIdx - mLastIndex + MAX_INDEX) % MAX_INDEX;
            if (diff != 1) {
                println("Sensor丢包：sensorIdx = " + sensorIdx + " diff=" + diff);
            }
        }

        mLastIndex = sensorIdx;
    }

    /**
     * Clears this class's own fields. The parent's private leftover and index of the same names
     * are separate and are not touched here.
     */
    @Override
    public void reset() {
        mCacheLen = 0;
        mLastIndex = -1;
    }

    private void println(String s) {
        XJKLog.i(TAG, s);
    }
}
