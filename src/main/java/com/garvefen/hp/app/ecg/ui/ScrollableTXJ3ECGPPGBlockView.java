/*
 * Draws scrollable multi-lead ECG traces, and optionally a PPG trace, read directly from a V3
 * recording file. setFile parses the file head and opens the file. Each onDraw then calls getData,
 * which seeks to mGlobleStartPointIndex (a sample index), reads one screen of interleaved frames,
 * decodes them with convertMulti (adding three derived leads when pole codes are set) and scales
 * them with convertToMultiVoltage. drawWaveEcg puts each selected channel on its own baseline,
 * colours and labels samples from the annotation and AF data, and stamps a time mark at each whole
 * second. In DRAW_ECG mode, horizontal drags shift mGlobleStartPointIndex through updateEcgPos and
 * trigger a redraw, which reads the file again at the new index; seek jumps by whole seconds the
 * same way.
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
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.garvefen.hp.Config;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.ecg.ECGView;
import com.garvefen.hp.app.ecg.data.TXJ3ItemData;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;
import com.garvefen.hp.utils.ArrayUtils;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.view.marqueeview.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 心电、脉搏 检测 波形展示 UI 。
 *
 */

public class ScrollableTXJ3ECGPPGBlockView extends View {

    public static final String TAG = ECGPPGMultiBlockView.class.getSimpleName();
    private Paint mPaint;
    private Paint mAfPaint;
    /**
     * Annotation data: preparedData holds a type code per index and rType maps indices to a second
     * code; drawWaveEcg reads both with pos, the index into the block currently on screen.
     */
    private ECGView.AIDataInfo mPointsPvc;
    private OnScrollListener onScrollListener;
    private OnScaleListener onScaleListener;

    private long mEcgGlobleStartTime;
    private int mGlobleIndex;
    private long mStartTime;
    private long mGlobleStartTimePpg;
    private int mGlobleIndexPpg;
    private long mStartTimePpg;

    /**
     * Per-channel voltages of the block on screen; drawWaveEcg overwrites this with getData's
     * result on every ECG draw, then narrows it to the channels in shows.
     */
    private float[][] mPoints;
    private float[] mPpgPoints;
    /**
     * Pixels per grid unit on both axes (setUnit sets both); the sample spacing is mUnitX *
     * mWalkSpeed / sample rate.
     */
    private float mUnitX;
    private float mUnitY;
    private float mWalkSpeed;

    /**
     * Per-channel vertical gain; channels past its end reuse the last entry, and 10 is used when
     * it is null or empty.
     */
    private float[] mGain;

    private float mLineSize = 1f;
    private float mThinLineSize = 0.5f;
    private float mWaveSize = 1f;
    private float mTimeTextSize = 14f;

    /**
     * Colour per displayed channel by position; channels without an entry are drawn black.
     */
    private int[] waveColor;
    /**
     * Set by setFile from the head; channels * channelBits is the byte size of one interleaved
     * frame, used in every byte-to-sample conversion.
     */
    private int channels;
    private int channelBits;
    //房颤
    private Map<Integer, Integer> mAfResults = new HashMap<>();
    /**
     * Negates ECG samples before drawing, which flips the traces vertically.
     */
    private boolean isReverse = false;
    private boolean isPpgReverse = false;
    /**
     * Largest and smallest negated ECG value met while drawing. 0 means unset, so a real extreme
     * of 0 is replaced by the next sample; setData resets both.
     */
    private float mMaxY = 0;
    private float mMinY = 0;

    int colorNormal = 0xFF000000;
    int colorPvc = 0xFFFF596B;
    int colorPacemaker = 0xFF395DD7;
    int colorF = 0xFFFFAC24;

    /**
     * Bytes of sample data in the file, recomputed by getData; it stays 0 until the first ECG draw
     * reads a block.
     */
    private long totalLength;

    /**
     * When useSettingBlockIndex is set, drawWaveEcg starts at blockIndex instead of the index
     * derived from offset.
     */
    private int blockIndex;
    private boolean useSettingBlockIndex;
    /**
     * Enables splitting the ECG path wherever the annotation colour changes.
     */
    private boolean pvcOn;

    private int mMaxIndex = 0;

    /**
     * Static map, but the instance initializer below fills it on every construction with the same
     * entries. Keys are boxed Integers, so get(int) matches them. V, / and F map to their own
     * colours and the other listed codes to colorNormal; an unlisted code gives null.
     */
    static Map<Object, Integer> ColorMap = new HashMap<>();

    {
        ColorMap.put((int) 'N', colorNormal);
        ColorMap.put((int) 'V', colorPvc);
        ColorMap.put((int) '/', colorPacemaker);
        ColorMap.put((int) 'F', colorF);

        ColorMap.put((int) 'L', colorNormal);
        ColorMap.put((int) 'R', colorNormal);
        ColorMap.put(33, colorNormal);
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


    public ScrollableTXJ3ECGPPGBlockView(Context context) {
        this(context, null);
    }

    public ScrollableTXJ3ECGPPGBlockView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Runs init after the View base is built; all field initializers, including mDrawMode and
     * mPpgEcgInterval, have already run, and init relies on both.
     */
    public ScrollableTXJ3ECGPPGBlockView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        init();
    }


    /**
     * Converts the dp sizes to pixels in place, so calling it a second time would convert the
     * already converted sizes again.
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

        // Default rate until setSampleRate or setFile replaces it.
        mSampleRate = (int) Config.getSampleRatio();
        XJKLog.e("波形异常", "ECGBlockView构造时当前采样率11：" + mSampleRate);

        // mPpgEcgInterval starts at 100 dp here, but onDraw sets it again for every mode it
        // handles.
        if (mDrawMode == DRAW_ECG_PPG) {
            mPpgEcgInterval = Utils.dip2px(getContext(), mPpgEcgInterval);
        } else {
            mPpgEcgInterval = 0;
        }
    }

    /**
     * A rate of 0 becomes 256, because the rate divides the sample spacing and is the modulus for
     * the per-second time marks.
     */
    public ScrollableTXJ3ECGPPGBlockView setSampleRate(int sampleRate) {
        mSampleRate = sampleRate;
        if (mSampleRate == 0) {
            mSampleRate = 256;
        }
        XJKLog.e("波形异常", "ECGBlockView设置采样率：" + mSampleRate);
        return this;
    }

    public ScrollableTXJ3ECGPPGBlockView setOnScaleListener(OnScaleListener listener) {
        this.onScaleListener = listener;
        return this;
    }

    public ScrollableTXJ3ECGPPGBlockView setOnScrollListener(OnScrollListener listener) {
        this.onScrollListener = listener;
        return this;
    }

    /**
     * Sets the stroke paint to the ColorMap colour of the type at j; with no annotation at j the
     * paint is left as it was.
     */
    private void setColorLine(int j) {
        if (mPointsPvc != null && mPointsPvc.preparedData != null && j < mPointsPvc.preparedData.length) {

            int type = mPointsPvc.preparedData[j];
            mPaint.setColor(ColorMap.get(type));
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(mWaveSize);

        }
    }

    /**
     * Type code at j, or 0 when there is no annotation for it.
     */
    private int getDataType(int j) {
        int type = 0;
        if (mPointsPvc != null && mPointsPvc.preparedData != null && j < mPointsPvc.preparedData.length) {
            type = mPointsPvc.preparedData[j];
        }
        return type;
    }

    /**
     * ColorMap colour for the type at j, black when j has no annotation, and null for a type
     * missing from ColorMap.
     */
    private Integer getColor(int j) {
        if (mPointsPvc != null && mPointsPvc.preparedData != null && j < mPointsPvc.preparedData.length) {
            int type = mPointsPvc.preparedData[j];
            return ColorMap.get(type);
        }
        return Color.BLACK;
    }


    /**
     * Optional channel selection: each item picks one decoded channel by getChannelIndex, in
     * display order.
     */
    private List<TXJ3ItemData> shows;

    public ScrollableTXJ3ECGPPGBlockView setShows(List<TXJ3ItemData> lists) {
        shows = lists;
        return this;
    }

    private void drawWaveEcg(Canvas canvas) {
        // Reads a fresh block at mGlobleStartPointIndex; with no open file this is null and
        // nothing is drawn.
        mPoints = getData();
        if (mPoints != null && shows != null && shows.size() > 0) {
            float[][] filteredPoints = new float[shows.size()][];
            int[] colors = new int[shows.size()];
            float[] gains = new float[shows.size()];
            String[] names = new String[shows.size()];
            for (int i = 0; i < shows.size(); i++) {
                TXJ3ItemData item = shows.get(i);
                // A getChannelIndex at or beyond the decoded channel count throws here.
                filteredPoints[i] = mPoints[item.getChannelIndex()];
                colors[i] = item.getColorResource();
                gains[i] = item.getGain();
                names[i] = item.getLeedsName();
            }
            mPoints = filteredPoints;
        }
        if (getWidth() == 0) {
            return;
        }
        if (mPoints == null || mPoints.length == 0) {
            return;
        }
        // At least two samples are needed to draw a segment.
        if (mPoints[0].length <= 1) {
            return;
        }

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(mTimeTextSize);
        paint.setStyle(Paint.Style.FILL);

        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mWaveSize);

        for (int i = 0; i < mPoints.length; i++) {

            int color = Color.BLACK;
            if (waveColor != null && waveColor.length > 0 && i < waveColor.length) {
                color = waveColor[i];
            }

            mPaint.setColor(color);

            float currentGain = 10;
            if (mGain != null && mGain.length != 0) {
                currentGain = mGain[Math.min(i, mGain.length - 1)];
            }

                /*
                获取第几行绘制
            */
            int centerY = (getHeight() * (i + 1)) / (mPoints.length + 1);

            // Channel i sits on the baseline height*(i+1)/(n+1): with 3 channels on a 600 px view
            // the baselines are at 150, 300 and 450. A value v is drawn at baseline + v * mUnitY *
            // gain.
            float perGainHeight = mUnitY * currentGain / 1;

            // Pixels per sample: with mUnitX 10, mWalkSpeed 25 and 256 Hz this is 10*25/256 ≈
            // 0.977.
            float offsetPerMs = (mUnitX * mWalkSpeed) / mSampleRate;

            /*
                获取绘制的起点，需要取余计算局部偏移量
            */
            Path path = new Path();

            // Sample at the left edge, taken from the pixel offset. A fraction above 0.99 is
            // rounded up so that float error does not drop a sample: offset 49.998 at 0.5 px gives
            // 99.996, which becomes 100.
            int startPoint = (int) Utils.divideDouble(offset, offsetPerMs);

            if ((Utils.divideDouble(offset, offsetPerMs)) - startPoint > 0.99) {
                startPoint++;
            }
            if (useSettingBlockIndex) {
                startPoint = blockIndex;
            }

            // POINT_OFFSET_SIZE extra samples before the start, clamped at 0, are drawn left of x
            // = 0.
            int startShowPoint = Math.max(startPoint - POINT_OFFSET_SIZE, 0);

            // Loop bound: one screen width of samples plus 5, but not past the end of the block.
            int endShowPoint = Math.min(
                    (int) (Utils.divideDouble(getWidth(), offsetPerMs)) + 5,
                    mPoints[i].length - startPoint);

            float value = 0;
            //移动到画布起点
            int pos = startShowPoint + 1;
            if (isReverse) {
                value = mPoints[i][startShowPoint] * -1;
            } else {
                value = mPoints[i][startShowPoint];
            }
            // The path starts two sample widths left of the edge, at the first shown sample.
            path.moveTo(-2 * offsetPerMs, centerY + value * perGainHeight);

            // This is 0 only when the sample rate is 0, and then no trace is drawn.
            int timeWidth = mSampleRate * (mWalkSpeed > 12.5f ? 1 : 2);
            if (timeWidth == 0) {
                XJKLog.e(TAG, "非法数据产生,波形绘制异常,sampleRatio:" + Config.getSampleRatio());
                return;
            }
            // pos − j equals startPoint throughout. With startPoint 100, j = −1 reads sample 99 at
            // x = −offsetPerMs.
            for (int j = startShowPoint - startPoint + 1; j < endShowPoint; j++) {

                float readValue = 0;
                if (isReverse) {
                    readValue = mPoints[i][pos] * -1;
                } else {
                    readValue = mPoints[i][pos];
                }
                // From here on pos points at the next sample, so the colour, time mark and label
                // lookups below use the index one past the sample just read.
                pos++;

                //获取高度
                if (mMaxY == 0 || readValue * -1 > mMaxY) {
                    mMaxY = readValue * -1;
                }
                if (mMinY == 0 || readValue * -1 < mMinY) {
                    mMinY = readValue * -1;
                }

                float height = centerY + readValue * perGainHeight;
                float width = j * offsetPerMs;

                // With pvcOn, a colour change ends the current path in the old colour and starts a
                // new one at this point, so each run of same-typed samples gets its own colour.
                if (pvcOn && mPaint.getColor() != getColor(pos)) {
                    path.lineTo(width, height);
                    canvas.drawPath(path, mPaint);
                    path.reset();
                    path.moveTo(width, height);
                    setColorLine(pos);//画出不同的颜色
                } else {
                    path.lineTo(width, height);
                }
                // An out-of-range point adds a second vertex clamped to 0 or to getBottom(), which
                // is a parent-relative coordinate; the path is not split.
                if (height > getBottom() || height < 0) {
                    if (height > getBottom()) {
                        height = getBottom();
                    } else if (height < 0) {
                        height = 0;
                    }
                    path.lineTo(width, height);
                }

                //X轴每满一秒，标记时间
                if (i == 0 && ((int) mGlobleStartPointIndex + pos) % mSampleRate == 0) {
                    //x轴文字标记
                    int second = ((int) mGlobleStartPointIndex + pos) / mSampleRate;//获取秒数
                    // Marks are drawn for the first channel only, whenever the file-wide sample
                    // index is a multiple of the rate. At 256 Hz, a global index of 500 plus pos
                    // 12 gives 512, which is second 2, so mStartTime + 2000 ms is shown. The text
                    // baseline sits mTimeTextSize from the top.
                    canvas.drawText("|" + DateUtils.format_HHmmss(new Date(mStartTime + second * 1000)), width - mLineSize + 1, mTimeTextSize, paint);
                }

                // Labels skip the two lead-in samples unless the block starts at 0.
                if (startPoint == 0 || j >= POINT_OFFSET_SIZE) {
                    // pvc 打点
                    if (hasAfData(pos)) {
                        // AF labels appear only when the shared setting is 0, and 1 is passed as
                        // its default. A PVC label at the same index is put in front, as in "V/S".
                        if (SharedUtils.getInt("key_is_show_analysis_result", 1) == 0) {
                            String showType = getAfShowType(getAfType(pos));
                            String showType2 = getPvcShow(pos);
                            if (!TextUtils.isEmpty(showType2)) {
                                showType = showType2 + "/" + showType;
                            }
                            if (!TextUtils.isEmpty(showType)) {
                                //防止画文字超出边界
                                Rect bounds = new Rect();
                                paint.getTextBounds(showType, 0, showType.length(), bounds);
                                int textWidth = bounds.width();
                                // The text is moved left to stay inside the right edge. It goes 40
                                // px above the point when the point is at or above the baseline,
                                // and otherwise below it.
                                if ((width + textWidth) > getWidth()) {
                                    width = getWidth() - textWidth;
                                }

                                paint.setColor(Color.BLACK);
                                canvas.drawText(showType, width, height <= centerY ? height - 40 : height + bounds.height() + 40, paint);
                            }
                        }
                    } else {
                        String showType2 = getPvcShow(pos);
                        if (!TextUtils.isEmpty(showType2)) {
                            //防止画文字超出边界
                            Rect bounds = new Rect();
                            paint.getTextBounds(showType2, 0, showType2.length(), bounds);
                            int textWidth = bounds.width();
                            if ((width + textWidth) > getWidth()) {
                                width = getWidth() - textWidth;
                            }
                            // Drawn in the ColorMap colour of the annotation type at pos; the
                            // paint then returns to black for the time marks.
                            if (mPointsPvc != null
                                    && mPointsPvc.rType != null && mPointsPvc.rType.containsKey(pos)) {
                                int oType = getDataType(pos);
                                //正常不需要标记，异常号需要标记
                                paint.setColor((ColorMap.get(oType)));
                                canvas.drawText(showType2, width, height <= centerY ? height - 40 : height + bounds.height() + 40, paint);

                                paint.setColor(Color.BLACK);
                                XJKLog.e(TAG, "标记PVC,showType:" + showType2 + " startPoint:" + pos);
                            }
                        }
                    }
                }
            }

            // Flushes the remaining path of this channel.
            canvas.drawPath(path, mPaint);

        }


    }

    /**
     * Label for the rType code at pos, or null when pos has no rType entry. '/', 'F' and 'V' label
     * themselves, and the grouped normal codes give null. Codes 2 to 6 get a label only when the
     * preparedData type differs from the rType code and is neither 0 nor 'N'; otherwise the result
     * is an empty string, which draws nothing. Example: rType 6 with type 3 gives "SVT/VSI", and
     * rType 3 with type 3 gives "".
     */
    private String getPvcShow(int pos) {
        if (mPointsPvc != null && mPointsPvc.rType != null && mPointsPvc.rType.containsKey(pos)) {
            int oType = getDataType(pos);
            int nType = mPointsPvc.rType.get(pos);
            boolean disease = !(oType == 0 || oType == (int) 'N' || nType == oType);
            //false  nType == oType 无需标记
            //true  nType != oType 需要标记
            switch (nType) {
                case (int) '/':
                    return "/";
                case (int) 'F':
                    return "F";
                case (int) '!':
                case (int) 'R':
                case (int) 'L':
                case (int) 'N':
                case 0:
                case 1:
                case 7:
                case (int) 'Q':
                    //标记字母 正常异常
                    return null;
                case (int) 'V':
                    return "V";
                case 2:
                    return disease ? getShowDisease(oType) : "";
                case 3:
                    return disease ? getShowDisease(oType) : "";
                case 4:
                    return disease ? getShowDisease(oType) : "";
                case 5:
                    return disease ? getShowDisease(oType) : "";
                case 6:
                    return disease ? getShowDisease(oType) + "/VSI" : "";
                default:
                    return null;
            }
        }
        return null;
    }

    /**
     * Codes 2 to 6 give VT, SVT, B, T and VSI; '/', 'F' and 'V' label themselves; 33, 'L', 'N', 0,
     * 1, 7 and any other code give null.
     */
    private String getShowDisease(int oType) {
        if (oType == 33) {
            return null;
        }
        if (oType == '/') {
            return "/";
        }
        if (oType == 'F') {
            return "F";
        }
        if (oType == 'L' || oType == 'N') {
            return null;
        }
        if (oType == 'V') {
            return "V";
        }
        switch (oType) {
            case 0:
            case 1:
            case 7:
                return null;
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
                return null;
        }
    }

    /**
     * 绘制坐标网格。
     *
     * @param canvas 画布
     */
    private void drawTable(Canvas canvas) {

        // Uses the shared mPaint, so the colour and stroke width set here stay in effect until a
        // wave draw sets them again.
        Paint paint = mPaint;
        int measuredWidth = getWidth();
        int measuredHeight = getHeight();

        float perMmWidth = mUnitX;

        paint.setColor(LINE_COLOR);

        // Draws LINE_COUNT + 1 vertical lines spaced mUnitX apart from x = 0; every fifth uses the
        // thicker mLineSize.
        for (int i = 0; i <= LINE_COUNT; i++) {
            paint.setStrokeWidth(i % 5 == 0 ? mLineSize : mThinLineSize);
            canvas.drawLine(i * perMmWidth, 0, i * perMmWidth, measuredHeight, paint);
        }

        float perGainHeight = mUnitY;
        float tmpHeight = measuredHeight / 2;

        /**
         * 绘制网格
         */
        paint.setStrokeWidth(mLineSize);
        canvas.drawLine(0, tmpHeight, measuredWidth, tmpHeight, paint);
        int i = 1;
        // Horizontal lines spread outward in pairs from the middle line. After setUnit (which
        // makes mUnitY equal to mUnitX), the k-th pair lies k*mUnitX above and below it, with
        // every fifth pair thick. Drawing continues until the spacing reaches the full height, so
        // the outer pairs fall outside the view. The loop ends only for a positive mUnitX.
        for (; perGainHeight < measuredHeight; perGainHeight = i * mUnitX) {

            float yUp = tmpHeight - perGainHeight;
            float yDown = tmpHeight + perGainHeight;
            paint.setStrokeWidth(i % 5 == 0 ? mLineSize : mThinLineSize);
            canvas.drawLine(0, yUp, measuredWidth, yUp, paint);
            canvas.drawLine(0, yDown, measuredWidth, yDown, paint);
            i++;
        }

    }

    /**
     * A single pixel scale for both axes; spacing, gain height and block size all derive from it,
     * so it needs a positive value before drawing.
     */
    public ScrollableTXJ3ECGPPGBlockView setUnit(float unitX) {
        mUnitY = unitX;
        mUnitX = unitX;
        return this;
    }

    public ScrollableTXJ3ECGPPGBlockView setGain(float... gain) {
        mGain = gain;
        return this;
    }

    /**
     * Grid units per second along x; it scales the sample spacing and, through getData, how many
     * seconds one block holds.
     */
    public ScrollableTXJ3ECGPPGBlockView setWalkSpeed(float walkSpeed) {
        mWalkSpeed = walkSpeed;
        return this;
    }

    /**
     * Epoch milliseconds of sample 0 for the time labels; setFile overwrites it with the head's
     * start time.
     */
    public ScrollableTXJ3ECGPPGBlockView setStartTime(long startTime) {
        mStartTime = startTime;
        return this;
    }

    /**
     * Pixel scroll that drawWaveEcg and drawWavePpg use to pick their first sample; touch
     * scrolling changes mGlobleStartPointIndex instead.
     */
    public ScrollableTXJ3ECGPPGBlockView setOffset(float offset) {
        this.offset = offset;
        return this;
    }

    private boolean noTouch;

    public ScrollableTXJ3ECGPPGBlockView setNoTouch(boolean noTouch) {
        this.noTouch = noTouch;
        return this;
    }


    public ScrollableTXJ3ECGPPGBlockView setPvcOn(boolean pmOn) {
        this.pvcOn = pmOn;
        return this;
    }

    public ScrollableTXJ3ECGPPGBlockView setUseSettingBlockIndex(boolean use) {
        this.useSettingBlockIndex = use;
        return this;
    }

    public ScrollableTXJ3ECGPPGBlockView setBlockIndex(int blockIndex) {
        this.blockIndex = blockIndex;
        return this;
    }

    public ScrollableTXJ3ECGPPGBlockView setData(float[][] points) {
        return setData(points, false);
    }

    /**
     * Resets the tracked extremes and schedules a redraw; drawWaveEcg replaces these points with
     * getData's block when it runs.
     */
    public ScrollableTXJ3ECGPPGBlockView setData(float[][] points, boolean reverse) {
        mPoints = points;
        isReverse = reverse;
        mMaxY = 0;
        mMinY = 0;
        invalidate();
        return this;
    }

    /**
     * Does not invalidate; new annotations appear at the next redraw.
     */
    public ScrollableTXJ3ECGPPGBlockView setPvcData(ECGView.AIDataInfo pvcData) {
        this.mPointsPvc = pvcData;
        return this;
    }

    public ScrollableTXJ3ECGPPGBlockView setWaveColor(int... colors) {
        waveColor = colors;
        invalidate();
        return this;
    }

    /**
     * Merges into the existing results: earlier keys not in afResults stay, and equal keys take
     * the new type. Values 0 and 1 are shown as S and E.
     */
    public void setAfResults(Map<Integer, Integer> afResults) {
        for (Integer key : afResults.keySet()) {
            Integer type = afResults.get(key);
            mAfResults.put(key, type);
        }
    }

    /**
     * At index 0 or at the block length, any AF key past the block end counts as a hit, so such a
     * result is still marked at the edge; other indices need an exact key. In drawWaveEcg pos is
     * at least 2 here, so only the end case applies.
     */
    private boolean hasAfData(int j) {
        int pointLength = mPoints[0].length;
        if (j == 0 || j == pointLength) {//第一个和最后一个点如果在范围内也要标记
            for (Map.Entry<Integer, Integer> entry : mAfResults.entrySet()) {
                if (entry.getKey() > pointLength) {
                    return true;
                }
            }
        }
        return mAfResults.containsKey(j);
    }

    /**
     * Uses the same edge rule as hasAfData and returns the first key past the end in HashMap
     * iteration order. Otherwise it unboxes the stored value, so drawWaveEcg calls it only after
     * hasAfData has found the key.
     */
    private int getAfType(int j) {
        int pointLength = mPoints[0].length;
        if (j == 0 || j == pointLength) {//第一个和最后一个点如果在范围内也要标记
            for (Map.Entry<Integer, Integer> entry : mAfResults.entrySet()) {
                if (entry.getKey() > pointLength) {
                    return entry.getValue();
                }
            }
        }
        return mAfResults.get(j);
    }

    /**
     * Writes S for type 0 or E for type 1, 30 px above startY; other types draw nothing.
     */
    private void markAtrialFibrillation(Canvas canvas, Paint paint, int type, float startX, float startY) {
        String text;
        switch (type) {
            case 0:
                text = "S";
                break;
            case 1:
                text = "E";
                break;
            default:
                text = null;
        }

        if (text != null) {
            canvas.drawText(text, startX, startY - 30, paint);
        }
    }

    public boolean isReverse() {
        return isReverse;
    }

    public void setReverse(boolean reverse) {
        isReverse = reverse;
    }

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
     * Raw PPG range that drawWavePpg maps onto 20 mUnitY of height; max and min must differ.
     */
    int mPpgMax;
    int mPpgMin;

    public ScrollableTXJ3ECGPPGBlockView setPpgRange(int max, int min) {
        mPpgMax = max;
        mPpgMin = min;
        return this;
    }

    /**
     * Draws the PPG samples as one red path around height/2 + mPpgEcgInterval. The start sample
     * and a sub-sample x shift come from offset, and DRAW_PPG mode adds whole-second time labels.
     */
    private void drawWavePpg(Canvas canvas) {
        if (getWidth() == 0) {
            return;
        }
        if (mPpgPoints == null || mPpgPoints.length <= 1) {
            return;
        }

        int maxY = mPpgMax;
        int minY = mPpgMin;
        // Reversed drawing negates the samples, so the range is negated and swapped to keep max
        // above min: 4000/1000 becomes −1000/−4000.
        if (isPpgReverse) {
            maxY = mPpgMin * -1;
            minY = mPpgMax * -1;
        }

        float offsetPerMs = (mUnitX * mPpgWalkSpeed) / mPpgSampleRate;
        // The min..max range spans 20 mUnitY: with mUnitY 10, max 4000 and min 1000, each unit is
        // 200/3000 ≈ 0.067 px. min lies on centerY and higher values rise above it.
        float perGainHeight = mUnitY * 20 / (maxY - minY);

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(mTimeTextSize);
        paint.setStyle(Paint.Style.FILL);

        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mWaveSize);

        mPaint.setColor(Color.RED);

        Path path = new Path();
        int centerY = (int) ((getHeight() / 2) + mPpgEcgInterval);

        // Samples per screen width. offset/width times this is about offset/offsetPerMs, split
        // below into a whole start sample and a pixel remainder: offsetPerMs 2 and offset 101 give
        // sample 50 and xOffset 1 px.
        int maxPointNum = (int) Utils.divideDouble(getWidth(), offsetPerMs);

        //x轴偏移量
        float xOffset = 0;

        //根据offset获取开始点角标
        float startPosition = (float) (Utils.divideDouble(offset, getWidth()) * maxPointNum);
        int startPoint = (int) startPosition;
        xOffset = (startPosition - startPoint) * offsetPerMs;
        float xOffsetMs = xOffset;
        int startShowPoint = Math.max(startPoint - POINT_OFFSET_SIZE, 0);

        int endShowPoint = Math.min(
                (int) (Utils.divideDouble(getWidth(), offsetPerMs) + 3.0),
                mPpgPoints.length - startPoint);

        float value = 0;


        // A start beyond the data leaves nothing to draw.
        if (startShowPoint >= mPpgPoints.length) {
            return;
        }

        // Labels each whole second from the start sample's second to the end of the shown range,
        // skipping second 0. With rate 25, startPoint 60 and offsetPerMs 2, second 3 sits at (75 −
        // 60)*2 − mLineSize = 30 − mLineSize px.
        if (mDrawMode == DRAW_PPG) {
            int showTimeStart = (int) (startPoint / mPpgSampleRate);//获取秒数
            int showTimeEnd = (int) ((startPoint + endShowPoint) / mPpgSampleRate);//获取秒数
            for (int j = showTimeStart; j <= showTimeEnd; j++) {
                //秒显示角标， 如：00:00:05
                if (j != 0) {
                    canvas.drawText("|" + DateUtils.format_HHmmss(new Date(mStartTime + j * 1000)),
                            (j * mPpgSampleRate - startPoint) * offsetPerMs - mLineSize,
                            mTimeTextSize, paint);
                }
            }
        }

        //移动到画布起点
        int pos = startShowPoint + 1;
        if (isPpgReverse) {
            value = mPpgPoints[startShowPoint] * -1;
        } else {
            value = mPpgPoints[startShowPoint];
        }
        int posOffset = 0;
        // posOffset is startPoint's second, rounded up unless startPoint is a multiple of the
        // rate. posOffsetX is the tenths digit of posOffset*rate taken as a fraction of a sample
        // width, so it is non-zero only for rates with tenths: rate 25.5 and posOffset 1 give 255
        // % 10 = 5, so 0.5*offsetPerMs.
        posOffset = (startPoint * 10 % (mPpgSampleRate * 10)) != 0 ? (int) (startPoint / mPpgSampleRate) + 1 : (int) (startPoint / mPpgSampleRate);
        float posOffsetX = ((posOffset * mPpgSampleRate * 10) % 10) / 10 * offsetPerMs;

        // Starts at x = 0 when drawing from sample 0, and otherwise two sample widths left of the
        // edge for the lead-in samples.
        float adjustOffset = pos == 1 ? 0 : -POINT_OFFSET_SIZE * offsetPerMs;//前面补两个点
        path.moveTo(adjustOffset - posOffsetX - xOffsetMs, (value - minY) * -1 * perGainHeight + centerY);
        // pos − j stays equal to startPoint, so j = −1 reads the sample just before startPoint.
        for (int j = pos - startPoint; j < endShowPoint; j++, pos++) {
            if (isPpgReverse) {
                value = mPpgPoints[pos] * -1;
            } else {
                value = mPpgPoints[pos];
            }
            //获取高度
            float height = (value - minY) * -1 * perGainHeight + centerY;
            float width = j * offsetPerMs - posOffsetX - xOffsetMs;
            path.lineTo(width, height);
            // An out-of-range point adds a clamped vertex; the path is then flushed and restarted
            // there, so the next segment starts from the edge.
            if (height > getBottom() || height < 0) {
                if (height > getBottom()) {
                    height = getBottom();
                } else if (height < 0) {
                    height = 0;
                }
                path.lineTo(width, height);
                canvas.drawPath(path, mPaint);
                path.reset();
                path.moveTo(width, height);
            }
        }
        canvas.drawPath(path, mPaint);
    }

    /**
     * Applies a pixel distance to offset for inertial scrolling. A negative distance grows offset,
     * capped at totalWidth − width + one second of pixels: with totalWidth 10000, width 1080 and
     * 256 samples at 1 px, the cap is 9176. A positive distance shrinks offset down to 0.
     */
    private void move(float dis) {

        if (mPoints == null || mPoints.length <= 0) {
            return;
        }

        float offsetPerMs = (mUnitX * mWalkSpeed) / mSampleRate;

        //偏移点数量
        double offsetNum = Utils.divideDouble(dis, offsetPerMs);

        if (offsetNum < 0) {

            offset -= dis;

            int totalWidth = getTotalWidth();
            if ((totalWidth - offset) < (getWidth() - mSampleRate * offsetPerMs)) {
                offset = totalWidth - getWidth() + offsetPerMs * mSampleRate;
            }

        } else if (offsetNum > 0) {
            if (offset <= 0) {
                offset = 0;
            } else {
                if (offset - dis < 0) {
                    offset = 0;
                } else {
                    offset -= dis;
                }
            }
        }
    }


    private float finalMovePot;
    private float pointDistance;

    private float getPointDistance(float aX, float aY, float bX, float bY) {
        return (float) Math.sqrt(Math.pow(bX - aX, 2) + Math.pow(bY - aY, 2));
    }

    /**
     * Lead-in samples drawn left of the view edge so that traces enter unbroken.
     */
    public static final int POINT_OFFSET_SIZE = 2;
    public static final int LINE_COUNT = 50;
    private static final int LINE_COLOR = 0xFFFF9700;

    /**
     * 滚动距离，单位：像素。
     */
    private float offset;

    /**
     * 触摸点
     */
    private float moveX;

    private float movePot;

    private long moveTime;

    /**
     * 波形偏移量
     */

    public float getOffset() {
        return offset;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // mPpgEcgInterval is set per mode before drawing: 0 for ECG and combined modes, and 10
        // mUnitY for PPG alone, which moves the PPG baseline below the middle. In combined mode
        // PPG is drawn first, so the ECG traces lie on top.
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
                mPpgEcgInterval = 0;
                drawWavePpg(canvas);
                drawWaveEcg(canvas);
                break;
        }

        //惯性运动
        if (finalMovePot != 0) {

            // Each inertia frame moves by floor(sqrt(|remaining|)) px and subtracts that from the
            // remainder. Starting from 100 the steps are 10, 9, 9, 8, 8, and so on, stopping once
            // at most 1 px remains; invalidate schedules the next frame.
            int unitSpeed = (int) Math.sqrt(Math.abs(finalMovePot));

            //向右滑动
            if (finalMovePot < 0) {
                // For a negative remainder the step moves it toward 0 and is passed to move as a
                // negative distance.
                finalMovePot -= unitSpeed * -1;
                unitSpeed = unitSpeed * -1;
                if (finalMovePot >= -1) {
                    finalMovePot = 0;
                    return;
                }
            } else {
                finalMovePot -= unitSpeed;
                if (finalMovePot <= 1) {
                    finalMovePot = 0;
                    return;
                }
            }
            move(unitSpeed);
            invalidate();
        }
        super.onDraw(canvas);
    }

    /**
     * Takes DRAW_ECG, DRAW_PPG or DRAW_ECG_PPG; onDraw draws nothing for other values and sets
     * mPpgEcgInterval again before each draw.
     */
    public ScrollableTXJ3ECGPPGBlockView setDrawMode(int drawMode) {
        mDrawMode = drawMode;
        if (mDrawMode == DRAW_ECG_PPG) {
            mPpgEcgInterval = Utils.dip2px(getContext(), mPpgEcgInterval);
        } else {
            mPpgEcgInterval = 0;
        }
        return this;
    }

    /**
     * Bit flags with DRAW_ECG_PPG as their union, though onDraw compares whole values instead of
     * testing bits.
     */
    public static final int DRAW_ECG = 1;
    public static final int DRAW_PPG = 1 << 1;
    public static final int DRAW_ECG_PPG = DRAW_ECG | DRAW_PPG;

    int mDrawMode = DRAW_ECG_PPG;
    float mPpgEcgInterval = 100;

    /**
     * 波形数据的总宽度
     *
     * @return 总宽度
     */
    public int getTotalWidth() {

        // Pixel width of the loaded block, not the whole file: channel 0's sample count times the
        // spacing, for example 1105 samples at 0.977 px ≈ 1079 px.
        float offsetPerMs = (mUnitX * mWalkSpeed) / mSampleRate;

        if (mPoints == null || mPoints.length == 0) {
            return 0;
        }

        return (int) (offsetPerMs * mPoints[0].length);
    }

    float mDownX;
    float mDownY;
    private float mTouchPositionX;
    float mTouchPosition;
    private boolean scaleMode;

    /**
     * File-wide index of the first sample getData reads. It is fractional so that small drags add
     * up, and touch, seek and getData's end clamp all move it.
     */
    private float mGlobleStartPointIndex = 0;
    private float mGlobleStartPointIndexPpg;

    public static final int SEEK_TYPE_LEFT = 1;
    public static final int SEEK_TYPE_RIGHT = 2;

    long lastTimestamp = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        XJKLog.i(TAG, "event:" + event.getAction() + " (" + event.getX() + "," + event.getY() + ") " +
                "left:" + getLeft() + " right:" + getRight() + " getX:" + getX() + " width:" + getWidth());

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps the parent from taking the gesture until the gesture turns out to be
                // vertical.
                getParent().requestDisallowInterceptTouchEvent(true);
                mDownX = event.getX();
                mDownY = event.getY();
                mTouchPosition = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                //根据X,Y方向的滑动比例，竖直滑动时交给父控件处理
                float xRangle = event.getX();
                float yAngle = event.getY();
                float firstXAxis = Math.abs(xRangle - mDownX);
                float firstYAxis = Math.abs(yAngle - mDownY);
                // 竖直
                double tan = Math.atan(firstYAxis / firstXAxis);
                // Hands the gesture back to the parent after more than 100 px of vertical travel
                // at over 60° from horizontal. With no horizontal travel the ratio is infinite and
                // atan gives 90°.
                if (firstYAxis > 100 && tan > mRadians60) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                }
                // Distance since the previous move event, so each event scrolls by its own step.
                float distance = event.getX() - mTouchPosition;
                mTouchPosition = event.getX();
                // Only DRAW_ECG mode scrolls; when updateEcgPos clamps at the end, the event
                // returns false without a redraw.
                if (mDrawMode == DRAW_ECG) {
                    if (updateEcgPos(distance)) return false;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }

        return true;
    }

    /**
     * Converts a pixel drag to samples and moves mGlobleStartPointIndex the opposite way: −50 px
     * at 0.977 px per sample is about −51.2, which advances the index by 51.2. Returns true only
     * when clamped one second of samples before the data end, and in that case the listener is not
     * called.
     */
    private boolean updateEcgPos(float distance) {
        float offsetPerMs = (mUnitX * mWalkSpeed) / mSampleRate;
        //偏移点数量
        double offsetNum = com.garvefen.hp.utils.Utils.divideDouble(distance, offsetPerMs);

        //向左滑动
        if (offsetNum < 0) {
            XJKLog.e(TAG, "《=========ECG 向左滑动波形：pointNum:" + offsetNum + " mOffsetX:" + offsetPerMs + " distance:" + distance);
            // The data's byte count over the bytes of one frame of all channels is its end in
            // samples, the unit of mGlobleStartPointIndex.
            float ecgMaxIndex = (float) getEcgMaxIndex() / (channels * channelBits);
            //限制向左滑动的最大位置
            if (mGlobleStartPointIndex - offsetNum >= ecgMaxIndex - getRightMarginEcgPoint()) {
                mGlobleStartPointIndex = ecgMaxIndex - getRightMarginEcgPoint();
                XJKLog.e(TAG, "《=========ECG 向左滑动波形 11：mGlobleStartPointIndex:" + mGlobleStartPointIndex + " pointNum:" + offsetNum);
                return true;
            }

            mGlobleStartPointIndex -= offsetNum;//会存在一点偏移量
            XJKLog.e(TAG, "《=========ECG 向左滑动波形 22：mGlobleStartPointIndex:" + mGlobleStartPointIndex + " pointNum:" + offsetNum);

            if (onScrollListener != null) {
                onScrollListener.onScrollPoint(offsetNum);
            }

        } else if (offsetNum > 0) {// 向右滑动
            XJKLog.i(TAG, "ECG 向右滑动波形 11 ======》：mGlobleStartPointIndex:" + mGlobleStartPointIndex + " pointNum:" + offsetNum);
            //边界处理，向右滑动到开始点
            if (mGlobleStartPointIndex <= 0) {
                mGlobleStartPointIndex = 0;
                offsetNum = 0;
                XJKLog.i(TAG, "ECG 向右滑动波形 22 ======》：mGlobleStartPointIndex:" + mGlobleStartPointIndex + " pointNum:" + offsetNum);
            } else {
                //向右滑动
                if (mGlobleStartPointIndex - offsetNum < 0) {
                    //时间不够
                    mGlobleStartPointIndex = 0;
                    offsetNum = mGlobleStartPointIndex;
                    XJKLog.i(TAG, "ECG 向右滑动波形 33 ======》：mGlobleStartPointIndex:" + mGlobleStartPointIndex + " pointNum:" + offsetNum);
                } else {
                    //将要向右滑动的时间
                    mGlobleStartPointIndex -= offsetNum;
                    XJKLog.i(TAG, "ECG 向右滑动波形 44 ======》：mGlobleStartPointIndex:" + mGlobleStartPointIndex + " pointNum:" + offsetNum);
                }
            }

            // The listener receives the drag in samples with its sign: negative for leftward
            // drags, positive for rightward ones, and 0 when the index is clamped to 0.
            if (onScrollListener != null) {
                onScrollListener.onScrollPoint(offsetNum);
            }

        }
        XJKLog.i(TAG, "distance:" + distance + " pointNum:" + offsetNum + " mGlobleStartPointIndex:" + mGlobleStartPointIndex + " mOffsetX:" + offsetPerMs + " pointLen:" + (mPoints == null ? 0 : mPoints.length));

        return false;
    }

    /**
     * A byte count, not a sample count; updateEcgPos divides it by the frame size.
     */
    public long getEcgMaxIndex() {
        return totalLength;
    }

    /**
     * One second of samples kept as a margin before the data end when dragging left.
     */
    private int getRightMarginEcgPoint() {
        return mSampleRate;
    }

    public int getPpgMaxIndex() {
        return mPointsLoaderPpg.getDataEnd();
    }

    public int getRightMarginPpgPoint() {
        return (int) mPpgSampleRate;
    }

    private ECGFileHeadV3 ecgFileHeadV3 = null;

    private File mDataFile = null;
    /**
     * Byte offset of the first sample: the file head plus one packet head; getData seeks relative
     * to it.
     */
    private int mStartIndex = ECGFileHeadV3.V3_FILE_HEAD_LEN + ECGFileHeadV3.V3_FILE_PACKET_HEAD_LEN;

    /*
     * 设置数据文件并读取文件头
     */
    public ScrollableTXJ3ECGPPGBlockView setFile(File file, long startTime, long endTime) {
        // Does nothing for a missing file. The file is read at the next draw, and only then are
        // totalLength and totalPointLength updated.
        if (file.exists()) {
            mDataFile = file;
            try {
                ecgFileHeadV3 = ECGFileHeadV3.fromFile(file.getPath());
                // A positive startTime replaces the head's start and end times, which feed both
                // the time labels and the length sums in getData.
                if (startTime > 0) {
                    ecgFileHeadV3.setStartTime(startTime);
                    ecgFileHeadV3.setEndTime(endTime);
                }
                // Bits become bytes, so channels times this value is the frame size in bytes.
                channelBits = (ecgFileHeadV3.byChannelBits / 8);
                channels = ecgFileHeadV3.byChannels;
                mStartTime = ecgFileHeadV3.startTime;
                // The head's ECG rate replaces any rate set earlier.
                mSampleRate = (int) ecgFileHeadV3.fEcgSample;
                // Left open; getData seeks in it and reads from it on each ECG draw.
                inputStream = new RandomAccessFile(file, "rw");

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            invalidate();
        }
        return this;
    }

    /**
     * Seconds of signal per screen (width / mUnitX / mWalkSpeed); the value computed here before
     * layout is replaced on every getData call.
     */
    private float oneBlockSize = getWidth() / mUnitX / mWalkSpeed;

    /*
     * getData()
     * 刷新数据
     */
    private float[][] getData() {
        // Returns the per-channel voltages of one screen of frames starting at
        // mGlobleStartPointIndex, or null without an open file or after an IOException.
        if (inputStream != null) {
            try {
                oneBlockSize = getWidth() / mUnitX / mWalkSpeed;
                // Sample bytes: the file length minus 4, minus the head bytes, minus 2 bytes per
                // second between the head's start and end times. A 60 s file of 1,000,000 bytes
                // with head length H gives 1,000,000 − 4 − H − 120.
                totalLength = inputStream.length() - 4L - mStartIndex - (ecgFileHeadV3.endTime - ecgFileHeadV3.startTime) / 1000L * 2L;
                // Expected sample count (whole seconds times the ECG rate), which seek uses as its
                // forward limit.
                totalPointLength = (int) (((ecgFileHeadV3.endTime - ecgFileHeadV3.startTime) / 1000) * ecgFileHeadV3.fEcgSample);

                // Bytes per screen: seconds times frame size times rate. With 1080 px, mUnitX 10,
                // speed 25 and 8 two-byte channels at 256 Hz this is 4.32*16*256 ≈ 17694.7,
                // truncated to 17694 for the buffer.
                float oneBlockLen = oneBlockSize * channels * channelBits * mSampleRate;

                //判断是否到达结尾
                float newTotalLen = totalLength - oneBlockLen;
                // Near the end the start is pulled back so a full screen still fits: with
                // totalLength 100000 and that 17694.7-byte block, any start above (100000 −
                // 17694.7)/16 ≈ 5144.1 samples becomes 5144.1.
                if (mGlobleStartPointIndex * channels * channelBits + oneBlockLen > totalLength) {
                    mGlobleStartPointIndex = newTotalLen / channels / channelBits;
                }

                byte[] buffer = new byte[(int) oneBlockLen];
                // Byte offset of the start, clamped to 0 and to the last full block, then shifted
                // past the header; any bytes read() leaves unfilled stay 0.
                long move = (long) mGlobleStartPointIndex * channels * channelBits;
                if (move < 0) {
                    move = 0;
                } else if (move + oneBlockLen > totalLength) {
                    move = (long) (totalLength - oneBlockLen);
                }

                inputStream.seek(move + mStartIndex);

                inputStream.read(buffer);

                // At most 15 recorded channels are decoded.
                return convertToMultiVoltage(convertMulti(buffer, ecgFileHeadV3, 15));

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Electrode code per recorded channel. convertMulti searches it for its source codes and
     * writes the codes of the three leads it derives into the slots after the recorded channels.
     */
    protected byte[] leedsPoles;

    /**
     * Returns the internal array, including any slots convertMulti appended.
     */
    public byte[] getLeedsPoles() {
        return leedsPoles;
    }


    /**
     * Copies the array, so the writes convertMulti makes never reach the caller's array; null
     * keeps the previous value.
     */
    public ScrollableTXJ3ECGPPGBlockView setLeedsPoles(byte[] leedsPoles) {
        if (leedsPoles != null) {
            this.leedsPoles = Arrays.copyOf(leedsPoles, leedsPoles.length);
        }
        return this;
    }

    /**
     * Splits interleaved big-endian frames into one int array per channel and removes each sample
     * width's offset: 2 bytes subtract 32768, 3 bytes subtract 8388607, 1 byte subtracts 127, and
     * 4 bytes are read as a signed int. Only the first len channels are kept, and trailing bytes
     * that do not fill a whole frame are dropped.
     */
    public int[][] convertMulti(byte[] data, ECGFileHeadV3 head, int len) {

        float fSampleRate = head.fEcgSample;
        int channelVolume = head.byChannels;
        int channelVolumeBytes = head.byChannelBits / 8;

        int every = data.length / (int) (channelVolumeBytes * fSampleRate * channelVolume);
        Log.e("ECG", "信息：" + channelVolume + "," + fSampleRate + "," + channelVolumeBytes + "," + data.length);
        int length = channelVolume > len ? len : channelVolume;
        int allLength = (data.length / channelVolumeBytes) / channelVolume;

        int[][] signals = new int[length][allLength];

        for (int i = 0; i < signals.length; i++) {

            int error = i * channelVolumeBytes;

            for (int j = 0; j < signals[i].length; j++) {

                int temp = 0;
                // With 8 two-byte channels, channel 3 of frame 10 starts at byte 10*16 + 6 = 166;
                // the bytes 0x80 0x05 decode to 32773 − 32768 = 5.
                int pos = j * channelVolume * channelVolumeBytes + error;
                if (channelVolumeBytes == 2) {
                    temp |= ((data[pos] & 0xFF) << 8);
                    temp |= (data[pos + 1] & 0xFF);
                    signals[i][j] = temp - 32768;
                } else if (channelVolumeBytes == 3) {
                    temp |= ((data[pos] & 0xFF) << 16);
                    temp |= ((data[pos + 1] & 0xFF) << 8);
                    temp |= ((data[pos + 2] & 0xFF));
                    signals[i][j] = temp - 8388607;
                } else if (channelVolumeBytes == 1) {
                    temp |= (data[pos] & 0xFF);
                    signals[i][j] = temp - 127;
                } else {
                    temp |= ((data[pos] & 0xFF) << 24);
                    temp |= ((data[pos + 1] & 0xFF) << 16);
                    temp |= ((data[pos + 2] & 0xFF) << 8);
                    temp |= (data[pos + 3] & 0xFF);
                    signals[i][j] = temp;
                }
            }
        }
        // When there is a pole code for every recorded channel, three leads are derived if codes
        // 18 and '2' are both found. The third source is the '1' channel, or '2' minus 18 per
        // sample when that channel is absent. A source index above len returns the signals
        // unchanged for 18 or '2', and drops the '1' channel.
        if (leedsPoles != null && channelVolume <= leedsPoles.length) {
            int laIndex = ArrayUtils.search(leedsPoles, (byte) 18);
            int raIndex = ArrayUtils.search(leedsPoles, (byte) '2');
            int ra2Index = ArrayUtils.search(leedsPoles, (byte) '1');
            if (len < laIndex || len < raIndex) {
                return signals;
            }
            if (ra2Index != -1 && len < ra2Index) {
                ra2Index = -1;
            }
            // The pole array grows by three slots on the first call; later calls find it already
            // longer and rewrite the same slots.
            if (leedsPoles.length == channelVolume) {
                leedsPoles = ArrayUtils.append(leedsPoles, new byte[]{-86, -85, -84});
            }
            if (laIndex != -1 && raIndex != -1) {
                int[] laData = signals[laIndex];
                int[] raData = signals[raIndex];
                int[] ra2Data = ra2Index != -1 ? signals[ra2Index] : null;
                if (ra2Data == null) {
                    ra2Data = new int[laData.length];
                    for (int i = 0; i < ra2Data.length; i++) {
                        ra2Data[i] = raData[i] - laData[i];
                    }
                }
                leedsPoles[channelVolume] = -86;
                // Each derived lead is computed per sample with integer division: −(la + ra)/2,
                // (la − ra2)/2 and (ra + ra2)/2. For la 100, ra 40 and ra2 −60 these give −70, 80
                // and −10.
                int[] viData = new int[laData.length];
                for (int i = 0; i < viData.length; i++) {
                    viData[i] = -(laData[i] + raData[i]) / 2;
                }
                signals = ArrayUtils.append(signals, viData);
                leedsPoles[channelVolume + 1] = -85;
                int[] sIData = new int[laData.length];
                for (int i = 0; i < sIData.length; i++) {
                    sIData[i] = (laData[i] - ra2Data[i]) / 2;
                }
                signals = ArrayUtils.append(signals, sIData);
                leedsPoles[channelVolume + 2] = -84;
                int[] dIData = new int[raData.length];
                for (int i = 0; i < dIData.length; i++) {
                    dIData[i] = (raData[i] + ra2Data[i]) / 2;
                }
                signals = ArrayUtils.append(signals, dIData);
                channelVolume = channelVolume + 3;
            }
            // Channel count after any derived leads, for example 11 for 8 recorded channels.
            appendChannel = (byte) channelVolume;
        }
        return signals;

    }

    protected byte appendChannel;
    /**
     * Passed to the voltage conversion as gain / 1000, that is 0.3.
     */
    protected int gain = 300;

    /**
     * Runs each raw sample through the sensor Utils helpers with factor gain / 1000, keeping the
     * channel and sample layout.
     */
    public float[][] convertToMultiVoltage(int[][] signals) {
        float[][] voltage = new float[signals.length][];
        float f = (float) gain / 1000;
        for (int i = 0; i < signals.length; i++) {
            int[] shows = signals[i];
            float[] heartRateVoltage = new float[shows.length];
            for (int j = 0; j < signals[i].length; j++) {
                heartRateVoltage[j] = com.garvefen.hp.sensor.Utils.toEcgVoltageWithFileTypeExJka(
                        com.garvefen.hp.sensor.Utils.getShowEcg(shows[j]), f);
            }
            voltage[i] = heartRateVoltage;
        }
        return voltage;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Takes the size the parent sets or allows; 100 × 100 px is only the size it asks for.
        setMeasuredDimension(resolveSize(100, widthMeasureSpec), resolveSize(100, heightMeasureSpec));
    }

    private boolean isFilter = false;
    private RandomAccessFile inputStream = null;

    private PPGPointsLoader mPointsLoaderPpg;
    private PointsLoader mPointsLoader;
    /**
     * PPG rate and walk speed, set apart from the ECG ones; drawWavePpg divides by the rate, so it
     * must be non-zero.
     */
    float mPpgSampleRate;
    private int mSampleRate;
    float mPpgWalkSpeed;

    /**
     * Stores the PPG samples without scheduling a redraw.
     */
    public ScrollableTXJ3ECGPPGBlockView setPpgData(float[] points, boolean isReverse) {
        mPpgPoints = points;
        isPpgReverse = isReverse;
        return this;
    }

    public ScrollableTXJ3ECGPPGBlockView setPpgSampleRate(float sampleRate) {
        mPpgSampleRate = sampleRate;
        return this;
    }

    public ScrollableTXJ3ECGPPGBlockView setPpgWalkSpeed(float speed) {
        mPpgWalkSpeed = speed;
        return this;
    }

    public interface OnScaleListener {
        void onScale(float scale);
    }

    /**
     * 重置偏移量。
     */
    public ScrollableTXJ3ECGPPGBlockView reSetOffset() {
        offset = 0;
        return this;
    }

    /**
     * Angle above which a drag counts as vertical in onTouchEvent.
     */
    Double mRadians60 = Math.toRadians(60);

    /**
     * Moves the start by whole seconds: 5 s at 256 Hz is 1280 samples. SEEK_TYPE_LEFT goes back
     * and stops at 0, and any other type goes forward. A forward jump past totalPointLength sets
     * the start to totalPointLength − oneBlockSize, and on the redraw getData clamps it to the
     * last full block.
     */
    public void seek(int seconds, int type) {
        int movePoint = seconds * mSampleRate;
        if (type == SEEK_TYPE_LEFT) {
            if (mGlobleStartPointIndex - movePoint < 0) {
                mGlobleStartPointIndex = 0;
            } else {
                mGlobleStartPointIndex = mGlobleStartPointIndex - movePoint;
            }
        } else {
            if (mGlobleStartPointIndex + movePoint > totalPointLength) {
                mGlobleStartPointIndex = totalPointLength - oneBlockSize;
            } else {
                mGlobleStartPointIndex += movePoint;
            }
        }
        invalidate();
    }

    private int totalPointLength;

    /**
     * Truncates the fractional start to a whole sample.
     */
    public int getGlobleStartPointIndex() {
        return (int) mGlobleStartPointIndex;
    }

    /**
     * S for type 0, E for type 1, and null otherwise, which drawWaveEcg treats as empty.
     */
    private String getAfShowType(int type) {
        String text;
        switch (type) {
            case 0:
                text = "S";
                break;
            case 1:
                text = "E";
                break;
            default:
                text = null;
        }
        return text;
    }
}
