/*
 * Draws a refreshing ECG trace in a fixed ring array. add queues incoming samples in an ECGBuffer,
 * but only while the adapter is enabled. flushData takes `used` samples from that buffer, writes
 * them at writeIndex with wrap-around, and then clears the next 50 slots to "no data". This keeps
 * a visible gap between the new trace and the old one. read hands the whole ring array to the
 * drawer. Disabling clears the buffer and the array and rewinds the write position.
 */
package com.garvefen.hp.app.ecg.adapter;

import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.controller.RealEcgSmoothAdjust;
import com.garvefen.hp.logger.XJKLog;

/***
 * 刷新心电波形适配器
 *
 */
public class RefreshECGDisplayAdapter extends ECGDisplayAdapter {

    private static final String TAG = "RefreshECGDisplayAdapter";

    /**
     * 存放数据实体
     */
    private float[] array;
    /**
     * 剩余可用容量
     */
    private int mFreeCapacity;
    /**
     * 空白长度
     */
    private static final int BLANK_LENGTH = 50;
    /**
     * 刷新的写入位置
     */
    private int writeIndex;
    /**
     * 缓存区
     */
    private ECGBuffer mBuffer;

    public RefreshECGDisplayAdapter() {
       // The default capacity is 8192 points.
       this(8192);
    }

    public RefreshECGDisplayAdapter(int capacity) {
        this.capacity = capacity;
        // capacity must be set before this call, because the free capacity is derived from it.
        resetFreeCapacity();
        this.array = createArray(capacity);
        writeIndex = 0;
        mBuffer=new ECGBuffer(capacity);
    }
    /**
     * 创建array
     *
     * @param size 数组长度
     * @return 数组
     */
    private float[] createArray(int size) {
        float[] array = new float[size];
        // A new array starts with every slot set to the negative-infinity "no data" point.
        wipe(0,array.length,array);
        return array;
    }

    /**
     * 清空数据
     */
    public void resetData() {
        size = 0;
        wipe(0,array.length,array);
    }

    /**
     * 从start开始循环填充length个无数据点
     * @param start 起始位置
     * @param length 填充个数
     */
    public void wipe(int start,int length,float[] array){
        for(;length-->0;){
            // Indices wrap with the modulo. For example, start 8190 and length 50 on an 8192 array
            // clears 8190 and 8191, then 0 through 47.
            array[(start++)%array.length]=ECGDisplayAdapter.INFINITY_POINT;
        }
    }

    private void put(float[] data) {
        if(XJKApplication.debug)
        XJKLog.e("Debug_ecg","Adapter put writeIndex:"+writeIndex+" getReadIndex() before read: "+(mBuffer.getReadIndex()-data.length)+" getReadIndex() now: "+mBuffer.getReadIndex()+" data.size: "+data.length+" mBuffer size: "+mBuffer.size()+" Adapter.size: "+size+" capacity: "+capacity);
        if (data == null || data.length == 0) {
            return;
        }
        for (float item : data) {
            array[writeIndex] = item;
            // The write position wraps at capacity, so new samples overwrite the oldest ones.
            writeIndex = (writeIndex + 1) % capacity;
        }
        //清空写入位置后的数据，预留空白
        wipe(writeIndex,BLANK_LENGTH,array);
        // size stops growing once it reaches capacity minus 50, but the last chunk can push it
        // past that. With capacity 8192, size 8100 plus a chunk of 100 gives 8200.
        if (size < mFreeCapacity) {
            size += data.length;
        }
    }

    private void resetFreeCapacity() {
        mFreeCapacity = capacity - BLANK_LENGTH;
    }

    @Override
    public int getBufferSize(){
        return mBuffer.size();
    }

    @Override
    public void flushData(int used) {
        put(mBuffer.read(used));
        // readNum grows only when RealEcgSmoothAdjust.getRemainNumIn3sP1() is 0, or while readNum
        // is below RealEcgSmoothAdjust.get3sData().
        if(RealEcgSmoothAdjust.getRemainNumIn3sP1()==0||readNum<RealEcgSmoothAdjust.get3sData()){
            readNum += used;//读取数据长度
        }
    }

    @Override
    public float[] read() {
        return array;
    }

    @Override
    public void resetSize(int capacity) {
        if(this.capacity==capacity){
            return;
        }
        float[] orgArray = read();
        array = createArray(capacity);
        // A write position past the end of the new array restarts at 0.
        if(writeIndex>capacity-1){
            writeIndex=0;
        }
        // The first min(old, new) points are kept. When the array grows, the extra tail stays "no
        // data"; shrinking 8192 to 4096 keeps points 0 through 4095.
        System.arraycopy(orgArray, 0, array, 0, Math.min(orgArray.length, array.length));
        XJKLog.d(TAG, "resetSize capacity="+this.capacity+" change="+capacity);
        this.capacity = capacity;
        // The free capacity is recomputed from the new capacity.
        resetFreeCapacity();
    }

    /**
     * 追加数值的方式添加数据，允许分片
     * @param data 数据源
     */
    @Override
    public void add(float[] data) {
        // While disabled, incoming data is dropped rather than queued.
        if(isEnable()){
            mBuffer.put(data);
        }
    }

    @Override
    public void setEnable(boolean enable) {
        super.setEnable(enable);
        // Disabling discards queued samples, rewinds the write position and blanks the whole
        // array, so the next enabled data draws from slot 0.
        if(!enable){
            mBuffer.clear();
            writeIndex=0;
            wipe(0,array.length,array);
        }
    }

    public ECGBuffer getmBuffer() {
        return mBuffer;
    }
}
