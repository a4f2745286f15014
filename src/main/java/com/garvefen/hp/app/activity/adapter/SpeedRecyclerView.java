/*
 * Halves the fling velocity before RecyclerView handles it, so one swipe travels less far.
 */
package com.garvefen.hp.app.activity.adapter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * 惯性滑动变慢的 RecyclerView：快速一甩只滑过少量卡片，便于逐张挑选。
 */
public class SpeedRecyclerView extends RecyclerView {

    /**
     * 惯性速度缩放比例
     */
    private static final float FLING_SCALE = 0.5f;

    public SpeedRecyclerView(Context context) {
        super(context);
    }

    public SpeedRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SpeedRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // Both axes are scaled and truncated, e.g. 3001 px/s becomes 1500. A slow fling can then
        // fall below RecyclerView's minimum fling velocity and not fling at all.
        return super.fling((int) (velocityX * FLING_SCALE), (int) (velocityY * FLING_SCALE));
    }
}
