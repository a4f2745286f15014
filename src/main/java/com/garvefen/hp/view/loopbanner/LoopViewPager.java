/*
 * Extends the support ViewPager so a normal PagerAdapter appears to wrap around endlessly and can
 * page itself on a timer. setAdapter wraps the caller's adapter in LoopAdapter, which multiplies
 * the page count and maps each position back with a modulo before delegating, and starts in the
 * middle so both directions have many rounds to travel. One Runnable, posted on the view, advances
 * a page each interval. Touch tracking in dispatchTouchEvent pauses it and restarts its delay, and
 * the attach and detach callbacks re-post and remove it.
 */
package com.garvefen.hp.view.loopbanner;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * 可无限循环、自动轮播的 ViewPager。
 * setAdapter 传入普通的 PagerAdapter（页数即真实条目数），内部包装成页数放大的循环适配器，
 * 第 n 页对应真实条目 n % 真实页数。autoLoop(true) 后每 3 秒翻到下一页，手指按住时暂停。
 */
public class LoopViewPager extends ViewPager {

    private static final long LOOP_INTERVAL = 3000;
    /**
     * 循环页数 = 真实页数 × LOOP_TIMES，从中间开始，两边各可滑动很多圈
     */
    private static final int LOOP_TIMES = 300;

    private LoopAdapter mLoopAdapter;
    private boolean isAutoLoop;
    private boolean isTouching;

    private final Runnable mLoopRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isAutoLoop) {
                return;
            }
            // The Runnable keeps reposting itself while auto loop is on, even when it skips a turn
            // because of a touch or a single page.
            if (!isTouching && mLoopAdapter != null && mLoopAdapter.getRealCount() > 1) {
                int next = getCurrentItem() + 1;
                // Example with 4 real pages: the count is 1200, so at 1199 the pager jumps without
                // animation to 600 + 1199 % 4 = 603, then animates to 604.
                if (next >= mLoopAdapter.getCount()) {
                    // 到尽头时不带动画跳回中间同一真实页
                    setCurrentItem(mLoopAdapter.getStartPosition() + getCurrentItem() % mLoopAdapter.getRealCount(), false);
                    next = getCurrentItem() + 1;
                }
                setCurrentItem(next, true);
            }
            postDelayed(this, LOOP_INTERVAL);
        }
    };

    public LoopViewPager(Context context) {
        super(context);
    }

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 设置真实数据的适配器，显示其第一页
     */
    @Override
    public void setAdapter(PagerAdapter adapter) {
        // Unregisters the old wrapper's observer so changes in the old real adapter no longer move
        // this pager.
        if (mLoopAdapter != null) {
            mLoopAdapter.release();
        }
        mLoopAdapter = adapter == null ? null : new LoopAdapter(adapter);
        super.setAdapter(mLoopAdapter);
        if (mLoopAdapter != null) {
            // Starts at the middle copy of real page 0.
            setCurrentItem(mLoopAdapter.getStartPosition(), false);
        }
    }

    /**
     * 开始或停止自动轮播
     */
    public void autoLoop(boolean start) {
        // Removes any pending post first so repeated calls never run two timer chains.
        removeCallbacks(mLoopRunnable);
        isAutoLoop = start;
        if (start) {
            postDelayed(mLoopRunnable, LOOP_INTERVAL);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                isTouching = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isTouching = false;
                // 松手后重新计时，避免刚滑完马上又自动翻页
                if (isAutoLoop) {
                    removeCallbacks(mLoopRunnable);
                    postDelayed(mLoopRunnable, LOOP_INTERVAL);
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // onDetachedFromWindow drops the pending post, so the timer is restarted here if auto loop
        // is still on.
        if (isAutoLoop) {
            removeCallbacks(mLoopRunnable);
            postDelayed(mLoopRunnable, LOOP_INTERVAL);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mLoopRunnable);
        super.onDetachedFromWindow();
    }

    /**
     * 把真实适配器包装成循环适配器：页数放大，位置取模后交给真实适配器
     */
    private class LoopAdapter extends PagerAdapter {
        private final PagerAdapter mAdapter;
        private final DataSetObserver mObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                // Resolves to the wrapper's own notifyDataSetChanged, so the pager reads the
                // enlarged count before the position is moved.
                notifyDataSetChanged();
                // 条目从 0/1 条变多时，当前位置还在最左边，移到中间以便两个方向都能滑
                int real = getRealCount();
                // Example: growing from 1 to 3 items at position 0 moves to 3 × 150 + 0 = 450.
                if (real > 1 && getCurrentItem() < real) {
                    setCurrentItem(getStartPosition() + getCurrentItem() % real, false);
                }
            }
        };

        LoopAdapter(PagerAdapter adapter) {
            mAdapter = adapter;
            mAdapter.registerDataSetObserver(mObserver);
        }

        void release() {
            mAdapter.unregisterDataSetObserver(mObserver);
        }

        int getRealCount() {
            return mAdapter.getCount();
        }

        /**
         * 中间位置且对应真实第 0 页
         */
        int getStartPosition() {
            int real = getRealCount();
            // Example: 4 real pages give 4 × 150 = 600, and 600 % 4 = 0; with 0 or 1 pages the
            // start is 0.
            return real > 1 ? real * (LOOP_TIMES / 2) : 0;
        }

        private int toRealPosition(int position) {
            int real = getRealCount();
            // Guards the modulo against division by zero when the real adapter is empty.
            return real == 0 ? 0 : position % real;
        }

        @Override
        public int getCount() {
            // Example: 4 real pages give 1200 loop pages.
            int real = getRealCount();
            // 只有一页时不循环
            return real > 1 ? real * LOOP_TIMES : real;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Many loop positions share one real position, so the real adapter is asked for the
            // same real page at different loop positions.
            return mAdapter.instantiateItem(container, toRealPosition(position));
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            mAdapter.destroyItem(container, toRealPosition(position), object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Objects are passed through unchanged, as they come straight from the real adapter's
            // instantiateItem.
            return mAdapter.isViewFromObject(view, object);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            return mAdapter.getItemPosition(object);
        }

        @Override
        public void startUpdate(@NonNull ViewGroup container) {
            mAdapter.startUpdate(container);
        }

        @Override
        public void finishUpdate(@NonNull ViewGroup container) {
            mAdapter.finishUpdate(container);
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            mAdapter.setPrimaryItem(container, toRealPosition(position), object);
        }

        @Override
        public Parcelable saveState() {
            return mAdapter.saveState();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            mAdapter.restoreState(state, loader);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mAdapter.getPageTitle(toRealPosition(position));
        }

        @Override
        public float getPageWidth(int position) {
            return mAdapter.getPageWidth(toRealPosition(position));
        }
    }
}
