/*
 * Draws five star shapes in equal cells and turns touch positions into a rating from 1 to 5.
 * onMeasure asks for a default size built from fixed dp values. onDraw splits whatever width it
 * gets into five cells and rebuilds the shared Path for each star. Touch events map the x position
 * to a cell index through updateRating, which redraws and notifies the listener only when the
 * rating changes.
 */
package com.garvefen.hp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 五角星评分条：点击或滑动到第 n 颗星即评 n 分，并回调 OnRatingListener。
 * 初始未评分（0 颗亮星）。
 */
public class StarRatingBar extends View {

    private static final int STAR_COUNT = 5;
    private static final int COLOR_ON = 0xffffb206;
    private static final int COLOR_OFF = 0xffdddddd;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mStarPath = new Path();
    /**
     * Number of lit stars: 0 until the first touch, 1 to 5 after it.
     */
    private int mRating = 0;
    private OnRatingListener mOnRatingListener;

    public StarRatingBar(Context context) {
        this(context, null);
    }

    public StarRatingBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StarRatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setStyle(Paint.Style.FILL);
    }

    public void setOnRatingListener(OnRatingListener listener) {
        this.mOnRatingListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // 默认每颗星 30dp，间距 8dp
        int starSize = (int) (30 * density);
        int gap = (int) (8 * density);
        // For example, at density 2 a star is 60 px and a gap is 16 px, so the wanted width is 5 *
        // 60 + 4 * 16 = 364 px plus padding.
        int wantWidth = starSize * STAR_COUNT + gap * (STAR_COUNT - 1) + getPaddingLeft() + getPaddingRight();
        int wantHeight = starSize + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(wantWidth, widthMeasureSpec), resolveSize(wantHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = getCellWidth();
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // The gap from onMeasure is not used here; each star fills 80% of its cell, capped by the
        // content height. With 364 px of content, a cell is 72.8 px and a star is 58.24 px across.
        float size = Math.min(cell * 0.8f, contentHeight);
        float cy = getPaddingTop() + contentHeight / 2f;
        for (int i = 0; i < STAR_COUNT; i++) {
            float cx = getPaddingLeft() + cell * i + cell / 2f;
            buildStar(cx, cy, size / 2f);
            mPaint.setColor(i < mRating ? COLOR_ON : COLOR_OFF);
            canvas.drawPath(mStarPath, mPaint);
        }
    }

    private float getCellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) STAR_COUNT;
    }

    /**
     * 以 (cx, cy) 为中心、外接圆半径 r 生成五角星路径，顶点朝上
     */
    private void buildStar(float cx, float cy, float r) {
        mStarPath.reset();
        float inner = r * 0.382f;
        for (int i = 0; i < 10; i++) {
            // Ten points alternate between the outer and inner radius every 36 degrees, starting
            // at -90 degrees, which is straight up on the y-down canvas.
            double angle = Math.toRadians(-90 + i * 36);
            float radius = i % 2 == 0 ? r : inner;
            float x = (float) (cx + radius * Math.cos(angle));
            float y = (float) (cy + radius * Math.sin(angle));
            if (i == 0) {
                mStarPath.moveTo(x, y);
            } else {
                mStarPath.lineTo(x, y);
            }
        }
        mStarPath.close();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the drag, so sliding across the stars
                // keeps changing the rating.
                getParent().requestDisallowInterceptTouchEvent(true);
                updateRating(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                updateRating(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
                updateRating(event.getX());
                // Lets click listeners and accessibility services see a tap after the final rating
                // has been set.
                performClick();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * 触点所在的星及其左边的星全部点亮；最少 1 颗
     */
    private void updateRating(float x) {
        float cell = getCellWidth();
        if (cell <= 0) {
            return;
        }
        // For example, with no padding and 72.8 px cells, x = 150 gives 2 + 1 = 3 stars. A drag to
        // x = -10 gives (int) -0.14 = 0, plus 1 makes 1; the clamp covers points past either end.
        int rating = (int) ((x - getPaddingLeft()) / cell) + 1;
        rating = Math.max(1, Math.min(STAR_COUNT, rating));
        // Further moves within the same star neither redraw nor call the listener again.
        if (rating != mRating) {
            mRating = rating;
            invalidate();
            if (mOnRatingListener != null) {
                mOnRatingListener.onRating(this, rating);
            }
        }
    }

    public interface OnRatingListener {
        /**
         * @param source 评分条本身
         * @param rating 1 到 5
         */
        void onRating(Object source, int rating);
    }
}
