/*
 * Draws the static grid behind an ECG trace, plus one calibration pulse, an optional lead label
 * and optional gain text for each channel. onDraw paints the grid first, then the pulses, then the
 * gain text, so later layers sit on top. All three share one Paint whose style is switched to FILL
 * for text and put back to STROKE afterwards. Channel i has its baseline at
 * height*(i+1)/(count+1), so channels are spaced evenly down the view. The builder-style setters
 * only store values, and only setChanelCount calls invalidate, so the other settings show on the
 * next redraw.
 */
package com.garvefen.hp.app.ecg.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.garvefen.hp.Config;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.utils.DensityUtils;

public class ECGTableView extends View {
    private static final int LINE_COLOR = -1710619;
    private static final int THIN_LINE_COLOR = -986896;
    private static final int TEXT_COLOR = -16777216;

    private Paint mPaint;
    private float mTextSize = 10;
    /**
     * Stroke width for grid lines, used in raw pixels, unlike the text size, calibration stroke
     * and offset that init converts from dp or sp.
     */
    private float mLineSize = 2;
    private float mScaleSize = 1;
    private float mScaleOffsetX = 30;//标定长度

    /**
     * Gain per channel. Channel i reads index min(i, length-1), so a shorter array repeats its
     * last value, and a null or empty array falls back to 10. For example, {10, 5} with three
     * channels gives 10, 5 and 5.
     */
    private float[] mGain;
    private int mChanelCount = 1;
    private boolean mIsDrawGainText;

    /**
     * Grid cell size in pixels; setUnit always sets both to the same value.
     */
    private float mUnitX = 5;
    private float mUnitY = 5;
    private String[] leedsNames;
    /**
     * These are static, so the override in init changes the colors for every instance drawn
     * afterwards. The first color is used for the center line and every fifth grid line, the
     * second for the rest.
     */
    private static int mlineColor = LINE_COLOR;
    private static int mThinLineColor = THIN_LINE_COLOR;

    private boolean isDrawCalibration = true;

    public void setDrawCalibration(boolean drawCalibration) {
        isDrawCalibration = drawCalibration;
    }

    public ECGTableView(Context context) {
        this(context, null);
    }

    public ECGTableView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ECGTableView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (Config.isManufacturer() || DebugController.beProducMode) {
            mlineColor = 0xAFFF0000;
            mThinLineColor = 0x77666666;
        }
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mScaleSize = DensityUtils.dp2px(getContext(), mScaleSize);
        mTextSize = DensityUtils.sp2px(getContext(), mTextSize);
        mScaleOffsetX = DensityUtils.dp2px(getContext(), mScaleOffsetX);
        setBackgroundColor(Color.WHITE);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawTable(canvas);
        drawScale(canvas);
        drawScaleText(canvas);
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void drawScaleText(Canvas canvas) {
        if (!mIsDrawGainText) {
            return;
        }
        Paint paint = mPaint;
        paint.setColor(TEXT_COLOR);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(mTextSize);
        paint.setAntiAlias(true);

        float gain;
        for (int i = 0; i < mChanelCount; i++) {

            // Example: a height of 400 with three channels gives baselines at 100, 200 and 300.
            int dy = (this.getHeight() * (i + 1)) / (mChanelCount + 1);

            if (mGain != null && mGain.length != 0) {
                gain = mGain[Math.min(i, mGain.length - 1)];
            } else {
                gain = 10;
            }

            float offY = mUnitY * 5;

            // Concatenating a float gives text like "10.0mv". The x position backs off one text
            // size per character but one, so six characters start five text sizes left of the
            // right edge, five grid units above the baseline.
            String gainText = gain + "mv";
            canvas.drawText(gainText, this.getWidth() - mTextSize * (gainText.length() - 1), dy - offY, paint);

        }
        // Restore STROKE because the grid and pulse drawing that reuse this Paint expect outlines.
        paint.setStyle(Paint.Style.STROKE);
    }


    private void drawTable(Canvas canvas) {
        Paint paint = mPaint;
        int width = this.getWidth();
        int height = this.getHeight();

        paint.setStrokeWidth(mLineSize);
        float startX = 0.0f;

        int lineIndex = 0;
        // Vertical lines start at x=0. Indexes 0, 5, 10 and so on use the heavy color, so heavy
        // lines fall every five units from the left edge.
        while (startX < width) {
            paint.setColor(lineIndex % 5 == 0 ? mlineColor : mThinLineColor);
            canvas.drawLine(startX, 0, startX, height, paint);
            startX = (++lineIndex) * mUnitX;
        }
        // Integer division; the center line is the origin for all horizontal lines.
        float centerY = height / 2;
        paint.setStrokeWidth(mLineSize);
        paint.setColor(mlineColor);
        canvas.drawLine(0, centerY, width, centerY, paint);

        int i = 1;
        float offY = mUnitY;
        float top, bottom;
        // Horizontal lines are drawn in pairs mirrored about the center. i counts units from the
        // center, so heavy lines fall every five units above and below it. The loop runs until
        // offY reaches the full height.
        while (offY < height) {
            top = centerY - offY;
            bottom = centerY + offY;
            paint.setColor(i % 5 == 0 ? mlineColor : mThinLineColor);
            canvas.drawLine(0, top, width, top, paint);
            canvas.drawLine(0, bottom, width, bottom, paint);

            offY = (++i) * mUnitY;
        }

    }

    private void drawScale(Canvas canvas) {
        if (!isDrawCalibration) {
            return;
        }
        Paint paint = mPaint;
        paint.setStrokeWidth(mScaleSize);
        paint.setColor(0xff0000FF);
        paint.setTextSize(mTextSize);
        //每个通道画一个标定方波
        for (int i = 0; i < mChanelCount; i++) {
            int h = this.getHeight();

            int dy = (h * (i + 1)) / (mChanelCount + 1);

            int dx = 0;

            float gain;
            float off, offX, offY;
            offX = 0;
            offY = dy;
            offX += dx;

            if (mGain != null && mGain.length != 0) {
                gain = mGain[Math.min(i, mGain.length - 1)];
            } else {
                gain = 10;
            }
            off = gain * mUnitY;

            // Square pulse four units wide: one unit flat, a rise of gain*mUnitY, two units on
            // top, a drop, then one unit flat. With gain 10 and a unit of 5, the pulse is 50 px
            // high.
            Path path = new Path();
            path.moveTo(offX, offY);
            path.lineTo(offX + mUnitX, offY);
            path.lineTo(offX + mUnitX, offY - off);
            path.lineTo(offX + mUnitX * 3, offY - off);
            path.lineTo(offX + mUnitX * 3, offY);
            path.lineTo(offX + mUnitX * 4, offY);
            canvas.drawPath(path, paint);

            if (null != leedsNames) {
                // Labels are filled text placed right of the rising edge, one text size below the
                // baseline. A missing or null entry draws an empty string.
                paint.setStyle(Paint.Style.FILL);
                String string = i < leedsNames.length ? leedsNames[i] : "";
                string = string == null ? "" : string;
                canvas.drawText(string, offX + mUnitX + mTextSize / 2, offY + mTextSize, paint);
                paint.setStyle(Paint.Style.STROKE);
            }
        }
    }

    public ECGTableView setChanelCount(int chanelCount) {
        this.mChanelCount = chanelCount;
        invalidate();
        return this;
    }

    /**
     * No invalidate here, unlike setChanelCount.
     */
    public ECGTableView setUnit(float unitSize) {
        this.mUnitY = unitSize;
        mUnitX = unitSize;
        return this;
    }

    public ECGTableView setGain(float... gain) {
        this.mGain = gain;
        return this;
    }

    public ECGTableView setLeedsNames(String[] leedsNames) {
        this.leedsNames = leedsNames;
        return this;
    }

    public ECGTableView setDrawGainText(boolean drawScaleText) {
        this.mIsDrawGainText = drawScaleText;
        return this;
    }

}
