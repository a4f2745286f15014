/*
 * Reassembles sensor frames from a stream of byte chunks and extracts one payload from each.
 * decode puts any bytes left from the previous call ahead of the new chunk. It then scans for
 * frames that start with 0x1B 0xDF and end with 0x9B 0xDF, checks each checksum and logs gaps in
 * the sequence number. Each frame body goes to parseData, which returns the value of its type-2
 * TLV item, and the payloads are joined and returned. An incomplete frame at the end is saved in
 * mCacheData through cacheEx, so chunks must arrive in stream order on one instance; reset drops
 * that leftover and the sequence baseline.
 */
package com.garvefen.hp.sensor.decode;

import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.bt.Utils;
import com.garvefen.hp.logger.XJKLog;

import java.util.Arrays;

/**
 * 短心率实时传输分析器
 * 小小包数据格式：
 * |    1个字节    |     1个字节      |        n个字节       |
 * |     Type     |      Length     |         Value      |
 */
public class ECGDecoder {

    /**
     * Its length always equals mLastExpandCacheLen because cacheEx sets both together, and that
     * keeps the copy in cacheEx within bounds.
     */
    private byte[] mCacheData = new byte[1024 * 2];//缓存数据

    /**
     * Count of valid bytes at the start of mCacheData.
     */
    private int mCacheLen = 0; // 缓存数据长度

    private static final String TAG = "ECGDecoder-Sensor";
    private static final int MAX_INDEX = 0xFFFE;

    private int mLastExpandCacheLen = 1024 * 2;//上一次扩充buffer的长度
    private final int CACHE_SHRINK_TIMES = 1000;//缓存缩小的阈值，当连续早餐CACHE_SHRINK_TIMES次都比当前缓存小时，才会进行收缩
    /**
     * Counts calls whose leftover was smaller than the buffer. Only a growth or a shrink sets it
     * back to 0, so equal-sized leftovers don't break the run, and calls that cache nothing don't
     * count.
     */
    private int mCacheLenLessTimes = 0; // 缓存缩小的计数

    /**
     * -1 means no frame seen yet, so the first frame after construction or reset is not
     * gap-checked.
     */
    private int mLastIndex = -1; // 上一次收到的index

    /**
     * Returns the joined payloads, possibly empty.
     */
    public byte[] decode(byte[] currentSrcData) {
        int sumLength = currentSrcData.length + mCacheLen;

        // 上次遗留的数据在前，本次数据拼接在后
        byte[] originSrcData = new byte[sumLength];

        System.arraycopy(mCacheData, 0, originSrcData, 0, mCacheLen);
        System.arraycopy(currentSrcData, 0, originSrcData, mCacheLen, currentSrcData.length);
        // The old leftover is now inside originSrcData. Clearing the count here means anything not
        // re-cached below is discarded.
        mCacheLen = 0;

        int end = sumLength - 1;//数据中最后一个字节的索引
        // Reallocated once per payload to append it.
        byte[] cache = new byte[0];

        int i = 0;
        // Stops before the last byte because a header needs bytes at both i and i+1.
        while (i < end) {

            if (originSrcData[i] == 0x1B && originSrcData[i + 1] == (byte) 0xDF) {

                // 13 bytes is the smallest frame, one whose length field is 6. With fewer, break
                // leaves i on the header so the bytes get cached.
                if (i + 12 < sumLength) {
                    // Big-endian count of the bytes from i+4 up to the checksum: index, type,
                    // status and value. The whole frame is length + 7 bytes.
                    int length = (originSrcData[i + 2] & 0xFF) << 8 | (originSrcData[i + 3] & 0xFF);

                    // Example: length 10 gives a 17-byte frame with value at i+8..i+13, checksum
                    // at i+14 (e+4) and tail at i+15..i+16.
                    int e = i + length;
                    if (e + 7 <= sumLength) {

                        if (originSrcData[e + 5] == (byte) 0x9b && originSrcData[e + 6] == (byte) 0xDF) {//尾ok
                            int sensorIdx = (originSrcData[i + 4] & 0xFF) << 8 | (originSrcData[i + 5] & 0xFF);
                            // Runs before the checksum test, so a frame whose checksum fails still
                            // updates mLastIndex.
                            checkIndex(sensorIdx);

                            byte type = originSrcData[i + 6];
                            byte status = originSrcData[i + 7];
                            byte checkSum = originSrcData[e + 4];

                            if (checkSum == Utils.calcCheckSum(originSrcData, i, e + 3)) {

                                // length - 4 value bytes, ending just before the checksum byte at
                                // e+4.
                                byte[] value = Arrays.copyOfRange(originSrcData, i + 8, i + 8 + length - 4);
                                byte[] pkg = parseData(value, sensorIdx);
                                if (pkg.length > 0) {
                                    byte[] temp = new byte[cache.length + pkg.length];
                                    System.arraycopy(cache, 0, temp, 0, cache.length);
                                    System.arraycopy(pkg, 0, temp, cache.length, pkg.length);
                                    cache = temp;
                                }

                                // With the i++ below, this moves i past the tail to i + length +
                                // 7. A bad tail or checksum only runs the i++, which drops one
                                // byte and rescans.
                                i += length + 7 - 1;
                            } else {
                                println(XJKApplication.getInstance().getString(R.string.checksum_mismatch));

                            }
                        } else {//没找到尾，丢一个字节，继续下一轮
                            println(XJKApplication.getInstance().getString(R.string.data_tail_not_found));
                        }

                    } else {//解析数据所需的数据不够
                        println(XJKApplication.getInstance().getString(R.string.packet_data_not_enough));
                        break;
                    }

                } else {//最小的数据包还不够
                    println(XJKApplication.getInstance().getString(R.string.not_enough_min_packet));
                    break;
                }
            }
            i++;
        }
        // 剩余数据以0x1B开头时缓存起来，等待与下次数据拼接
        if (i <= end) {
            if (originSrcData[i] == 0x1B) {
                cacheEx(originSrcData, i);
                if (i == end) {
                    println("未找到数据头");
                }
            }
        }

        return cache;
    }

    /**
     * Walks the value as TLV items and returns a copy of the first type-2 item's data. An
     * overrunning item or no type-2 item gives an empty array, and sensorIdx is unused. Example:
     * 01 02 AA BB 02 03 11 22 33 skips the first item, finds type 2 at offset 4 and returns 11 22
     * 33.
     */
    private byte[] parseData(byte[] value, int sensorIdx) {

        int offset = 0;
        while (offset + 1 < value.length) {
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
        // Copies data from cacheStartIndex to its end into mCacheData, resizing first. Example: a
        // 3000-byte leftover replaces the 2048-byte buffer with one of 3000 bytes. After 1000
        // later calls with smaller leftovers, for example 500 bytes, the buffer drops back to
        // 2048. An equal size keeps both the buffer and the counter.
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
            // Modulo 0xFFFE, so 0xFFFD followed by 0 gives (0 - 65533 + 65534) % 65534 = 1 and
            // counts as consecutive. Any other diff is logged, including 0 for a repeated index.
            int diff = (sensorIdx - mLastIndex + MAX_INDEX) % MAX_INDEX;
            if (diff != 1) {
                println("Sensor丢包：sensorIdx = " + sensorIdx + " diff=" + diff);
            }
        }

        // Stored even after a logged gap, so the next frame is compared with this one.
        mLastIndex = sensorIdx;
    }

    /**
     * Buffer size and shrink counter are kept.
     */
    public void reset() {
        mCacheLen = 0;
        mLastIndex = -1;
    }

    private void println(String s) {
        XJKLog.i(TAG, s);
    }
}
