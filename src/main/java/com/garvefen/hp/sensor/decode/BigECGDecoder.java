/*
 * Decodes frames with the same layout as ECGDecoder, but only within the array passed to each
 * decode call. No bytes carry over between calls, so a frame split across two chunks is lost. For
 * each frame, decode checks the tail and checksum, logs any gap in the sequence number, and
 * appends the payload of the type-2 TLV item found by parseData to an output buffer sized to the
 * input. The sequence baseline in mLastIndex is the only state kept between calls, and reset
 * clears it.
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
public class BigECGDecoder extends ECGDecoder {

    private static final String TAG = "ECGDecoder-Sensor";
    private static final int MAX_INDEX = 0xFFFE;

    private int mLastExpandCacheLen = 1024 * 2;//上一次扩充buffer的长度
    private final int CACHE_SHRINK_TIMES = 1000;//缓存缩小的阈值，当连续早餐CACHE_SHRINK_TIMES次都比当前缓存小时，才会进行收缩
    private int mCacheLenLessTimes = 0; // 缓存缩小的计数

    /**
     * Hides the parent's private field of the same name. -1 makes checkIndex skip the gap test for
     * the first frame after construction or reset.
     */
    private int mLastIndex = -1; // 上一次收到的index

    /**
     * Scans only this chunk and returns the payloads of its valid frames joined in order. The
     * parent's leftover buffer is neither read nor written.
     */
    @Override
    public byte[] decode(byte[] data) {
        int dataLength = data.length;

        byte[] originSrcData = new byte[dataLength];
        System.arraycopy(data, 0, originSrcData, 0, data.length);

        int end = dataLength - 1;//数据中最后一个字节的索引

        // Sized to the input: each payload is a sub-range of a frame's value, and accepted frames
        // never overlap, so all payloads together fit.
        byte[] cache = new byte[dataLength];
        int cacheLenSum = 0;//归一化后总的数据长度

        int i = 0;
        while (i < end) {

            // Layout relative to i: header at 0-1, big-endian length at 2-3, index at 4-5, type 6,
            // status 7, value from 8, checksum at e+4, tail at e+5 and e+6, so a frame is length +
            // 7 bytes.
            if (originSrcData[i] == 0x1B && originSrcData[i + 1] == (byte) 0xDF) {

                if (i + 12 < dataLength) {
                    int length = (originSrcData[i + 2] & 0xFF) << 8 | (originSrcData[i + 3] & 0xFF);

                    int e = i + length;
                    if (e + 7 <= dataLength) {

                        if (originSrcData[e + 5] == (byte) 0x9b && originSrcData[e + 6] == (byte) 0xDF) {//尾ok
                            int sensorIdx = (originSrcData[i + 4] & 0xFF) << 8 | (originSrcData[i + 5] & 0xFF);
                            // Runs before the checksum test, so a frame whose checksum fails still
                            // moves the baseline.
                            checkIndex(sensorIdx);

                            byte type = originSrcData[i + 6];
                            byte status = originSrcData[i + 7];
                            byte checkSum = originSrcData[e + 4];

                            if (checkSum == Utils.calcCheckSum(originSrcData, i, e + 3)) {

                                byte[] value = Arrays.copyOfRange(originSrcData, i + 8, i + 8 + length - 4);
                                byte[] pkg = parseData(value, sensorIdx);
                                if (pkg.length > 0) {
                                    System.arraycopy(pkg, 0, cache, cacheLenSum, pkg.length);
                                    cacheLenSum += pkg.length;
                                }

                                // With the i++ below, this moves i to the first byte after the
                                // tail. A bad tail or checksum only runs the i++, which drops one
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
                        // Ends the scan; the partial frame from i onward is discarded, not kept
                        // for the next call.
                        break;
                    }

                } else {//最小的数据包还不够
                    println(XJKApplication.getInstance().getString(R.string.not_enough_min_packet));
                    break;
                }
            }
            i++;
        }
        //如果没找到数据头
        if (i <= end) {
            if (originSrcData[i] == 0x1B) {
                if (i == end) {
                    println("未找到数据头");
                }
            }
        }

        // Trimmed copy of the filled part; empty when no valid frame held a type-2 item.
        return Arrays.copyOf(cache, cacheLenSum);
    }

    /**
     * Returns a copy of the data of the first type-2 TLV item (type byte, length byte, data).
     * Other types are skipped. An item running past the end, or no type-2 item at all, yields an
     * empty array.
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

    /**
     * 检测是否sensor丢包
     *
     * @param sensorIdx 包序号
     */
    private void checkIndex(int sensorIdx) {
        if (mLastIndex > -1) {
            // Modulo 0xFFFE, so the wrap from 0xFFFD to 0 gives (0 - 65533 + 65534) % 65534 = 1
            // and passes. A repeated index gives 0 and is logged.
            int diff = (sensorIdx - mLastIndex + MAX_INDEX) % MAX_INDEX;
            if (diff != 1) {
                println("Sensor丢包：sensorIdx = " + sensorIdx + " diff=" + diff);
            }
        }

        mLastIndex = sensorIdx;
    }

    @Override
    public void reset() {
        mLastIndex = -1;
    }

    private void println(String s) {
        XJKLog.i(TAG, s);
    }
}
