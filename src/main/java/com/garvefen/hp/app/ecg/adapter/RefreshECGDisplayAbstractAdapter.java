/*
 * Feeds a sweeping ECG display. add queues incoming samples in an ECGBuffer while the adapter is
 * enabled. flushData moves a requested number of them into a fixed circular float array, and read
 * hands that array to the view. After each write, the BLANK_LENGTH slots ahead of the write head
 * are set to negative infinity, leaving a gap in front of the newest sample. Slots never written
 * hold the same value.
 */
package com.garvefen.hp.app.ecg.adapter;

import com.garvefen.hp.app.ecg.ui.ECGDisplayView;
import com.garvefen.hp.controller.RealEcgSmoothAdjust;
import com.garvefen.hp.logger.XJKLog;

public class RefreshECGDisplayAbstractAdapter extends ECGDisplayView.AbstractAdapter {

    private final static String TAG = RefreshECGDisplayAbstractAdapter.class.getSimpleName();

    private float[] array;
    private int writeIndex;
    private ECGBuffer mBuffer;
    private final static int BLANK_LENGTH = 50;
    /**
     * Capacity minus the gap. size stops growing once it reaches this value, which is 8142 for the
     * default 8192.
     */
    private int mFreeCapacity;

    public RefreshECGDisplayAbstractAdapter(int capacity) {
        this.capacity = capacity;

        resetFreeCapacity();

        array = createArray(capacity);

        writeIndex = 0;
        mBuffer = new ECGBuffer(capacity);
    }

    public RefreshECGDisplayAbstractAdapter() {
        this(8192);
    }

    private float[] createArray(int capacity) {
        float[] array = new float[capacity];
        wipe(0, array.length, array);
        return array;
    }

    public void resetData() {
        writeIndex = 0;
        size = 0;
        wipe(0, array.length, array);
    }

    /**
     * Writes negative infinity over len slots from start, wrapping with modulo, so a run near the
     * end continues at index 0.
     */
    public void wipe(int start, int len, float[] array) {
        while (len-- > 0) {
            array[start % array.length] = Float.NEGATIVE_INFINITY;
            start++;
        }
    }

    private void put(float[] data) {
        if (data == null || data.length == 0) return;
        for (float datum : data) {
            array[writeIndex] = datum;
            // Circular array
            writeIndex = (writeIndex + 1) % capacity;
        }
        wipe(writeIndex, BLANK_LENGTH, array);
        // The check comes before the add, so size can pass mFreeCapacity by up to one chunk.
        if (size < mFreeCapacity) size += data.length;
    }

    private void resetFreeCapacity() {
        mFreeCapacity = capacity - BLANK_LENGTH;
    }

    @Override
    public int getBufferSize() {
        return mBuffer.size();
    }

    @Override
    public void flushData(int length) {
        put(mBuffer.read(length));
        // readNum counts flushed samples only while RealEcgSmoothAdjust reports nothing left in
        // its 3 s window, or while readNum is below its 3 s amount.
        if ((RealEcgSmoothAdjust.getRemainNumIn3sP1() == 0) || ((readNum < RealEcgSmoothAdjust.get3sData()))) {
            readNum += length;
        }
    }


    @Override
    public float[] read() {
        return array;
    }

    @Override
    public void resetSize(int size) {
        if (capacity == size) {
            return;
        } else {
            // Keeps the leading samples up to the smaller length, so going from 8192 to 4096 keeps
            // slots 0 to 4095. Writing restarts at 0 if the head falls outside the new array. The
            // ECGBuffer keeps its size.
            float[] oldArray = read();
            array = createArray(size);
            if (writeIndex > (size - 1)) writeIndex = 0;
            System.arraycopy(oldArray, 0, array, 0, Math.min(oldArray.length, array.length));
            XJKLog.d(TAG, "resetSize" + " capacity=" + capacity + " change=" + size);
        }
        capacity = size;
        resetFreeCapacity();
    }

    @Override
    public void add(float[] array) {
        if (isEnable()) mBuffer.put(array);
    }

    @Override
    public void setEnable(boolean enable) {
        super.setEnable(enable);
        // Disabling drops queued samples, rewinds the head and blanks the display. Unlike
        // resetData, it leaves size unchanged.
        if (!enable) {
            mBuffer.clear();
            writeIndex = 0;
            wipe(0, array.length, array);
        }
    }

    public ECGBuffer getmBuffer() {
        return mBuffer;
    }
}
