/*
 * Buffers incoming multi-channel ECG samples and moves them into per-channel circular display
 * arrays. add queues samples in each channel's ECGBuffer while the adapter is enabled. flushData
 * drains a count from each queue into the matching CacheData ring, which marks a gap of
 * BLANK_LENGTH slots ahead of the newest sample with negative infinity. read hands out the ring
 * arrays themselves, and disabling empties both stages.
 */
package com.garvefen.hp.app.ecg.adapter;

import com.garvefen.hp.app.ecg.ui.ECGMultiDisplayView;
import com.garvefen.hp.controller.RealEcgSmoothAdjust;

public class RefreshECGMultiDisplayAdapter extends ECGMultiDisplayView.AbstractAdapter {

    /**
     * Width of the gap kept ahead of the write position; it is also subtracted from capacity to
     * give mFreeCapacity.
     */
    private static final int BLANK_LENGTH = 50;
    private ECGBuffer[] mBuffer;
    private CacheData[] mCacheData;
    private int mFreeCapacity;
    private int channel;

    private static final String TAG = "RefreshECGMultiDisplayAdapter";

    public RefreshECGMultiDisplayAdapter(int channel) {
        this(channel, 8192);
    }

    public RefreshECGMultiDisplayAdapter(int channel, int capacity) {
        // Must be set before setChannel, which sizes every queue and ring from capacity.
        this.capacity = capacity;
        resetFreeCapacity();
        setChannel(channel);
    }

    /**
     * Replaces all queues and rings with new empty ones, discarding anything already queued or
     * drawn.
     */
    public void setChannel(int count) {
        channel = count;
        CacheData[] cacheData = new CacheData[count];
        ECGBuffer[] buffers = new ECGBuffer[count];
        for (int i = 0; i < count; i++) {
            buffers[i] = new ECGBuffer(capacity);
            cacheData[i] = new CacheData(capacity);
        }
        mCacheData = cacheData;
        mBuffer = buffers;
    }

    private void put(int channel, float[] data) {
        mCacheData[channel].put(data);
        if (data != null) {
            // Only channel 0 grows size, and growth stops at mFreeCapacity (8192 - 50 = 8142 by
            // default), though the last chunk can overshoot it, e.g. 8140 + 10 = 8150.
            if (channel == 0 && size < mFreeCapacity) {
                size += data.length;
            }
        }
    }

    private void resetFreeCapacity() {
        mFreeCapacity = capacity - BLANK_LENGTH;
    }

    @Override
    public int getBufferSize(int chan) {
        return mBuffer[chan].size();
    }

    @Override
    public void flushData(int chan, int len) {
        put(chan, mBuffer[chan].read(len));
        // For channel 0, readNum grows by the requested len, not by the length of the array that
        // was read.
        int tempRemainNumIn3 = RealEcgSmoothAdjust.getRemainNumIn3sP1();
        //需要记录的数据量
        boolean needRecordData = chan == 0 &&
                (tempRemainNumIn3 == 0 || readNum < RealEcgSmoothAdjust.get3sData()); //为0，表示前3秒钟 或者  前3秒钟数据量没攒满
        if (needRecordData) {
            readNum += len;
        }
    }

    @Override
    public synchronized void flushData(int len) {
        for (int i = 0; i < mBuffer.length; i++) {
            flushData(i, len);
        }
    }

    @Override
    public float[] read(int chan) {
        // Returns the live ring array, so later flushes change what the caller holds.
        return mCacheData[chan].array;
    }

    @Override
    public synchronized float[][] read() {
        float[][] dest = new float[mCacheData.length][];
        for (int i = 0; i < dest.length; i++) {
            dest[i] = mCacheData[i].array;
        }
        return dest;
    }

    /**
     * Only the display rings and the size limit change; the ECGBuffer queues keep their old
     * capacity.
     */
    @Override
    public void resetSize(int len) {
        for (CacheData cacheDatum : mCacheData) {
            cacheDatum.resetSize(len);
        }
        capacity = len;
        resetFreeCapacity();
    }

    @Override
    public void add(int chan, float[] data) {
        if (isEnable() && chan < mBuffer.length)
            mBuffer[chan].put(data);
    }

    @Override
    public synchronized void add(float[][] data) {
        if (isEnable())
            for (int i = 0; i < data.length; i++) {
                add(i, data[i]);
            }
    }

    @Override
    public int getChannel() {
        return channel;
    }

    @Override
    public synchronized void setEnable(boolean enable) {
        super.setEnable(enable);
        // Disabling drops queued samples and refills every ring with negative infinity.
        if (!enable) {
            for (ECGBuffer e : mBuffer) {
                e.clear();
            }
            for (CacheData data : mCacheData) {
                data.reset();
            }
        }
    }

    @Override
    public int getBaseLine(int chan, int height) {
        // Spreads baselines evenly around zero: with 2 channels and height 300, channel 0 gets 100
        // - 150 = -50 and channel 1 gets 200 - 150 = 50.
        return (chan + 1) * height / (mBuffer.length + 1) - height / 2;
    }

    public static class CacheData {
        private float array[];
        private int size;
        private int writeIndex;

        public CacheData(int size) {
            this.size = size;
            array = createArray(size);
            writeIndex = 0;
        }

        public void resetSize(int len) {
            if (size == len) return;
            float[] old = array;
            array = createArray(len);
            // A write position past the new end restarts at 0; old contents are copied from index
            // 0 up to the shorter length.
            if (writeIndex > len -1) {
                writeIndex = 0;
            }
            System.arraycopy(old, 0, array, 0, Math.min(old.length, array.length));
            size = len;
        }

        public void reset() {
            writeIndex = 0;
            wipe(0, array.length, array);
        }

        /**
         * Writes wrap modulo size: with size 8192 and writeIndex 8190, four samples land at 8190,
         * 8191, 0 and 1, then slots 2 to 51 are wiped.
         */
        public void put(float[] buffer) {
            if (buffer == null || buffer.length == 0) return;
            for (float f : buffer) {
                array[writeIndex] = f;
                writeIndex = (1 + writeIndex) % size;
            }
            //设置空白数
            wipe(writeIndex, BLANK_LENGTH, array);
        }

        private float[] createArray(int len) {
            float[] array = new float[len];
            wipe(0, array.length, array);
            return array;
        }

        /**
         * The index wraps with the array length, so a gap near the end continues at the start.
         */
        public void wipe(int index, int len, float[] array) {
            while (len-- > 0) {
                array[index % array.length] = Float.NEGATIVE_INFINITY;
                ++index;
            }
        }
    }
}
