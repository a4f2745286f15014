/*
 * Defines the base for ECG waveform data sources that a drawing view reads from. It holds display
 * settings (visibility, baseline, pen size and colour), two adjustment values, counters for size,
 * capacity and points read, and a no-data flag. Two sentinel values mark points in the float
 * arrays: negative infinity for "no data" and NaN for an empty point. Subclasses supply the buffer
 * behaviour through the abstract methods: add takes incoming samples, flushData moves a number of
 * them into the display array, and read returns that array.
 */
package com.garvefen.hp.app.ecg.adapter;

import android.graphics.Color;

/***
 * 心电画图数据适配器
 *
 */
abstract public class ECGDisplayAdapter {
    /**
     * 无数据
     */
    public final static float INFINITY_POINT = Float.NEGATIVE_INFINITY;
    /**
     * 空点
     */
    public final static float NaN_POINT = Float.NaN;

    /**
     * These defaults seed mWaveColor and mWaveSize, which subclasses may change directly or
     * through the setters.
     */
    private final static int WAVE_COLOR = Color.BLACK;
    private final static int WAVE_SIZE = 2;

    /**
     * 是否显示
     */
    private boolean mDisplay = true;
    /**
     * 基线
     */
    private int mBaseLine = 0;
    /**
     * 是否允许对外添加数据
     */
    private boolean mEnable = true;
    /**
     * 画笔尺寸
     */
    protected int mWaveSize = WAVE_SIZE;
    /**
     * 画笔颜色
     */
    protected int mWaveColor = WAVE_COLOR;
    /**
     * 调整用
     */
    private float mBaseNum = 0.0f;
    /**
     * 调整用
     */
    private float mAdjustOffset = 0.0f;


    /**
     * 当前数据量
     */
    protected int size;
    /**
     * 总容量
     */
    protected int capacity;

    /**
     * This counts points consumed from the buffer; subclasses increase it in flushData.
     */
    protected int readNum=0;

    //标识是否是没数据
    private boolean mBtNoData = false;

    public int size() {
        return size;
    }

    public int getCapacity() {
        return capacity;
    }

    public boolean isDisplay() {
        return mDisplay;
    }

    public void setDisplay(boolean mDisplay) {
        this.mDisplay = mDisplay;
    }

    public int getBaseLine() {
        return mBaseLine;
    }

    public void setBaseLine(int mBaseLine) {
        this.mBaseLine = mBaseLine;
    }

    public int getWaveSize() {
        return mWaveSize;
    }

    public void setWaveSize(int mWaveSize) {
        this.mWaveSize = mWaveSize;
    }

    public int getWaveColor() {
        return mWaveColor;
    }

    public void setWaveColor(int mWaveColor) {
        this.mWaveColor = mWaveColor;
    }

    public boolean isEnable() {
        return mEnable;
    }

    public void setEnable(boolean mEnable) {
        this.mEnable = mEnable;
    }

    /**
     * Float.isNaN is needed here because NaN never equals itself, so a == test would always be
     * false.
     */
    public static boolean isSpacePoint(float point) {
        return Float.isNaN(point);
    }


    public static boolean isPlacePoint(float point) {

        // Negative infinity does equal itself, so a direct == test works.
        return point == INFINITY_POINT;

    }

    public void setAdjustOffset(float mAdjustOffset) {
        this.mAdjustOffset = mAdjustOffset;
    }

    public float getAdjustOffset() {
        return mAdjustOffset;
    }

    public void setBaseNum(float mBaseNum) {
        this.mBaseNum = mBaseNum;
    }

    public float getBaseNum() {
        return mBaseNum;
    }

    public int getReadNum() {
        return readNum;
    }

    public boolean getBtNoData(){
        return mBtNoData;
    }

    public void setBtNoData(boolean btNoData){
        this.mBtNoData =btNoData;
    }

    /**
     * Implementations change the display array to the given length.
     */
    abstract public void resetSize(int capacity);

    /**
     * Implementations move `used` pending points into the display array.
     */
    abstract public void flushData(int used);

    abstract public float[] read();

    abstract public void add(float[] data);

    abstract public int getBufferSize();

}
