/*
 * Draws one extra header view over the list without adding it as a child, and moves it on every
 * scroll and layout. The inner scroll listener calls configureHeaderView with the first visible
 * position, then passes the event on to any listener set through setOnScrollListener.
 * configureHeaderView asks the PinnedHeaderAdapter for a state and lets it fill the header with an
 * alpha. It then places the header at y 0 or higher, raised by the part the first row has scrolled
 * past, and sets mHeaderVisible. dispatchDraw draws the header after the rows. Nothing is pinned
 * without both a header view and such an adapter.
 */
package com.garvefen.hp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 带悬停分组头的 ListView：滚动时把第一个可见条目所在分组的头固定在顶部，
 * 下一组的头到来时把它往上推。是否显示、如何显示由实现 PinnedHeaderAdapter 的适配器决定。
 */
public class PinnedHeaderListView extends ListView {

    private PinnedHeaderAdapter mAdapter;
    private View mHeaderView;
    private boolean mHeaderVisible;
    private int mHeaderViewWidth;
    private int mHeaderViewHeight;
    /**
     * The caller's listener, kept apart because the scroll-listener slot of the view itself holds
     * mInnerScrollListener.
     */
    private OnScrollListener mUserScrollListener;

    private final OnScrollListener mInnerScrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (mUserScrollListener != null) {
                mUserScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            configureHeaderView(firstVisibleItem);
            if (mUserScrollListener != null) {
                mUserScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }
    };

    public PinnedHeaderListView(Context context) {
        this(context, null);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Calls the super setter directly, because the override below only stores the caller's
        // listener. Field initializers have already run, so mInnerScrollListener is set.
        super.setOnScrollListener(mInnerScrollListener);
    }

    /**
     * 设置悬停在顶部的分组头视图
     */
    public void setPinnedHeaderView(View view) {
        mHeaderView = view;
        if (mHeaderView != null) {
            // 头视图画在列表之上，不让列表边缘渐隐盖住它
            setFadingEdgeLength(0);
        }
        // The new layout request lets onMeasure and onLayout size and place the new header.
        requestLayout();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Any other adapter leaves mAdapter null, which turns configureHeaderView into a no-op.
        mAdapter = adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Not passed to the super setter, so mInnerScrollListener stays installed and passes
        // events on to l.
        mUserScrollListener = l;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mHeaderView != null) {
            // Measured with the list's own specs, since the header is not a child and nothing else
            // measures it.
            measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
            mHeaderViewWidth = mHeaderView.getMeasuredWidth();
            mHeaderViewHeight = mHeaderView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mHeaderView != null) {
            // Reset to the top on each layout, then adjusted for the current first position.
            mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    /**
     * 按适配器给出的状态显示、隐藏或上推分组头
     */
    private void configureHeaderView(int position) {
        if (mHeaderView == null || mAdapter == null) {
            return;
        }
        // A value other than the three constants changes nothing except the redraw at the end.
        int state = mAdapter.getPinnedHeaderState(position);
        switch (state) {
            case PinnedHeaderAdapter.PINNED_HEADER_GONE:
                mHeaderVisible = false;
                break;
            case PinnedHeaderAdapter.PINNED_HEADER_VISIBLE:
                mAdapter.configurePinnedHeader(mHeaderView, position, 255);
                // Laid out again only if an earlier push-up left it offset.
                if (mHeaderView.getTop() != 0) {
                    mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
                }
                mHeaderVisible = true;
                break;
            case PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP: {
                // The view of the first visible row. With no rows, the header is hidden.
                View firstView = getChildAt(0);
                if (firstView == null) {
                    mHeaderVisible = false;
                    break;
                }
                int bottom = firstView.getBottom();
                int headerHeight = mHeaderView.getHeight();
                int y;
                int alpha;
                // Example: a header 60 high and a first row bottom of 45 give y = -15 and alpha =
                // 255 * 45 / 60 = 191. The header slides up and fades as the row leaves. A height
                // of 0 is checked to avoid dividing by zero.
                if (bottom < headerHeight) {
                    // 下一组的头正在顶上来
                    y = bottom - headerHeight;
                    alpha = headerHeight == 0 ? 255 : 255 * (headerHeight + y) / headerHeight;
                } else {
                    y = 0;
                    alpha = 255;
                }
                mAdapter.configurePinnedHeader(mHeaderView, position, alpha);
                // Laid out again only when the offset changed, not on every scroll step.
                if (mHeaderView.getTop() != y) {
                    mHeaderView.layout(0, y, mHeaderViewWidth, mHeaderViewHeight + y);
                }
                mHeaderVisible = true;
                break;
            }
            default:
                break;
        }
        // Redraws so dispatchDraw paints the header in its new place, or leaves it out when it is
        // hidden.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHeaderVisible && mHeaderView != null) {
            // Drawn after the rows so that it covers them, using the list's drawing time.
            drawChild(canvas, mHeaderView, getDrawingTime());
        }
    }

    /**
     * 适配器实现此接口来控制悬停头
     */
    public interface PinnedHeaderAdapter {
        /**
         * 不显示悬停头
         */
        int PINNED_HEADER_GONE = 0;
        /**
         * 悬停头固定在顶部
         */
        int PINNED_HEADER_VISIBLE = 1;
        /**
         * 悬停头被下一组的头往上推
         */
        int PINNED_HEADER_PUSHED_UP = 2;

        /**
         * @param position 第一个可见条目的位置
         * @return 以上三种状态之一
         */
        int getPinnedHeaderState(int position);

        /**
         * 按 position 所在分组填充悬停头
         *
         * @param alpha 0~255，上推时逐渐变淡
         */
        void configurePinnedHeader(View header, int position, int alpha);
    }
}
