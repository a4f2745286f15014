/*
 * Keeps a horizontal RecyclerView with a LinearLayoutManager snapping one card to the centre. A
 * LinearSnapHelper does the snapping, and a scroll listener rescales the visible cards on every
 * scroll and records the snapped card's position when scrolling stops. After the first layout,
 * side padding is added so the edge cards can be centred, and the stored position is scrolled to
 * the middle. setCurrentItemPos repeats that scroll later.
 */
package com.garvefen.hp.app.activity.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 横向卡片列表的辅助：当前卡片居中，两侧卡片露出一部分并缩小；滑动停止时吸附到最近的卡片，
 * 并记录当前居中卡片的位置。
 */
public class CardScaleHelper {

    /**
     * 两侧卡片的最小缩放比例
     */
    private static final float MIN_SCALE = 0.85f;

    /**
     * Null until attachToRecyclerView is called; scrollToCurrent, updateCurrentPosition and
     * updateScale dereference it.
     */
    private RecyclerView mRecyclerView;
    private final LinearSnapHelper mSnapHelper = new LinearSnapHelper();
    /**
     * 当前居中卡片的位置
     */
    private int mCurrentItemPos = 0;

    public void attachToRecyclerView(final RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        mSnapHelper.attachToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    updateCurrentPosition();
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                updateScale();
            }
        });
        // Posted so it runs after the first layout, when the children and widths are known. For
        // example, a 1000 px list with 600 px cards gets 200 px of padding on each side.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                // 左右留出半个空位，让第一张和最后一张卡片也能居中
                View first = recyclerView.getChildCount() > 0 ? recyclerView.getChildAt(0) : null;
                if (first != null) {
                    int side = Math.max(0, (recyclerView.getWidth() - first.getWidth()) / 2);
                    recyclerView.setPadding(side, recyclerView.getPaddingTop(), side, recyclerView.getPaddingBottom());
                    recyclerView.setClipToPadding(false);
                }
                scrollToCurrent();
            }
        });
    }

    /**
     * 设置当前卡片；已绑定列表时把该卡片滚到中间
     */
    public void setCurrentItemPos(int pos) {
        mCurrentItemPos = pos;
        if (mRecyclerView != null) {
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    scrollToCurrent();
                }
            });
        }
    }

    /**
     * 列表为空时返回 -1
     */
    public int getCurrentItemPos() {
        // With no list attached, the stored position is returned as is.
        if (mRecyclerView != null && (mRecyclerView.getAdapter() == null
                || mRecyclerView.getAdapter().getItemCount() == 0)) {
            return -1;
        }
        return mCurrentItemPos;
    }

    private void scrollToCurrent() {
        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        // Out-of-range positions are ignored, including the -1 that getCurrentItemPos returns for
        // an empty list.
        if (adapter == null || mCurrentItemPos < 0 || mCurrentItemPos >= adapter.getItemCount()) {
            return;
        }
        RecyclerView.LayoutManager lm = mRecyclerView.getLayoutManager();
        if (!(lm instanceof LinearLayoutManager)) {
            return;
        }
        LinearLayoutManager manager = (LinearLayoutManager) lm;
        // First the card's left edge is aligned with the padded start. After that layout, the list
        // scrolls by the gap between the card centre and the list centre. For example, a card
        // spanning 200..800 in a 1000 px list with 200 px padding has centre 500, which equals the
        // list centre, so it scrolls by 0.
        manager.scrollToPositionWithOffset(mCurrentItemPos, 0);
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                View view = manager.findViewByPosition(mCurrentItemPos);
                if (view != null) {
                    int center = (mRecyclerView.getWidth() + mRecyclerView.getPaddingLeft()
                            - mRecyclerView.getPaddingRight()) / 2;
                    int viewCenter = (view.getLeft() + view.getRight()) / 2;
                    mRecyclerView.scrollBy(viewCenter - center, 0);
                }
                updateScale();
            }
        });
    }

    /**
     * 以吸附后居中的卡片为当前卡片
     */
    private void updateCurrentPosition() {
        RecyclerView.LayoutManager lm = mRecyclerView.getLayoutManager();
        if (lm == null) {
            return;
        }
        // The position changes only when a snap view is found; otherwise the previous value is
        // kept.
        View snapView = mSnapHelper.findSnapView(lm);
        if (snapView != null) {
            mCurrentItemPos = lm.getPosition(snapView);
        }
    }

    /**
     * 按卡片中心离列表中心的距离缩放：正中为 1，离开一张卡片宽度以上为 MIN_SCALE
     */
    private void updateScale() {
        int center = (mRecyclerView.getWidth() + mRecyclerView.getPaddingLeft()
                - mRecyclerView.getPaddingRight()) / 2;
        for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
            View child = mRecyclerView.getChildAt(i);
            int width = child.getWidth();
            // Unmeasured children are skipped, so the distance is never divided by a zero width.
            if (width == 0) {
                continue;
            }
            // Example: a 600 px card whose centre is 300 px from the list centre has fraction 0.5
            // and scale 1 - 0.15 × 0.5 = 0.925.
            float distance = Math.abs((child.getLeft() + child.getRight()) / 2f - center);
            float fraction = Math.min(1f, distance / width);
            float scale = 1f - (1f - MIN_SCALE) * fraction;
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
    }
}
