/*
 * Draws a pill-shaped track across the padded area and, over it, a progress bar whose width is
 * mPercent of that area. setProgressPercent clamps the value and asks for a redraw.
 */
package com.garvefen.hp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 水平圆角进度条：底色轨道上按百分比画出进度段。
 */
public class LinearProgress extends View {

    private static final int TRACK_COLOR = 0x33ffffff;
    private static final int PROGRESS_COLOR = 0xffd9a65c;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    /**
     * 0 到 1 之间
     */
    private float mPercent;

    public LinearProgress(Context context) {
        this(context, null);
    }

    public LinearProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LinearProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTrackPaint.setColor(TRACK_COLOR);
        mProgressPaint.setColor(PROGRESS_COLOR);
    }

    /**
     * 设置进度，超出 0~1 的值按边界处理，NaN（总量为 0 时）按 0 处理
     */
    public void setProgressPercent(float percent) {
        // NaN is tested first because every comparison with NaN is false, so 0f / 0f would
        // otherwise pass both checks and be stored. A value of 1.5 becomes 1.
        if (Float.isNaN(percent) || percent < 0) {
            percent = 0;
        } else if (percent > 1) {
            percent = 1;
        }
        mPercent = percent;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        // A view with no room inside its padding draws nothing.
        if (right <= left || bottom <= top) {
            return;
        }
        // Using half the content height as the corner radius gives fully rounded ends.
        float radius = (bottom - top) / 2f;
        mRect.set(left, top, right, bottom);
        canvas.drawRoundRect(mRect, radius, radius, mTrackPaint);
        if (mPercent > 0) {
            // For example, a 200 px wide track at 0.25 draws progress from left to left + 50 px.
            // mRect is reused, so onDraw allocates nothing.
            mRect.set(left, top, left + (right - left) * mPercent, bottom);
            canvas.drawRoundRect(mRect, radius, radius, mProgressPaint);
        }
    }
}
