/*
 * Holds one channel of int samples and returns copies of slices of it. A slice is chosen either by
 * a time window in milliseconds or by a sample offset and count. setConfig must come before
 * setPoints, because setPoints reads the sample rate and buffer start time that setConfig stores.
 */
package com.garvefen.hp.app.ecg.ui;

import com.garvefen.hp.utils.Utils;

import java.util.Arrays;

public class PPGPointsLoader {
    int[] mBuff;

    long mGlobleStartTime;
    long mGlobleEndTime;

    long mEndTime;
    long mBufferStartTime;
    long mBufferEndTime;
    float mSample;

    /**
     * Converts both ends of the window to sample indices as (ms since global start / 1000) *
     * sample rate, truncated. For example, a start of 1000, a rate of 250, offT 3000 and len 2000
     * give indices 500 to 1000, which is 500 samples. The end is capped at the global end time and
     * then at the buffer length; a start before the global start is clamped to 0.
     */
    public int[] loadDataFrom(long offT, long len) {
        if (mBuff == null) {
            return new int[0];
        }
        long endTime = offT + len;
        if (endTime > mGlobleEndTime) {
            endTime = mGlobleEndTime;
        }
        if (len < 0) {
            return new int[0];
        }
        double ss = Utils.divideDouble((offT - mGlobleStartTime), 1000);
        int offPoint = (int) (ss * mSample);
        if (offPoint < 0) {
            offPoint = 0;
        }
        double es = Utils.divideDouble((endTime - mGlobleStartTime), 1000);
        int endPoint = (int) (es * mSample);
        int max = getDataEnd();
        if (endPoint > max) {
            endPoint = max;
        }
        // offPoint is not clamped to the end, so a start past the end returns empty. Equal bounds also give
        // an empty slice.
        if (offPoint > endPoint) {
            return new int[0];
        }
        return Arrays.copyOfRange(mBuff, offPoint, endPoint);
    }

    public int getDataEnd() {
        return mBuff != null ? mBuff.length : 0;
    }

    /**
     * A negative offset returns an empty array. The end is capped at the buffer length, so asking
     * past the end returns only the samples that are left.
     */
    public int[] loadDataWithDataLen(int offset, int length) {
        if (mBuff == null || offset < 0) {
            return new int[0];
        }
        int offPoint = offset;
        int endPoint = length + offset;
        int max = getDataEnd();
        if (max == 0) {
            return new int[0];
        }
        if (endPoint > max) {
            endPoint = max;
        }
        if (offPoint > endPoint) {
            return new int[0];
        }
        return Arrays.copyOfRange(mBuff, offPoint, endPoint);
    }

    public void setConfig(long beginTime, long endTime, float sample) {
        mGlobleStartTime = beginTime;
        mGlobleEndTime = endTime;
        mSample = sample;
        mBufferStartTime = mGlobleStartTime;
    }

    /**
     * The buffer end time is the start time plus buff.length / sample seconds, in ms; 500 samples
     * at 250 Hz end 2000 ms after the start.
     */
    public void setPoints(int[] buff) {
        mBuff = buff;
        double second = Utils.divideDouble(buff.length, mSample);
        double mills = second * 1000;
        mBufferEndTime = (long) (mBufferStartTime + mills);
    }
}
