/*
 * Holds ECG samples in a fixed-size float ring buffer. put appends at writeIndex, wrapping modulo
 * capacity, and read removes the oldest count samples starting at readIndex. size counts the
 * unread samples. When writes outrun reads, the oldest samples are overwritten and the read
 * position jumps to the write position, so only the newest capacity samples stay readable.
 */
package com.garvefen.hp.app.ecg.adapter;

import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.logger.XJKLog;

public class ECGBuffer {
    private float[] elements;
    private long mLastTime = 0;
    private int readIndex;
    private int writeIndex;
    private int capacity;
    /**
     * Volatile so a thread calling size() sees the latest count written by put or read.
     */
    private volatile int size;

    /**
     * With a maxSize of zero the backing array is empty, so the first write in put would fail.
     */
    ECGBuffer(int maxSize) {
        capacity = maxSize;
        elements = new float[maxSize];
    }

    public void put(float[] array) {
        if (null == array || array.length == 0) return;
        // push to Behind the last number
        if (XJKApplication.debug) {
            long timeDiffMils = System.currentTimeMillis();
            int diff = (int) (timeDiffMils - mLastTime);
            XJKLog.e("Debug_ecg", "put ECGBuffer put array.length: " + array.length + " time diff " +
                    "" + diff + " writeIndex " + writeIndex + " readIndex: " + readIndex + " wr diff : " + ((readIndex - writeIndex)%capacity) + " capacity :" + capacity + " buffersize: " + size);
            mLastTime = timeDiffMils;
        }

        int total = array.length;
        for (float value : array) {
            elements[writeIndex] = value;
            writeIndex = (++writeIndex) % capacity;
        }
        // Example: with capacity 5 and size 3, putting 4 values gives a size of 7. That is over
        // capacity, so readIndex moves to writeIndex and size becomes 5; the two oldest unread
        // samples are lost.
        size += total;
        if (size > capacity) {
            // The oldest unread samples were overwritten; keep only the newest capacity samples.
            readIndex = writeIndex;
            size = capacity;
        }
    }

    // get the first [count] numbers, and remove them from the buffer
    public float[] read(int count) {
        // A nonpositive count, or one larger than size, returns an empty array and leaves the
        // buffer unchanged; a partial read is never made.
        if (count <= 0 || count > size) return new float[0];
        float[] floats = new float[count];
        for (int i = 0; i < count; i++) {
            // get the value
            floats[i] = elements[readIndex];
            // update the index
            readIndex = (++readIndex) % capacity;
        }
        size -= count;
        return floats;
    }

    public int getReadIndex() {
        return readIndex;
    }

    public int size() {
        return size;
    }

    /**
     * Only the indexes and size are reset; old values stay in elements but cannot be read while
     * size is 0.
     */
    public void clear() {
        size = 0;
        readIndex = 0;
        writeIndex = 0;
    }
}
