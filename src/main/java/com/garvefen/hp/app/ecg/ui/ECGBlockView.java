/*
 * Draws one block of an ECG trace from a sample array onto the canvas, colouring each stretch by
 * its per-sample label code and writing time stamps and rhythm labels next to the trace. A caller
 * sets it up through chained setters (unit, gain, walk speed, point count, start time, sample
 * rate, label data, AF results) and then calls setData, which stores the array and block offset
 * and requests a redraw. onDraw runs drawWave, which walks from two samples before the block
 * offset to the block end and turns each sample into pixels using the unit, gain, walk speed and
 * sample rate. Label text comes from the AF map and from the rType and preparedData of the
 * AIDataInfo, turned into short strings by getPvcShow and getShowDisease. While drawing, the view
 * records the extremes of the sign-flipped samples, which getMaxY and getMinY return.
 */
package com.garvefen.hp.app.ecg.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.garvefen.hp.Config;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.diseasedetect.DiseaseDetectConfig;
import com.garvefen.hp.app.ecg.ECGView;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.DensityUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * 心电图表格（网格）区域绘制VIEW实现类
 */
public class ECGBlockView extends View {

    /**
     * Number of vertical grid lines drawTable draws beyond the first; every fifth one uses the
     * thick stroke.
     */
    public static final int LINE_COUNT = 50;
    //心电块拼接处左右多取的点数
    public static final int POINT_OFFSET_SIZE = 2;

    private static final int LINE_COLOR = 0xFFFF9700;

    /**
     * These start in dp; init converts each one to pixels, so after construction they hold pixel
     * sizes.
     */
    private float mLineSize = 1;
    private float mThinLineSize = 0.5f;
    private float mWaveSize = 1;
    private float mTimeTextSize = 14;

    private Paint mPaint;
    private Paint mAfPaint;//房颤标识画笔
    /**
     * Pixels per grid cell on each axis; setUnit always sets both to the same value.
     */
    private float mUnitY;
    private float mUnitX;

    /**
     * Multiplied by mUnitY to give the vertical pixels per unit of sample value.
     */
    private float mGain;
    /**
     * Together with mUnitX and mSampleRate this gives the horizontal step per sample; it also sets
     * whether time stamps fall every one or two seconds.
     */
    private float mWalkSpeed;

    /**
     * Start time in milliseconds; each time label adds the whole seconds counted from index 0 of
     * mPoints.
     */
    private long mStartTime;
    /**
     * Samples in one block; drawWave draws this many plus POINT_OFFSET_SIZE, capped at the end of
     * mPoints.
     */
    private int mPointCount;
    /**
     * Indices into this array are absolute across the whole recording, not relative to the block.
     */
    private float[] mPoints;           //block内容
    private ECGView.AIDataInfo mPointsPvc;  //pvc内容
    /**
     * drawWave uses this as the absolute sample offset in mPoints where the block begins.
     */
    private int mBlockIndex;           //当期block下标  （从0开始）

    private DeviceInfo lastDeviceInfo;
    //房颤记录 ,key为点的下标
    private Map<Integer, Integer> mAfResults = new HashMap<>();
    /**
     * When true every sample is negated before it is drawn.
     */
    private boolean isReverse = false;
    /**
     * Extremes of the sign-flipped samples from the last draw; 0 counts as unset, and setData
     * clears both.
     */
    private float mMaxY = 0;
    private float mMinY = 0;

    /**
     * Replaced again in init and by setSampleRate.
     */
    private int mSampleRate = (int) Config.getSampleRatio();

    /**
     * Shared by all instances and refilled by every constructor. Keys are label codes from
     * preparedData and rType. A code with no entry is drawn black.
     */
    static Map<Object, Integer> ColorMap = new HashMap<>();
    int colorNormal = 0xFF000000;
    int colorPvc = 0xFFFF596B;
    int colorPacemaker = 0xFF395DD7;
    int colorF = 0xFFFFAC24;

    public static final String TAG = "ECGBlockView";

    /**
     * 基础构造方法
     */
    public ECGBlockView(Context context) {
        this(context, null);
    }

    public ECGBlockView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ECGBlockView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Of all the codes put here, only 86, 47 and 70 map to a non-black colour.
        ColorMap.put(78, colorNormal);  // 'N'
        ColorMap.put(86, colorPvc);     // 'V'
        ColorMap.put(47, colorPacemaker); // '/'
        ColorMap.put(70, colorF);       // 'F'

        ColorMap.put(76, colorNormal);  // 'L'
        ColorMap.put(82, colorNormal);  // 'R'
        ColorMap.put(33, colorNormal);  // '!'
        ColorMap.put(81, colorNormal);  // 'Q'
        ColorMap.put(0, colorNormal);
        ColorMap.put(1, colorNormal);
        ColorMap.put(2, colorNormal);   // VT
        ColorMap.put(3, colorNormal);   // SVT
        ColorMap.put(4, colorNormal);   // B
        ColorMap.put(5, colorNormal);   // T
        ColorMap.put(6, colorNormal);   // VSI
        ColorMap.put(7, colorNormal);

        init();
    }

    /**
     * Builds the paints, converts the dp sizes to pixels for this context, and reads the sample
     * rate from Config again.
     */
    public void init() {
        mPaint = new Paint();

        mAfPaint = new Paint();
        mAfPaint.setAntiAlias(true);
        mAfPaint.setStrokeWidth(2);
        mAfPaint.setTextSize(40);
        mAfPaint.setColor(0xFF006600);

        mLineSize = DensityUtils.dp2px(getContext(), mLineSize);
        mWaveSize = DensityUtils.dp2px(getContext(), mWaveSize);
        mTimeTextSize = DensityUtils.dp2px(getContext(), mTimeTextSize);
        mThinLineSize = DensityUtils.dp2px(getContext(), mThinLineSize);
        mSampleRate = (int) Config.getSampleRatio();
        XJKLog.e("波形异常", "ECGBlockView构造时当前采样率11：" + mSampleRate);
    }

    /**
     * A zero rate falls back to 256, which keeps drawWave's per-second divisor from being zero.
     */
    public ECGBlockView setSampleRate(int sampleRate) {
        mSampleRate = sampleRate;
        if (mSampleRate == 0) {
            mSampleRate = 256;
        }
        XJKLog.e("波形异常", "ECGBlockView设置采样率：" + mSampleRate);
        return this;
    }

    /**
     * Used only by hasAfData, which asks DiseaseDetectConfig whether AF labels are shown for this
     * device.
     */
    public ECGBlockView setLastDeviceinfo(DeviceInfo deviceInfo) {
        lastDeviceInfo = deviceInfo;
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawWave(canvas);
        super.onDraw(canvas);
    }

    /**
     * Changes colour and stroke only when the index is inside preparedData; otherwise mPaint keeps
     * its previous settings.
     */
    private void setColorLine(int i) {
        if (mPointsPvc != null && mPointsPvc.preparedData != null) {
            if (i < mPointsPvc.preparedData.length) {
                mPaint.setColor(getColor(i));
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(mWaveSize);
            }
        }
    }

    /**
     * Returns 0 when there is no label data or the index is past its end; getPvcShow treats 0 as
     * having no distinct code.
     */
    private int getDataType(int i) {
        if (mPointsPvc != null && mPointsPvc.preparedData != null) {
            if (i < mPointsPvc.preparedData.length) {
                return mPointsPvc.preparedData[i];
            }
        }
        return 0;
    }

    /**
     * Falls back to opaque black when there is no label data, when the index is past preparedData,
     * or when the code has no ColorMap entry.
     */
    private Integer getColor(int index) {
        if (mPointsPvc != null && mPointsPvc.preparedData != null) {
            if (index < mPointsPvc.preparedData.length) {
                Integer color = ColorMap.get(mPointsPvc.preparedData[index]);
                return color != null ? color : 0xFF000000;
            }
        }

        return 0xFF000000;
    }

    private void drawWave(Canvas canvas) {
        // Before layout the width is 0, and nothing is drawn.
        if (getWidth() == 0) {
            return;
        }


        // Separate paint for time stamps and labels so text styling does not disturb the trace
        // paint mPaint.
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(mTimeTextSize);
        paint.setStyle(Paint.Style.FILL);

        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mWaveSize);
        mPaint.setColor(Color.BLACK);
        // Example: walk speed 25, unit 10 px, rate 250 gives unX = 25 * 10 / 250 = 1 px per
        // sample; unit 10 with gain 10 gives unY = 100 px per unit of sample value.
        float unX = mWalkSpeed * mUnitX / mSampleRate;
        float unY = mUnitY * mGain / 1.0f;
        Path path = new Path();
        // Baseline at mid-height; since canvas y grows downward, positive samples are drawn below
        // it.
        int y = getHeight() / 2;
        //绘制波形时，把左右两个多出来的两个值也展示，以便截断部分对称展示。
        int i = Math.max(mBlockIndex - POINT_OFFSET_SIZE, 0);
        //针对块尾需要多绘
        int len = Math.min(mPointCount + POINT_OFFSET_SIZE, mPoints.length - mBlockIndex);
        float data = isReverse ? mPoints[i++] * -1 : mPoints[i++];
        // The first sample always goes at x = -2 * unX. For offset 500, sample 498 lands there,
        // the loop then draws 499 at -unX and 500 at x = 0.
        path.moveTo(-POINT_OFFSET_SIZE * unX, data * unY + y);
        // Samples between time labels: one second of samples at walk speed above 12.5, two seconds
        // otherwise. At rate 250 that is 250 at speed 25 and 500 at speed 12.5.
        int saCount = mSampleRate * (mWalkSpeed > 12.5f ? 1 : 2);
        // Returning here keeps the i % saCount and i / mSampleRate below from dividing by zero.
        if (saCount == 0) {
            XJKLog.e(TAG, "非法数据产生,波形绘制异常,sampleRatio:" + Config.getSampleRatio());
            return;
        }
        for (int pointIndex = i - mBlockIndex; pointIndex < len; pointIndex++) {
            //这里需要以显示块的起始位置为坐标 绘制波形
            float ydata = isReverse ? mPoints[i++] * -1 : mPoints[i++];

            // The extremes are taken on the negated value, and a stored 0 counts as unset, so the
            // next sample always replaces it.
            ydata = ydata * -1;
            if (mMaxY == 0 || ydata > mMaxY) {
                mMaxY = ydata;
            }

            if (mMinY == 0 || ydata < mMinY) {
                mMinY = ydata;
            }
            ydata = ydata * -1;
            float vy = ydata * unY + y;
            float ux = unX * pointIndex;
            // When the next point's color differs, the path so far is stroked in the old color and
            // a new path starts at this point. A label code with no ColorMap entry is drawn black.
            if (mPaint.getColor() != getColor(i).intValue()) {
                path.lineTo(ux, vy);
                canvas.drawPath(path, mPaint);
                path.reset();
                path.moveTo(ux, vy);
                setColorLine(i);
            } else {
                path.lineTo(ux, vy);
            }

            // A point outside the view is joined to the nearest edge, the path is stroked, and a
            // new path starts at that edge; the clamped vy also places any label for this point.
            if (vy > getBottom() || vy < 0) {
                if (vy > getBottom()) {
                    vy = getBottom();
                } else if (vy < 0) {
                    vy = 0;
                }

                path.lineTo(ux, vy);
                canvas.drawPath(path, mPaint);
                path.reset();
                path.moveTo(ux, vy);
            }

            //时间刻度
            if (i % saCount == 0) {
                int second = i / mSampleRate;
                Date date = new Date(mStartTime + second * 1000);
                canvas.drawText("|" + new DateUtils().format_HHmmss(date), ux - mLineSize, mTimeTextSize, paint);
            }

            //房颤记录
            if (mBlockIndex == 0 || pointIndex >= POINT_OFFSET_SIZE) {
                if (hasAfData(i)) {
                    // AF text appears only when this stored setting is 0; its default of 1 hides
                    // it.
                    if (SharedUtils.getInt("key_is_show_analysis_result", 1) == 0) {
                        String sv = getAfShowType(getAfType(i));
                        String v = getPvcShow(i);
                        if (!TextUtils.isEmpty(v)) {
                            sv = v + "/" + sv;
                        }
                        if (!TextUtils.isEmpty(sv)) {
                            Rect bounds = new Rect();
                            paint.getTextBounds(sv, 0, sv.length(), bounds);
                            int rectWidth = bounds.width();
                            float pux = ux;
                            // Text that would run past the right edge is moved left so it ends at
                            // the edge; vertically it goes 40 px below the trace when the point is
                            // under the baseline, 40 px above otherwise.
                            if (rectWidth + ux > getWidth()) {
                                pux = getWidth() - rectWidth;
                            }
                            paint.setColor(Color.BLACK);
                            canvas.drawText(sv, pux, (vy > y ? vy + bounds.height() + 40 : vy - 40), paint);
                        }
                    }
                } else {//无房颤数据时，标记PVC类型
                    // Without AF data a label is drawn only when rType has an entry at this index,
                    // in that label's ColorMap colour, and the paint is reset to black afterwards.
                    String v = getPvcShow(i);
                    if (!TextUtils.isEmpty(v)) {
                        Rect bounds = new Rect();
                        paint.getTextBounds(v, 0, v.length(), bounds);
                        int rectWidth = bounds.width();
                        float pux = ux;
                        if (rectWidth + ux > getWidth()) {
                            pux = getWidth() - rectWidth;
                        }
                        if (mPointsPvc != null && mPointsPvc.rType != null && mPointsPvc.rType.containsKey(i)) {
                            paint.setColor(getColor(i));
                            canvas.drawText(v, pux, (vy > y ? vy + bounds.height() + 40 : vy - 40), paint);
                            paint.setColor(Color.BLACK);
                            XJKLog.e(TAG, "标记PVC,showType:" + v + " startPoint:" + i);
                        }
                    }
                }
            }
        }


        canvas.drawPath(path, mPaint);
    }


    /**
     * Builds the label for index i from its rType code. Codes 47, 70 and 86 give "/", "F" and "V"
     * directly. Codes 2 to 6 give text only when the preparedData code there is nonzero, not 78
     * and differs from rType; the text is getShowDisease of that preparedData code, with "/VSI"
     * added for 6. Example: rType 2 with preparedData 86 gives "V", and rType 2 with preparedData
     * 2 gives "". Returns null when there is no entry and for other codes.
     */
    private String getPvcShow(int i) {
        if (mPointsPvc != null && mPointsPvc.rType != null && mPointsPvc.rType.containsKey(i)) {
            int dataType = getDataType(i);
            int rType = mPointsPvc.rType.get(i);
            boolean hasU = false;
            if (dataType != 0 && dataType != 78 && rType != dataType) {
                hasU = true;
            }

            if (rType != -1 && rType != 33) {
                if (rType == 47) {
                    return "/";
                }
                if (rType == 70) {
                    return "F";
                }
                if (rType != 76 && rType != 78) {
                    if (rType == 86) {
                        return "V";
                    }
                    switch (rType) {
                        case 0:
                        case 1:
                        case 7:

                            break;
                        case 2:
                            return hasU ? getShowDisease(dataType) : "";
                        case 3:

                            return hasU ? getShowDisease(dataType) : "";

                        case 4:
                            return hasU ? getShowDisease(dataType) : "";
                        case 5:

                            return hasU ? getShowDisease(dataType) : "";

                        case 6:

                            return hasU ? getShowDisease(dataType) + "/VSI" : "";
                        default:
                            break;
                    }
                }
            }
        }
        return null;
    }


    /**
     * 绘制表格
     *
     * @param canvas 画布
     */
    private void drawTable(Canvas canvas) {

        Paint paint = mPaint;
        int width = getWidth();
        int height = getHeight();
        float unit = mUnitX;

        paint.setColor(LINE_COLOR);
        for (int i = 0; i <= LINE_COUNT; i++) {
            paint.setStrokeWidth(i % 5 == 0 ? mLineSize : mThinLineSize);
            float uy = i * unit;
            canvas.drawLine(uy, 0, uy, height, paint);
        }

        float c = height / 2;
        paint.setStrokeWidth(mLineSize);
        canvas.drawLine(0, c, width, c, paint);

        float y = mUnitY;
        int index = 1;
        while (y < height) {
            float ty = c - y;
            float by = c + y;
            paint.setStrokeWidth(index % 5 == 0 ? mLineSize : mThinLineSize);
            canvas.drawLine(0, ty, width, ty, paint);
            canvas.drawLine(0, by, width, by, paint);
            // Offsets after the first use mUnitX, which setUnit keeps equal to mUnitY.
            y = unit * (++index);
        }
    }

    /**
     * 设置网格单位
     *
     * @param unit 用来计算时间与高度的网格大小
     * @return self
     */
    public ECGBlockView setUnit(float unit) {
        mUnitY = unit;
        mUnitX = unit;
        return this;
    }

    /**
     * 设置增益
     *
     * @param gain 增益
     * @return self
     */
    public ECGBlockView setGain(float gain) {
        mGain = gain;
        return this;
    }

    /**
     * 设置走带速度
     *
     * @param speed 走带速度
     * @return self
     */
    public ECGBlockView setWalkSpeed(float speed) {
        mWalkSpeed = speed;
        return this;
    }

    /**
     * 一页有多少个点
     *
     * @param pointCount 点的个数
     * @return self
     */
    public ECGBlockView setPointCount(int pointCount) {
        mPointCount = pointCount;
        return this;
    }

    /**
     * 开始时间
     *
     * @param time 开始时间
     * @return self
     */
    public ECGBlockView setStartTime(long time) {
        mStartTime = time;
        return this;
    }

    /**
     * 设置数据和当前代码块下标
     *
     * @param data  数据
     * @param index 当前代码块下标
     */
    public void setData(float[] data, int index, boolean isReverse) {
        // Resetting the extremes makes getMaxY and getMinY reflect only the draw that invalidate
        // schedules.
        mPoints = data;
        mBlockIndex = index;
        this.isReverse = isReverse;
        mMaxY = 0;
        mMinY = 0;
        invalidate();
    }

    /**
     * 设置PVC数据
     *
     * @param dataInfo 数据
     * @return self
     */
    public ECGBlockView setPvcData(ECGView.AIDataInfo dataInfo) {
        mPointsPvc = dataInfo;
        return this;
    }

    /**
     * Existing keys are overwritten and keys missing from afResults are kept.
     */
    public void setAfResults(Map<Integer, Integer> afResults) {
        for (Integer key : afResults.keySet()) {
            Integer value = afResults.get(key);
            mAfResults.put(key, value);
        }
    }

    /**
     * 判断当前点是否有房颤数据
     *
     * @param index 数据点的下标
     * @return 是否有房颤数据
     */
    private boolean hasAfData(int index) {
        if (DiseaseDetectConfig.getInstance().getShowForEcg(lastDeviceInfo) == DiseaseDetectConfig.CONFIG_NOT_SHOW) {
            return false;
        }
        int endIndex = mPoints.length;
        if (index == 0 || index == endIndex) {
            for (Map.Entry<Integer, Integer> entry : mAfResults.entrySet()) {
                if (entry.getKey() > endIndex) {
                    //存在一个点大长度，则代表设置了记录
                    return true;
                }
            }
        }

        return mAfResults.containsKey(index);
    }

    /**
     * Follows the same rule as hasAfData and returns the value of the first key greater than the
     * array length in HashMap order. drawWave calls it only after hasAfData returns true.
     */
    private int getAfType(int index) {
        int endIndex = mPoints.length;
        if (index == 0 || index == endIndex) {
            for (Map.Entry<Integer, Integer> entry : mAfResults.entrySet()) {
                if (entry.getKey() > endIndex) {
                    //存在一个点大长度，则代表设置了记录
                    return entry.getValue();
                }
            }
        }

        return mAfResults.get(index);
    }

    /**
     * 标记房颤
     *
     * @param canvas 画布
     */
    private void markAtrialFibrillation(Canvas canvas, Paint paint, int type, float x, float y) {
        String showTxt = null;
        switch (type) {
            case 0:
                showTxt = "S";
                break;
            case 1:
                showTxt = "E";
                break;
        }
        if (showTxt != null) {
            canvas.drawText(showTxt, x, y - 30, paint);
        }
    }

    public boolean isReverse() {
        return isReverse;
    }

    public void setReverse(boolean reverse) {
        isReverse = reverse;
    }

    /**
     * Extreme from the most recent draw, or 0 when nothing has been drawn since setData.
     */
    public float getMaxY() {
        return mMaxY;
    }

    public void setMaxY(float maxY) {
        mMaxY = maxY;
    }

    public float getMinY() {
        return mMinY;
    }

    public void setMinY(float minY) {
        mMinY = minY;
    }

    /**
     * Returns the sample offset stored by setData, not a block count.
     */
    public int getBlock() {
        return mBlockIndex;
    }

    /**
     * Maps AF type 0 to "S" and 1 to "E"; any other type gives null.
     */
    private String getAfShowType(int type) {
        String showTxt = null;
        switch (type) {
            case 0:
                showTxt = "S";
                break;
            case 1:
                showTxt = "E";
                break;
        }
        return showTxt;
    }

    /**
     * Turns a label code into text: 47, 70 and 86 give "/", "F" and "V", and 2 to 6 give VT, SVT,
     * B, T and VSI. Any other code, including 33, 76 and 78, gives null.
     */
    private String getShowDisease(int type) {
        String showTxt = null;
        if (type != 33) {
            if (type == 47) {
                return "/";
            }
            if (type == 70) {
                return "F";
            }
            if (type != 76 && type != 78) {
                if (type == 86) {
                    return "V";
                }
                switch (type) {
                    case 0:
                    case 1:
                    case 7:

                        break;
                    case 2:
                        return "VT";

                    case 3:

                        return "SVT";

                    case 4:

                        return "B";
                    case 5:

                        return "T";
                    case 6:

                        return "VSI";

                    default:
                        break;
                }
            }
        }


        return showTxt;
    }
}
