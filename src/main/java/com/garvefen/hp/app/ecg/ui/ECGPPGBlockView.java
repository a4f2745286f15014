/*
 * A custom Android View that draws one block of an ECG trace, a PPG trace, or both, chosen by
 * mDrawMode. A caller configures it through chained setters (grid unit, gain, walk speeds, sample
 * rates, point counts, start time, beat-type data, AF marks) and then calls setData, which resets
 * the recorded extremes and requests a redraw. onDraw hands the canvas to drawWavePpg and/or
 * drawWaveEcg. Both methods share mPaint and restyle it before use, so PPG strokes red and ECG
 * strokes in per-beat colours. The ECG pass also writes time ticks and beat/AF labels, and records
 * the vertical extremes that getMaxY and getMinY expose.
 */
package com.garvefen.hp.app.ecg.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.garvefen.hp.Config;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.ecg.ECGView;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.view.marqueeview.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * ECG/PPG块级view
 */
public class ECGPPGBlockView extends View {
    public static final String TAG = "ECGPPGBlockView";
    /**
     * Grid column count for drawTable: the loop runs 0..50, so 51 vertical lines are drawn, and
     * every fifth one is thick.
     */
    public static final int LINE_COUNT = 50;

    /**
     * Bit flags: DRAW_PPG is 2 and DRAW_ECG_PPG is 3. onDraw switches on the exact value, so any
     * other mode draws nothing.
     */
    public static final int DRAW_ECG = 1;
    public static final int DRAW_PPG = DRAW_ECG << 1;
    public static final int DRAW_ECG_PPG = DRAW_PPG | DRAW_ECG;
    /**
     * Both draw methods begin two samples before the block index and run two samples past the
     * point count. This lets each block's path join its neighbours instead of starting with a gap.
     */
    public static final int POINT_OFFSET_SIZE = 2;
    //----变量----------------
    private float mLineSize = 1;
    private float mThinLineSize = 0.5F;
    private float mWaveSize = 1;
    private float mTimeTextSize = 14;
    private static final int LINE_COLOR = 0xFFFF9700;

    private Paint mPaint;
    private Paint mAfPaint;
    /**
     * Pixels per grid cell. setUnit always sets mUnitX and mUnitY to the same value, so cells are
     * square.
     */
    private float mUnitX;
    private float mUnitY;
    /**
     * Multiplies mUnitY to give the ECG vertical pixels per sample unit.
     */
    private float mGain;
    /**
     * Sample index mapped to an AF marker type, where 0 is start and 1 is end. setAfResults merges
     * entries into this map, so marks from earlier calls stay.
     */
    private Map<Integer, Integer> mAfResults = new HashMap<>();
    private float mWalkSpeed;
    private float[] mPoints;
    /**
     * Index in mPoints of the sample drawn at x = 0.
     */
    private int mBlockIndex;
    private int mSampleRate = (int) Config.getSampleRatio();
    private boolean isReverse = false;
    private boolean isPpgReverse = false;//ppg是否反向显示

    /**
     * Holds extremes of the negated samples, so values are in screen-up sense. Zero doubles as
     * "not yet set", so a value of exactly 0 is replaced by the next sample.
     */
    private float mMaxY = 0;//样本数据中的最大值
    private float mMinY = 0;//样本数据中的最小值

    private long mStartTime;
    private int mPointCount;

    private float[] mPpgPoints;
    private int mPpgBlockIndex;
    int mPpgPointCount;
    int mPpgMax;
    int mPpgMin;
    float mPpgSampleRate;
    float mPpgWalkSpeed;
    /**
     * Starts as 100 dp. It becomes pixels in init when the mode is combined, and onDraw overwrites
     * it for the single-wave modes.
     */
    float mPpgEcgInterval = 100;

    public int getBlock() {
        return mBlockIndex;
    }

    public ECGPPGBlockView setPpgRange(int max, int min) {
        mPpgMax = max;
        mPpgMin = min;
        return this;
    }

    private ECGView.AIDataInfo mPointsPvc;


    int colorNormal = 0xff000000;
    int colorPvc = 0xffFF596B;
    int colorPacemaker = 0xff395DD7;

    int colorF = 0xffFFAC24;


    int mDrawMode = DRAW_ECG_PPG;

    /**
     * In combined mode, the current gap value goes through dip2px. In any other mode the gap is
     * zeroed.
     */
    public ECGPPGBlockView setDrawMode(int mode) {
        mDrawMode = mode;
        if (mDrawMode == DRAW_ECG_PPG) {
            this.mPpgEcgInterval = Utils.dip2px(getContext(), mPpgEcgInterval);
        } else {
            this.mPpgEcgInterval = 0;
        }
        return this;
    }

    /**
     * 心拍类型(字符编码及0~7)与绘制颜色的对应关系
     */
    static Map<Object, Integer> ColorMap = new HashMap<>();

    {

        ColorMap.put((int) 'N', colorNormal);
        ColorMap.put((int) 'V', colorPvc);
        ColorMap.put((int) '/', colorPacemaker);
        ColorMap.put((int) 'F', colorF);
        ColorMap.put((int) 'L', colorNormal);
        ColorMap.put((int) 'R', colorNormal);
        ColorMap.put((int) '!', colorNormal);
        ColorMap.put((int) 'Q', colorNormal);

        ColorMap.put(0, colorNormal);
        ColorMap.put(1, colorNormal);
        ColorMap.put(2, colorNormal);
        ColorMap.put(3, colorNormal);
        ColorMap.put(4, colorNormal);
        ColorMap.put(5, colorNormal);
        ColorMap.put(6, colorNormal);
        ColorMap.put(7, colorNormal);

    }

    /**
     * 设置Pvc数据，参考方法setColorLine，它是放在循环内的绘制。
     */
    public ECGPPGBlockView setPvcData(ECGView.AIDataInfo points) {
        // Supplies preparedData, the beat type for each sample index, used for colours. It also
        // supplies rType, the marker type at each sample index, used for labels.
        mPointsPvc = points;
        return this;
    }

    /**
     * @param atrialFibrationResultMap 数据 Map<起始点,E或者S的标示>
     */
    public void setAfResults(Map<Integer, Integer> atrialFibrationResultMap) {
        // Copies entries one by one into mAfResults, overwriting existing keys. A null map throws
        // NullPointerException at keySet.
        for (Integer key : atrialFibrationResultMap.keySet()) {
            Integer integer = atrialFibrationResultMap.get(key);
            mAfResults.put(key, integer);
        }
    }

    /**
     * 是否存在房颤数据
     */
    private boolean hasAfData(int startPoint) {
        // At index 0 or at mPoints.length, any AF key past the end of the array counts as a hit,
        // so marks beyond the data still show at a block edge. For example, with length 2560 and
        // key 2600, index 0 returns true. Otherwise the match must be exact.
        int size = mPoints.length;
        if (startPoint == 0 || startPoint == size) {
            Set<Map.Entry<Integer, Integer>> entries = mAfResults.entrySet();
            for (Map.Entry<Integer, Integer> entry : entries) {
                Integer key = entry.getKey();
                if (key > size) {
                    return true;
                }
            }
        }

        return mAfResults.containsKey(startPoint);
    }

    /**
     * 获取房颤的点
     */
    private int getAfType(int startPoint) {
        // Uses the same edge rule as hasAfData and returns the first key beyond the length in
        // HashMap iteration order. Its caller checks hasAfData first, so the final lookup finds a
        // key.
        int size = mPoints.length;
        if (startPoint == 0 || startPoint == size) {
            Set<Map.Entry<Integer, Integer>> entries = mAfResults.entrySet();
            for (Map.Entry<Integer, Integer> entry : entries) {
                Integer key = entry.getKey();
                if (key > size) {
                    return entry.getValue();
                }
            }
        }
        return mAfResults.get(startPoint);
    }

    /**
     * 在房颤开始和结束点标注S和E
     */
    private void markAtrialFibrillation(Canvas canvas, Paint paint, int i, float x, float y) {
        // Type 1 gives "E" and type 0 gives "S". Any other type draws nothing. Text sits 30 px
        // above y.
        String text = null;
        switch (i) {
            case 1:// 结束
                text = "E";
                break;
            case 0:// 开始
                text = "S";
                break;
        }

        if (text != null) {
            canvas.drawText(text, x, y - 30, paint);
        }
    }


    public ECGPPGBlockView(Context context) {
        this(context, null);
    }

    public ECGPPGBlockView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ECGPPGBlockView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The AF paint uses green, 40 px text. mDrawMode is DRAW_ECG_PPG when init runs from a
     * constructor, so the ECG–PPG gap is converted to pixels here.
     */
    public void init() {
        mPaint = new Paint();
        mAfPaint = new Paint();
        mAfPaint.setAntiAlias(true);
        mAfPaint.setStrokeWidth(2);
        mAfPaint.setTextSize(40);
        mAfPaint.setColor(0xFF006600);//房颤标志颜色
        mLineSize = DensityUtils.dp2px(getContext(), mLineSize);
        mWaveSize = DensityUtils.dp2px(getContext(), mWaveSize);
        mTimeTextSize = DensityUtils.dp2px(getContext(), mTimeTextSize);
        mThinLineSize = DensityUtils.dp2px(getContext(), mThinLineSize);
        mSampleRate = (int) Config.getSampleRatio();
        XJKLog.e("波形异常", "ECGBlockView构造时当前采样率11：" + mSampleRate);
        if (mDrawMode == DRAW_ECG_PPG) {
            mPpgEcgInterval = Utils.dip2px(getContext(), mPpgEcgInterval);
        } else {
            mPpgEcgInterval = 0;
        }
    }

    public ECGPPGBlockView setSampleRate(int sampleRatio) {
        mSampleRate = sampleRatio;
        // A rate of 0 becomes 256. This keeps the ECG per-sample x step and the time-label
        // interval from dividing by or equalling zero.
        if (mSampleRate == 0) {
            mSampleRate = 256;//默认256
        }
        XJKLog.e("波形异常", "ECGBlockView设置采样率：" + mSampleRate);
        return this;
    }

    private DeviceInfo lastDeviceInfo;

    public ECGPPGBlockView setLastDeviceinfo(DeviceInfo deviceinfo) {
        lastDeviceInfo = deviceinfo;
        return this;
    }

    //----绘图------------------
    @Override
    protected void onDraw(Canvas canvas) {

        // onDraw sets the PPG offset for a single wave. In PPG-only mode the baseline is ten Y units
        // below the centre. In combined mode the converted gap is kept and PPG is drawn first, so
        // ECG lies on top.
        switch (mDrawMode) {
            case DRAW_ECG:
                mPpgEcgInterval = 0;
                drawWaveEcg(canvas);
                break;

            case DRAW_PPG:
                mPpgEcgInterval = mUnitY * 10;
                drawWavePpg(canvas);
                break;

            case DRAW_ECG_PPG:
                drawWavePpg(canvas);
                drawWaveEcg(canvas);
                break;
        }

        super.onDraw(canvas);
    }

    /**
     * Only when i falls inside preparedData does this switch mPaint to that index's beat colour
     * and restore stroke style and width. Otherwise the paint is left as it was.
     */
    private void setColorLine(int i) {
        if (mPointsPvc != null) {
            int[] preparedData = mPointsPvc.preparedData;
            if (preparedData != null) {
                if (i < preparedData.length) {
                    int preparedDatum = preparedData[i];
                    mPaint.setColor(getColor(i));
                    mPaint.setStyle(Paint.Style.STROKE);
                    mPaint.setStrokeWidth(mWaveSize);
                }
            }
        }


    }

    /**
     * Returns the raw beat-type code at index i, or 0 when no data covers i.
     */
    private int getDataType(int i) {
        if (mPointsPvc != null) {
            int[] preparedData = mPointsPvc.preparedData;
            if (preparedData != null) {
                if (i < preparedData.length) {
                    return preparedData[i];
                }
            }
        }

        return 0;
    }

    /**
     * Looks up ColorMap for preparedData[i]. Unknown codes and indexes outside the data give
     * opaque black. For example, a type of 'V' gives colorPvc.
     */
    private Integer getColor(int i) {
        if (mPointsPvc != null) {
            int[] preparedData = mPointsPvc.preparedData;
            if (preparedData != null) {
                if (i < preparedData.length) {
                    int preparedDatum = preparedData[i];
                    Integer integer = ColorMap.get(preparedDatum);
                    return integer != null ? integer : 0xff000000;
                }
            }
        }

        return 0xff000000;
    }

    /**
     * Turns a type code into a short label. Codes 2–6 and the characters '/', 'F' and 'V' have
     * labels. Everything else returns null, meaning no text.
     */
    private String getShowDisease(int disease) {
        switch (disease) {
            case 0:
            case 1:
            case 7:
                break;
            case 2:
                return "VT";// 室性心动过速
            case 3:
                return "SVT";// 室上性心动过速
            case 4:
                return "B";// 心动过缓
            case 5:
                return "T";// 心动过速
            case 6:
                return "VSI";// VSI
            case '/':
                return "/";// 起搏
            case 'F':
                return "F";// 融合情
            case 'N':
                break;
            case 'S':
                break;
            case 'V':
                return "V";// 室性早搏
            case 'a':
                break;
            case 'A':
                break;
            case 'L':
                break;
            case 'R':
                break;

        }
        return null;
    }

    /**
     * Maps an AF type to "S" (0) or "E" (1). Anything else returns null.
     */
    public static String getAfShowType(int afType) {
        switch (afType) {
            case 0:
                return "S";
            case 1:
                return "E";
        }
        return null;
    }

    /**
     * Works only for indexes present in rType. Rhythm markers 2–6 show the raw beat's label only
     * when the raw type is non-normal and differs from the marker; otherwise they return "". For
     * example, marker 6 with raw type 2 gives "VT/VSI". Markers 47, 70 and 86 always return fixed
     * labels, and other codes return null.
     */
    private String getPvcShow(int startPoint) {
        if (mPointsPvc != null) {
            Hashtable<Integer, Integer> rType = mPointsPvc.rType;
            if (rType != null) {
                if (rType.containsKey(startPoint)) {
                    int dataType = getDataType(startPoint);
                    int disease = rType.get(startPoint);
                    boolean needShowDisease = false;
                    //原始数据类型不是正常(0或78)且与标记类型不同时才显示
                    if (dataType != 0 && dataType != 78 && disease != dataType) {
                        needShowDisease = true;
                    }
                    switch (disease) {
                        case 0:
                        case 1:
                        case 7:
                            break;
                        case 2:// 室性心动过速
                            if (needShowDisease) {
                                return getShowDisease(dataType);
                            } else {
                                return "";
                            }
                        case 3:// 室上性心动过速
                            if (needShowDisease) {
                                return getShowDisease(dataType);
                            } else {
                                return "";
                            }
                        case 4:// 心动过缓
                            if (needShowDisease) {
                                return getShowDisease(dataType);
                            } else {
                                return "";
                            }
                        case 5:// 心动过速
                            if (needShowDisease) {
                                return getShowDisease(dataType);
                            } else {
                                return "";
                            }
                        case 6:// VSI
                            if (needShowDisease) {
                                String show = getShowDisease(dataType);
                                return show == null ? "" : show + "/VSI";
                            } else {
                                return "";
                            }
                        case -1:
                        case 33:
                            break;
                        case 47:
                            return "/";// 起搏
                        case 70:
                            return "F";// 融合情
                        case 76:
                        case 78:
                            break;
                        case 86:
                            return "V";// 室性早搏
                    }
                }
            }
        }
        return null;

    }

    /**
     * 绘制ECG
     */
    private void drawWaveEcg(Canvas canvas) {
        // Nothing is drawn before layout or with fewer than two samples.
        if (getWidth() == 0 || mPoints == null || mPoints.length <= 1) {
            return;
        }
        Paint paint = new Paint();
        paint.setColor(0xff000000);
        paint.setTextSize(mTimeTextSize);
        paint.setStyle(Paint.Style.FILL);

        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mWaveSize);
        mPaint.setColor(0xff000000);
        // Gain scales the grid unit to give vertical pixels per sample unit.
        float yUnit = mUnitY * mGain / 1.0F;
        // Horizontal pixels per sample. For example, unit 10, walk speed 25 and rate 250 give 1 px
        // per sample.
        float xUnit = mUnitX * mWalkSpeed / mSampleRate;
        Path path = new Path();
        int halfHeight = getHeight() / 2;
        // start is an absolute index into mPoints, while end bounds the relative counter i. For
        // example, block 500, count 250 and length 2000 give start 498 and end 252, so samples
        // 498..751 are read. Sample 498 is placed at x = −2·xUnit.
        int start = Math.max(mBlockIndex - POINT_OFFSET_SIZE, 0);
        int end = Math.min(mPointCount + POINT_OFFSET_SIZE, mPoints.length - mBlockIndex);
        //设置起点
        float firstY = isReverse ? mPoints[start++] * -1 : mPoints[start++];
        // After the post-increment, start − 1 is the sample just read. For block 0 this puts the
        // first point at x = 0.
        float moveStaX = (start - 1 - mBlockIndex) * xUnit;
        // Positive samples plot below the centre line unless isReverse flips them.
        float moveStartY = halfHeight + firstY * yUnit;
        path.moveTo(moveStaX, moveStartY);
        // Time labels appear once per second of samples when walk speed is above 12.5, and every
        // two seconds otherwise. For example, rate 250 gives every 250 or 500 samples.
        int draw_duration = mSampleRate * (mWalkSpeed > 12.5F ? 1 : 2);
        if (draw_duration == 0) {//避免除以0
            XJKLog.e(TAG, "非法数据产生,波形绘制异常,sampleRatio:" + Config.getSampleRatio());
            return;
        }
        // i is the sample's offset from mBlockIndex, so x grows by xUnit per sample from the
        // block's origin.
        int i = start - mBlockIndex;
        for (; i < end; i++) {
            float curY = isReverse ? mPoints[start++] * -1 : mPoints[start++];
            float invertedY = -1 * curY;
            if (mMaxY == 0 || invertedY > mMaxY) {
                mMaxY = invertedY;
            }
            if (mMinY == 0 || invertedY < mMinY) {
                mMinY = invertedY;
            }
            float cy = halfHeight + curY * yUnit;
            float cx = i * xUnit;
            // On a colour change, the path so far is stroked in the old colour. A fresh path then
            // starts at this point, and the paint switches to the new beat colour.
            if (mPaint.getColor() != getColor(start).intValue()) {
                path.lineTo(cx, cy);
                canvas.drawPath(path, mPaint);
                path.reset();
                path.moveTo(cx, cy);
                setColorLine(start);
            } else {
                path.lineTo(cx, cy);
            }

            // For a point outside the view, a second segment is added down or up to the clamped
            // edge at the same x.
            if ((cy > getBottom()) || (cy < 0)) {
                if (cy > getBottom()) {
                    cy = getBottom();
                } else if (cy < 0) {
                    cy = 0;
                }
                path.lineTo(cx, cy);
            }
            if (start % draw_duration == 0) {//每draw_duration个点标注一次时间
                // The label shows the whole seconds since mStartTime for this sample index. For
                // example, index 500 at rate 250 gives mStartTime + 2000 ms.
                int showPoint = start / mSampleRate;
                canvas.drawText("|" + DateUtils.format_HHmmss(new Date(mStartTime + showPoint * 1000)), cx - mLineSize, mTimeTextSize, paint);
            }

            // The overlapping lead-in samples of later blocks belong to the previous block, so
            // their labels are skipped to avoid drawing them twice. Time labels above this check
            // are still drawn.
            if (mBlockIndex != 0) {
                if (i < POINT_OFFSET_SIZE) {//块首的偏移点不绘制PVC/房颤标志
                    continue;
                }
            }
            if (hasAfData(start)) {
                //是否显示性情结果
                Boolean hideResult = SharedUtils.getInt("key_is_show_analysis_result", 1) == 0 ? true : false;
                if (hideResult) {
                    String showType = getAfShowType(getAfType(start));//房颤标志
                    String pvcShow = getPvcShow(start);//PVC标志
                    if (!TextUtils.isEmpty(pvcShow)) {
                        // A beat label is prefixed to the AF label. For example, "V" with AF type
                        // 0 gives "V/S".
                        showType = pvcShow + "/" + showType;
                    }
                    if (!TextUtils.isEmpty(showType)) {
                        Rect rect = new Rect();
                        paint.getTextBounds(showType, 0, showType.length(), rect);
                        int width = rect.width();
                        // A label that would spill past the right edge is shifted left to end at
                        // the edge.
                        if (cx + width > getWidth()) {//超出屏幕，放到左边
                            cx = getWidth() - width;
                        }
                        paint.setColor(0xff000000);
                        // Points in the upper half get the label 40 px above them. Others get it
                        // below by the text height plus 40 px.
                        canvas.drawText(showType, cx, cy <= halfHeight ? cy - 40 : cy + rect.height() + 40, paint);
                    }
                }


            } else {
                String pvcShow = getPvcShow(start);//PVC标志
                if (!TextUtils.isEmpty(pvcShow)) {
                    Rect rect = new Rect();
                    paint.getTextBounds(pvcShow, 0, pvcShow.length(), rect);
                    int width = rect.width();
                    if (cx + width > getWidth()) {//超出屏幕，放到左边
                        cx = getWidth() - width;
                    }
                    if (mPointsPvc != null) {
                        Hashtable<Integer, Integer> rType = mPointsPvc.rType;
                        if (rType != null) {
                            if (rType.containsKey(start)) {
                                // The label is drawn in its beat's colour, then the paint is reset
                                // to black for time text.
                                paint.setColor(getColor(start));
                                canvas.drawText(pvcShow, cx, cy <= halfHeight ? cy - 40 : cy + rect.height() + 40, paint);
                                paint.setColor(0xff000000);
                                XJKLog.e(TAG, "标记PVC,showType:" + pvcShow + " startPoint:" + start);
                            }
                        }
                    }

                }
            }

        }
        canvas.drawPath(path, mPaint);
    }

    /**
     * add ppg/ecg
     */
    private void drawWavePpg(Canvas canvas) {
        // Nothing is drawn before layout or with fewer than two PPG samples.
        if (getWidth() == 0 || mPpgPoints == null || mPpgPoints.length <= 1) {
            return;
        }

        int mPpgMax2 = mPpgMax;
        int mPpgMin2 = mPpgMin;
        // When reversed, the range is negated and swapped. The flipped minimum still lands on the
        // baseline and the flipped maximum 20 units above it.
        if (isPpgReverse) {
            mPpgMax2 = -1 * mPpgMin;
            mPpgMin2 = -1 * mPpgMax;
        }

        // Horizontal pixels per PPG sample, from the PPG walk speed and sample rate.
        float xUnit = mUnitX * mPpgWalkSpeed / mPpgSampleRate;
        XJKLog.d(TAG, "total Length = " + mUnitX * mPpgWalkSpeed * 2 + "mPPGBlockIndex" + mPpgBlockIndex);

        //一个格子表示一个LSB
        float yUnit = mUnitY * 20 / (mPpgMax2 - mPpgMin2);

        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mWaveSize);
        mPaint.setColor(0xffff0000);
        Path path = new Path();
        // The PPG baseline sits below the centre by the ECG–PPG gap, so in combined mode the two
        // traces do not overlap.
        int halfHeight = (int) (getHeight() / 2 + mPpgEcgInterval);
        int start = Math.max(mPpgBlockIndex - POINT_OFFSET_SIZE, 0);
        int end = Math.min(mPpgPointCount + POINT_OFFSET_SIZE, mPpgPoints.length - mPpgBlockIndex);

        // Returns when the block starts past the end of the PPG data.
        if (start >= mPpgPoints.length) {
            return;
        }
        if (mDrawMode == DRAW_PPG) {
            Paint paint = new Paint();
            paint.setColor(0xff000000);
            paint.setTextSize(mTimeTextSize);
            paint.setStyle(Paint.Style.FILL);


            // Time labels are placed at whole-second sample positions, and second 0 is skipped.
            // For example, rate 25 and block 100 place second 5 at (125 − 100)·xUnit.
            int startS = (int) (mPpgBlockIndex / mPpgSampleRate);
            int endS = (int) ((mPpgBlockIndex + end) / mPpgSampleRate);
            for (int k = startS; k <= endS; k++) {
                if (k == 0) {
                    continue;
                }
                canvas.drawText("|" + DateUtils.format_HHmmss(new Date(mStartTime + k * 1000)), (k * mPpgSampleRate - mPpgBlockIndex) * xUnit - mLineSize, mTimeTextSize, paint);
            }
        }

        //设置起点
        float firstY = isPpgReverse ? mPpgPoints[start++] * -1 : mPpgPoints[start++];
        float fraction = 0;

        // The block start is rounded up to whole seconds. The fraction of a sample that many
        // seconds covers is kept, and it is nonzero only for a fractional rate. For example, rate
        // 25.6 and block 100 round to 4 s = 102.4 samples, so the shift is 0.4·xUnit. An integer
        // rate gives 0.
        fraction = mPpgBlockIndex * 10 % (mPpgSampleRate * 10.0f) == 0 ? (int) (mPpgBlockIndex / mPpgSampleRate) : (int) (mPpgBlockIndex / mPpgSampleRate) + 1;
        fraction = fraction * mPpgSampleRate * 10 % 10 / 10;
        fraction = fraction * xUnit;
        // A block starting at sample 0 begins at x = 0. Otherwise the path begins two samples left
        // of the origin, matching the lead-in offset.
        float moveStaX = start == 1 ? 0 : -2 * xUnit;
        moveStaX = moveStaX - fraction;
        // Subtracting the minimum and negating makes larger samples rise above the baseline.
        float moveStartY = halfHeight + ((firstY - mPpgMin2) * -1 * yUnit);
        path.moveTo(moveStaX, moveStartY);
        XJKLog.d(TAG, "index = " + (start - 1) + " path startX " + moveStaX + " startY = " + moveStartY + "\n");

        int i = start - mPpgBlockIndex;
        for (; i < end; i++) {

            float curY = isPpgReverse ? mPpgPoints[start++] * -1 : mPpgPoints[start++];
            //一定要注意这个负号,很容易忘记
            float cy = halfHeight + (curY - mPpgMin2) * -1 * yUnit;
            // Every PPG point is shifted by the same fractional offset as the start point, so the
            // trace stays aligned with the time labels.
            float cx = i * xUnit - fraction;

            path.lineTo(cx, cy);

            if ((cy > getBottom()) || (cy < 0)) {
                if (cy > getBottom()) {
                    cy = getBottom();
                } else if (cy < 0) {
                    cy = 0;
                }
                path.lineTo(cx, cy);
            }

        }
        canvas.drawPath(path, mPaint);
    }

    /**
     * Draws a grid of vertical lines every mUnitX from the left edge. Horizontal lines start at
     * the centre and are mirrored above and below until the offset reaches the view height. Every
     * fifth line in each direction uses the thick stroke.
     */
    private void drawTable(Canvas canvas) {
        Paint paint = mPaint;
        int w = getWidth();
        int h = getHeight();
        float d = mUnitX;

        paint.setColor(LINE_COLOR);
        for (int i = 0; i <= LINE_COUNT; i++) {
            paint.setStrokeWidth((i % 5 == 0) ? mLineSize : mThinLineSize);
            float x = i * d;
            canvas.drawLine(x, 0, x, h, paint);
        }

        float y = h / 2;
        paint.setStrokeWidth(mLineSize);
        canvas.drawLine(0, y, w, y, paint);
        int index = 1;
        for (float j = mUnitY; j < h; j = index * d) {
            float y1 = (y - j);
            float y2 = (y + j);
            paint.setStrokeWidth((index % 5 == 0) ? mLineSize : mThinLineSize);
            canvas.drawLine(0, y1, w, y1, paint);
            canvas.drawLine(0, y2, w, y2, paint);
            index++;
        }


    }


    /**
     * Sets both axes to one value, so mUnitX and mUnitY stay equal.
     */
    public ECGPPGBlockView setUnit(float unit) {
        mUnitY = unit;
        mUnitX = mUnitY;
        return this;
    }

    public ECGPPGBlockView setGain(float gain) {
        mGain = gain;
        return this;
    }

    public ECGPPGBlockView setWalkSpeed(float speed) {
        mWalkSpeed = speed;
        return this;
    }

    public ECGPPGBlockView setPointCount(int count) {
        mPointCount = count;
        return this;
    }

    public ECGPPGBlockView setStartTime(long startTime) {
        mStartTime = startTime;
        return this;
    }

    /**
     * Resets the recorded extremes and calls invalidate. Other setters do not redraw, so configure
     * them before this call.
     */
    public void setData(float[] points, int blockIndex, boolean isReverse) {
        mPoints = points;
        mBlockIndex = blockIndex;
        this.isReverse = isReverse;
        mMaxY = mMinY = 0;
        invalidate();
    }

    public boolean isReverse() {
        return isReverse;
    }

    public void setReverse(boolean reverse) {
        isReverse = reverse;
    }

    /**
     * Reflects only the samples visited by the latest ECG draw. It is 0 until a draw runs after
     * setData.
     */
    public float getMaxY() {
        return mMaxY;
    }

    public void setMaxY(float maxY) {
        this.mMaxY = maxY;
    }

    public float getMinY() {
        return mMinY;
    }

    public void setMinY(float minY) {
        this.mMinY = minY;
    }

    public ECGPPGBlockView setPpgPointCount(int count) {
        mPpgPointCount = count;
        return this;
    }

    /**
     * Unlike setData, this does not call invalidate. The PPG trace appears on the next redraw.
     */
    public void setPpgData(float[] mPPGPoints, int ppgBlockIndex, boolean reverse) {
        this.mPpgPoints = mPPGPoints;
        this.mPpgBlockIndex = ppgBlockIndex;
        // reverse 参数未使用
    }

    /**
     * Divides both the PPG x step and the fraction calculation, so it must be set before drawing.
     */
    public ECGPPGBlockView setPpgSampleRate(float samplerate) {
        mPpgSampleRate = samplerate;

        return this;
    }

    public ECGPPGBlockView setPpgWalkSpeed(float walkspeed) {
        mPpgWalkSpeed = walkspeed;
        return this;
    }
}
