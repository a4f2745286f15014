/*
 * Tracks whether the scroll position has reached the end of the scroll range. It calls the
 * StickyListenser only when that flag changes. When the flag turns on and the listener returns
 * true, a zero-distance smooth scroll stops the current fling.
 */
package com.garvefen.hp.widget;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;

/**
 * 血压页面的滚动容器：内容滚到底（顶部区域完全移出，下方列表贴住顶部）时进入吸顶状态，
 * 离开底部时退出吸顶状态，状态变化时回调 StickyListenser。
 */
public class BloodPresureNestedScrollView2 extends NestedScrollView {

    private StickyListenser mStickyListener;
    private boolean isSticky;

    public BloodPresureNestedScrollView2(Context context) {
        super(context);
    }

    public BloodPresureNestedScrollView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BloodPresureNestedScrollView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setStickyListener(StickyListenser listener) {
        this.mStickyListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int range = getScrollRange();
        // A range of 0, where the content fits, is never sticky. For example, a 1500-high child in
        // a 1000-high view with no padding gives a range of 500, sticky from t = 500.
        boolean sticky = range > 0 && t >= range;
        if (sticky != isSticky) {
            // The flag is stored before the callback, so scroll changes caused by the listener
            // compare against the new state.
            isSticky = sticky;
            if (mStickyListener != null && mStickyListener.onSticky(sticky) && sticky) {
                // 监听者返回 true 表示要停在吸顶位置：中止惯性滚动
                smoothScrollBy(0, 0);
            }
        }
    }

    /**
     * 最大可滚动距离
     */
    private int getScrollRange() {
        if (getChildCount() == 0) {
            return 0;
        }
        int childHeight = getChildAt(0).getHeight();
        // The child height minus the inner height of this view, never below 0.
        return Math.max(0, childHeight - (getHeight() - getPaddingTop() - getPaddingBottom()));
    }

    public interface StickyListenser {
        /**
         * 吸顶状态变化
         *
         * @param isSticky true 进入吸顶（滚到底），false 离开
         * @return true 时停止当前的惯性滚动，停在吸顶位置
         */
        boolean onSticky(boolean isSticky);
    }
}
