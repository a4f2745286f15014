/*
 * Wraps the support ViewPager with a switch that turns off finger swiping while leaving
 * programmatic page changes working.
 */
package com.garvefen.hp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 可关闭左右滑动的 ViewPager。关闭后只能通过 setCurrentItem 切页。
 */
public class ViewPager extends android.support.v4.view.ViewPager {

    /**
     * 默认可以滑动
     */
    private boolean isCanScroll = true;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanScroll(boolean canScroll) {
        this.isCanScroll = canScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When scrolling is off the pager never intercepts, so touches pass through to the page's
        // children.
        return isCanScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false when off means the pager neither consumes nor acts on drags.
        return isCanScroll && super.onTouchEvent(ev);
    }
}
