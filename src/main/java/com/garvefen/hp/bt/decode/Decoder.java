/*
 * Rebuilds framed messages from byte chunks that can arrive in any size. Each decode call puts the
 * bytes held back from the previous call in front of the new chunk. It then scans for frames made
 * of header, length, sequence number, type, payload, checksum and trailer, and posts each accepted
 * payload to the listener on a handler thread owned by this object. An unfinished frame at the end
 * is kept in a growable cache for the next call. While setEmergenceEcg's flag is on, type 22
 * frames are skipped and only type 20 frames whose payload starts 0x00, 0x03 are delivered; such a
 * frame also clears the flag.
 */
package com.garvefen.hp.bt.decode;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.bt.Utils;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.logger.XJKLog;

import java.util.Arrays;

public class Decoder {
    private static final String TAG = "Decoder-BT";
    private MessageDecoder.OnDecodeListener mOnDecodeListener;
    /**
     * Holds the tail carried over from the previous call; its length always equals
     * mLastExpandCacheLen, because every reallocation sets both together.
     */
    private byte[] mCacheData = new byte[Config.CACHE_LEN];
    /**
     * Count of valid bytes at the start of mCacheData; 0 means nothing is carried into the next
     * decode.
     */
    private int mCacheLen = 0;
    private int mLastExpandCacheLen = Config.CACHE_LEN;//最近一次扩容的数据长度
    private final int CACHE_SHRINK_TIMES = 1000;//缓存收缩次数
    /**
     * Counts calls whose carried tail was shorter than the current cache size since the last
     * resize; calls with an equal length leave it unchanged.
     */
    private int mCacheLenLessTimes = 0;//数据长度小于扩容长度的次数
    int flag = 0;


    HandlerThread mHandlerThread;
    Handler mHandler;

    /**
     * Listener callbacks are posted to the looper of this dedicated HandlerThread, so onDecoded
     * runs there and not on the thread that calls decode.
     */
    public Decoder(MessageDecoder.OnDecodeListener onDecodeListener) {
        mOnDecodeListener = onDecodeListener;
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    //==============================================
    public void decode(byte[] buffer) {
        final int resultLen = buffer.length + mCacheLen;
        byte[] result = new byte[resultLen];
        // Cached bytes go first so that a frame split across two calls is contiguous again; the
        // cache is then emptied and refilled only if a partial frame is left at the end.
        System.arraycopy(mCacheData, 0, result, 0, mCacheLen);
        System.arraycopy(buffer, 0, result, mCacheLen, buffer.length);
        mCacheLen = 0;

        int s = 0;
        int endIndex;
        // Stops one byte short of the end because a header needs two bytes.
        for (; s < resultLen - 1; ) {
            if (result[s] == Config.HEAD_H) {//找数据头
                if (result[s + 1] == Config.HEAD_L) {//找到数据头
                    // With fewer than 10 bytes from the header, stop and carry them to the next
                    // call.
                    if (s + 10 <= resultLen) {//判断大小
                        /**
                         * 标致一:数据长度 数据+标志+和校验
                         */
                        int len = (result[s + 2] & 0xFF) << 8 | (result[s + 3] & 0xFF);//数据长度
                        // A frame is len + 10 bytes: header 2, length 2, sequence 2, type 1,
                        // payload len, checksum 1, trailer 2. Example: s = 0 and len = 3 give
                        // payload at 7..9, checksum at 10, trailer at 11 and 12, and the next scan
                        // at 13.
                        endIndex = s + len;
                        // If the declared frame runs past the data, scanning stops with s still on
                        // the header, so the whole partial frame is cached below.
                        if (endIndex + 10 <= resultLen) {//判断大小
                            // On a trailer mismatch control falls through to s++, so this header
                            // is treated as a false match and the scan resumes one byte later.
                            if (result[endIndex + 8] == Config.END_H && result[endIndex + 9] == Config.END_L) {//找到数据尾
                                // The cast to short makes sequence numbers of 0x8000 and above
                                // negative.
                                short index = (short) (((result[s + 4] & 0xFF) << 8) | (result[s + 5] & 0xFF));//序列号
                                // byte is signed, so type values above 127 appear here as negative
                                // numbers.
                                byte msgType = (byte) (result[s + 6] & 0xFF);//数据类型
                                if (msgType == 126) {
                                    System.out.println("----------------收到 WiFi搜索結束消息");
                                }
                                if (XJKApplication.debug) {
                                    Log.d(TAG, "MESSAGE TYPE = " + msgType + ", mEmergenceEcg:" + mEmergenceEcg);
                                }
                                // Skipped frames are consumed whole, without a checksum check.
                                if (mEmergenceEcg && msgType == 22) {
                                    /**
                                     * 如果setEmergenceEcg()设置了ECG紧急处理,跳过type为0x16的文件数据包
                                     */
                                    s = endIndex + 10;
                                    continue;
                                }
                                byte cSum = result[endIndex + 7];//取末尾和校验标志位为和校验
                                // The local sum is taken over the range s to endIndex + 6, which
                                // runs from the header through the last payload byte, and is
                                // compared with the byte at endIndex + 7.
                                byte cSum2 = Utils.calcCheckSum(result, s, endIndex + 6);//本地的计算和校验位
                                // A mismatch falls through to s++, the same as a missing trailer.
                                if (cSum == cSum2) {
                                    int dataPos = s + 7;//数据头
                                    // Copied out so that the posted Runnable owns its payload
                                    // apart from the local result array.
                                    final byte[] msgData = Arrays.copyOfRange(result, dataPos, dataPos + len);//消息数据
                                    if (XJKApplication.debug) {
                                        if (msgType == 22) {
                                            Log.i(TAG, "数据包 type=" + msgType + " idx=" + index + " length=" + buffer.length + "buffer point=" + ((result[dataPos] & 0xFF) << 16 | (result[dataPos + 1] & 0xFF) << 8 | (result[dataPos + 2] & 0xFF)));
                                        } else if (msgType == 20) {
                                            XJKLog.w("实时ECG优化", "数据流中解析到文件开始/结束：" + Arrays.toString(msgData));
                                        }
                                    }
                                    //如果进行了实时ECG的紧急处理, 收到结束消息时取消这个操作, 否则不进行处理
                                    if (mEmergenceEcg) {
                                        // In emergency mode only this end message reaches the
                                        // listener; every other valid frame is consumed and
                                        // dropped.
                                        if (msgData != null && msgType == 20 && msgData.length >= 2 && msgData[0] == 0x00 && msgData[1] == 0x03) {
                                            // Drops callbacks posted earlier that have not yet run
                                            // on the handler thread, before the flag is cleared
                                            // and this message is posted.
                                            mHandler.removeCallbacksAndMessages(null);//清除消息队列
                                            mEmergenceEcg = false;
                                            //恢复设置
                                            BTController.getInstance().mInEcgEmergence = false;
                                            XJKLog.w("实时ECG优化", "取消ECG紧急处理,解析对象的队列长度:" + BTController.getInstance().mAllDataQueue.size());
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mOnDecodeListener.onDecoded(msgType, index, msgData);
                                                }
                                            });
                                        }

                                    } else {
                                        // All posts go to one handler thread, so listener calls
                                        // run in the order frames were found.
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                mOnDecodeListener.onDecoded(msgType, index, msgData);
                                            }
                                        });
                                    }
                                    // Jumps past the trailer to where the next frame can start.
                                    s = endIndex + 10;
                                    continue;
                                } else {
                                    println("校验和不匹配");
                                }
                            } else {
                                println("未找到数据尾");
                            }
                        } else {
                            break;
                        }
                    } else {
                        println("不足最小包");
                        // Leaves s on the header so the short frame is cached for the next call.
                        break;
                    }
                }
            }
            s++;
        }
        // After the loop s is on a header left by a break, on the last byte, or at resultLen when
        // the last frame ended exactly at the end, in which case nothing is cached. Trailing bytes
        // that do not start with a header byte are dropped.
        if (s <= resultLen - 1 && result[s] == Config.HEAD_H) {
            //有可能是掉包导致找不到数据尾
            cacheEx(result, s);
            // This is the case where only the final byte, a possible first header byte, is carried
            // over.
            if (s == resultLen - 1) {
                println("未找到数据头");
            }
        }
    }

    /**
     * Copies the tail into the existing buffer without resizing it, so the tail must fit in
     * mCacheData.
     */
    private void cache(byte[] result, int s) {
        mCacheLen = result.length - s;
        System.arraycopy(result, s, mCacheData, 0, mCacheLen);
    }

    /**
     * 缓存扩容
     */
    private void cacheEx(byte[] result, int s) {
        int currentCacheLength = result.length - s;//当前缓存长度
        //适时扩容逻辑
        if (currentCacheLength > mLastExpandCacheLen) {//需要缓存的长度超过现有长度
            mCacheData = new byte[currentCacheLength];//1.扩容
            mLastExpandCacheLen = currentCacheLength;//2.记录最近一次的扩容长度
            mCacheLenLessTimes = 0;//3.因为扩容了相应的时间要重新计时
        } else if (currentCacheLength < mLastExpandCacheLen) {//需要缓存的长度小于现有长度
            mCacheLenLessTimes += 1;//1.缓存累计递增
            // After 1000 shorter tails since the last resize, the buffer is reallocated to the
            // larger of the tail length and CACHE_LEN. Example: with a 100000-byte cache, a
            // 500-byte tail on the thousandth call gives 65536 bytes, and an 80000-byte tail gives
            // 80000.
            if (mCacheLenLessTimes >= CACHE_SHRINK_TIMES) {//2.达到阈值了
                //开始缩减
                if (currentCacheLength <= com.garvefen.hp.bt.decode.Config.CACHE_LEN) {
                    mCacheData = new byte[com.garvefen.hp.bt.decode.Config.CACHE_LEN];
                    mLastExpandCacheLen = com.garvefen.hp.bt.decode.Config.CACHE_LEN;
                } else {
                    mCacheData = new byte[currentCacheLength];//1.缩减
                    mLastExpandCacheLen = currentCacheLength;//2.记录最近一次的缩减长度
                }
                mCacheLenLessTimes = 0;//3.因为缩减了相应的时间要重新计时
            }//其他的按之前的长度进行处理
        }
        mCacheLen = currentCacheLength;
        System.arraycopy(result, s, mCacheData, 0, mCacheLen);
    }


    /**
     * Drops the carried bytes so the next decode starts with the new chunk alone; the buffer size
     * and the shrink counter stay as they are.
     */
    public void reset() {
        mCacheLen = 0;
    }

    private void println(String s) {
        XJKLog.i(TAG, s);
    }

    /**
     * ---------------------------ecg终端ECG紧急处理----------------------------
     */
    private boolean mEmergenceEcg = false;

    /**
     * Once set, it stays on until decode meets the type 20 end message.
     */
    public void setEmergenceEcg() {
        XJKLog.w("实时ECG优化", "设置ECG紧急处理");
        mEmergenceEcg = true;
    }
}
