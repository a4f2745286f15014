/*
 * Performs the same time-based and index-based slicing as the int loader, but over several
 * channels stored as rows of float samples. Each result row is a copy of the same index range from
 * the matching channel. The sample count is read from the first row, so all rows are treated as
 * the same length. setConfig must come before setPoints, which reads the rate and start time.
 */
package com.garvefen.hp.app.ecg.ui;

import com.garvefen.hp.utils.Utils;

import java.util.Arrays;

public class PointsLoader {
    private static String TAG = "PointsLoader";
    float[][] mBuff;

    long mGlobleStartTime;
    long mGlobleEndTime;

    long mEndTime;
    long mBufferStartTime;
    long mBufferEndTime;
    float mSample;

    /**
     * Example: with a rate of 500, a global start of 0, offT 2000 and len 1000, each channel is
     * sliced from index 1000 to 1500. The end is capped at the global end time and then at the row
     * length.
     */
    public float[][] loadDataFrom(long offT, long len) {
        if (mBuff == null) {
            return new float[0][];
        }
        long endTime = offT + len;
        if (endTime > mGlobleEndTime) {
            endTime = mGlobleEndTime;
        }
        if (len < 0) {
            return new float[0][];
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
        if (offPoint > endPoint) {
            return new float[0][];
        }
        // One copy per channel with the same bounds, so the result keeps the channel count and
        // every row has endPoint - offPoint samples.
        float[][] newBuff = new float[mBuff.length][];
        for (int i = 0; i < mBuff.length; i++) {
            newBuff[i] = Arrays.copyOfRange(mBuff[i], offPoint, endPoint);
        }
        return newBuff;
    }

    public int getDataEnd() {
        return mBuff != null ? mBuff[0].length : 0;
    }

    public float[][] loadDataWithDataLen(int offset, int length) {
        if (mBuff == null) {
            return new float[0][];
        }

        int offPoint = offset;
        // The end is capped at the sample count; equal start and end give rows of length zero.
        int endPoint = length + offset;
        int max = getDataEnd();
        if (max == 0) {
            return new float[0][];
        }
        if (endPoint > max) {
            endPoint = max;
        }
        if (offPoint > endPoint) {
            return new float[0][];
        }
        float[][] newBuff = new float[mBuff.length][];
        for (int i = 0; i < mBuff.length; i++) {
            newBuff[i] = Arrays.copyOfRange(mBuff[i], offPoint, endPoint);
        }
        return newBuff;
    }

    public void setConfig(long beginTime, long endTime, float sample) {
        mGlobleStartTime = beginTime;
        mGlobleEndTime = endTime;
        mSample = sample;
        mBufferStartTime = mGlobleStartTime;
    }

    public void setPoints(float[][] buff) {
        mBuff = buff;
        // The end time comes from the first row's length; 1000 samples at 500 Hz end 2000 ms after
        // the start.
        double second = Utils.divideDouble(getDataEnd(), mSample);
        double mills = second * 1000;
        mBufferEndTime = (long) (mBufferStartTime + mills);
    }
}
