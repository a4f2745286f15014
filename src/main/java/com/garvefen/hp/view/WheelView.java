/*
 * Renders a vertical list of strings as a wheel with five visible rows, where the row under the
 * centre is the pick. All motion is held in one float, mScrollOffset, in pixels from the first
 * item; drawing, tap handling and selection all divide it by the row height and round. Drags move
 * the offset directly, while flings and snaps hand it to a Scroller that computeScroll copies back
 * each frame. When motion ends, finishSelect commits mSelected and fires endSelect, and during
 * motion selecting fires only when the rounded index changes.
 */
package com.garvefen.hp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 竖直滚轮选择器：显示 5 行文字，中间一行为选中项。可拖动、惯性滑动，停下后对齐到最近的一项。
 * 选中项用 selectedFont 字号，其它行用 normalFont 字号。
 */
public class WheelView extends View {

    /**
     * 可见行数（奇数，中间行为选中项）
     */
    private static final int VISIBLE_ITEMS = 5;
    private static final int COLOR_SELECTED = 0xff333333;
    private static final int COLOR_NORMAL = 0xffaaaaaa;
    private static final int COLOR_LINE = 0xffe5e5e5;

    private final List<String> mData = new ArrayList<>();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Drives both flings and the 200 ms snap animations; mSettling marks when it owns the offset.
     */
    private final Scroller mScroller;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;

    private float mSelectedFont;
    private float mNormalFont;
    /**
     * 当前滚动位置（px）：选中项下标 = 四舍五入(mScrollOffset / 行高)
     */
    private float mScrollOffset;
    /**
     * Committed selection; it changes only through setData, setDefault and finishSelect, not
     * during a drag.
     */
    private int mSelected;
    /**
     * 最近一次回调 selecting 的下标，用于只在下标变化时回调
     */
    private int mLastSelecting = -1;

    private VelocityTracker mVelocityTracker;
    private float mLastY;
    private float mDownY;
    /**
     * Becomes true once a move passes the touch slop; until then an ACTION_UP counts as a tap.
     */
    private boolean mDragging;
    /**
     * Set while computeScroll should copy the Scroller's position into mScrollOffset.
     */
    private boolean mSettling;

    private OnSelectListener mOnSelectListener;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        mSelectedFont = 20 * density;
        mNormalFont = 18 * density;
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mLinePaint.setColor(COLOR_LINE);
        mLinePaint.setStrokeWidth(Math.max(1, density));
        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /**
     * 设置数据。原选中下标超出新数据范围时改为最后一项
     */
    public void setData(List<String> data) {
        // Any running animation is stopped first so it cannot later write an offset meant for the
        // old list.
        stopScroll();
        mData.clear();
        if (data != null) {
            mData.addAll(data);
        }
        // An empty list leaves mSelected at 0; finishSelect and getSelectedText guard that case.
        if (mSelected >= mData.size()) {
            mSelected = Math.max(0, mData.size() - 1);
        }
        // Before the view has a height this uses the font-based row height; onSizeChanged
        // recomputes the offset once the real height is known.
        mScrollOffset = mSelected * getItemHeight();
        // Resetting mLastSelecting keeps the next drag from reporting the unchanged row as new.
        mLastSelecting = mSelected;
        requestLayout();
        invalidate();
    }

    /**
     * 设置默认选中项，不回调监听；下标越界时忽略
     */
    public void setDefault(int index) {
        if (index < 0 || index >= mData.size()) {
            return;
        }
        stopScroll();
        mSelected = index;
        mLastSelecting = index;
        mScrollOffset = index * getItemHeight();
        invalidate();
    }

    public int getSelected() {
        return mSelected;
    }

    /**
     * 没有数据时返回空串
     */
    public String getSelectedText() {
        if (mSelected >= 0 && mSelected < mData.size()) {
            return mData.get(mSelected);
        }
        return "";
    }

    /**
     * 选中行文字大小（px）
     */
    public void setSelectedFont(float size) {
        mSelectedFont = size;
        requestLayout();
        invalidate();
    }

    /**
     * 其它行文字大小（px）
     */
    public void setNormalFont(float size) {
        mNormalFont = size;
        requestLayout();
        invalidate();
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.mOnSelectListener = listener;
    }

    /**
     * 立即停止正在进行的滚动，并对齐到离中间最近的一项，使 getSelected 与显示一致
     */
    public void clearScroll() {
        // Captured before stopScroll clears mSettling, so realigning happens only if something was
        // moving.
        boolean moving = mSettling || mDragging || !mScroller.isFinished();
        stopScroll();
        if (moving && !mData.isEmpty()) {
            mDragging = false;
            // Example with 100px rows: an offset of 249 rounds to index 2 and snaps to 200.
            int index = Math.max(0, Math.min(mData.size() - 1, Math.round(mScrollOffset / getItemHeight())));
            mScrollOffset = index * getItemHeight();
            finishSelect();
            invalidate();
        }
    }

    private void stopScroll() {
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        mSettling = false;
    }

    private float getItemHeight() {
        // 行高取较大字号的 1.8 倍，高度固定时平分可见行
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (contentHeight > 0) {
            // Example: 500px of content gives 100px rows.
            return contentHeight / (float) VISIBLE_ITEMS;
        }
        return Math.max(mSelectedFont, mNormalFont) * 1.8f;
    }

    private float getMaxOffset() {
        // Offset of the last item; 0 for an empty or single-item list.
        return Math.max(0, mData.size() - 1) * getItemHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always uses the font-based row height, so wrap_content asks for five such rows, while a
        // fixed height is later divided evenly in getItemHeight.
        float rowHeight = Math.max(mSelectedFont, mNormalFont) * 1.8f;
        int wantHeight = (int) (rowHeight * VISIBLE_ITEMS) + getPaddingTop() + getPaddingBottom();
        mTextPaint.setTextSize(mSelectedFont);
        float maxText = 0;
        for (String s : mData) {
            maxText = Math.max(maxText, mTextPaint.measureText(s));
        }
        // Width is the widest string at the selected size plus one selected-font size of slack.
        int wantWidth = (int) (maxText + mSelectedFont) + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(wantWidth, widthMeasureSpec), resolveSize(wantHeight, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // 行高随高度变化，按选中项重新定位
        stopScroll();
        // Keeps the same item centred after the row height changes, and cancels any animation
        // whose pixel target used the old height.
        mScrollOffset = mSelected * getItemHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float itemHeight = getItemHeight();
        // Guards the division below when there is no height and both font sizes are zero.
        if (itemHeight <= 0) {
            return;
        }
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;

        // 选中区域上下两条分隔线
        canvas.drawLine(getPaddingLeft(), centerY - itemHeight / 2f, getWidth() - getPaddingRight(),
                centerY - itemHeight / 2f, mLinePaint);
        canvas.drawLine(getPaddingLeft(), centerY + itemHeight / 2f, getWidth() - getPaddingRight(),
                centerY + itemHeight / 2f, mLinePaint);

        if (mData.isEmpty()) {
            return;
        }
        // position is the fractional item index at the centre line, e.g. offset 230 with 100px
        // rows gives 2.3.
        float position = mScrollOffset / itemHeight;
        // Scans one extra row beyond the visible ones on each side (indices 0 to 6 for 2.3), then
        // drops any row more than 3 rows from the centre.
        int first = Math.max(0, (int) Math.floor(position) - VISIBLE_ITEMS / 2 - 1);
        int last = Math.min(mData.size() - 1, (int) Math.ceil(position) + VISIBLE_ITEMS / 2 + 1);
        float half = VISIBLE_ITEMS / 2f;
        for (int i = first; i <= last; i++) {
            float distance = i - position;
            float abs = Math.abs(distance);
            if (abs > half + 0.5f) {
                continue;
            }
            // 离中心越近字号越接近 selectedFont，越远越透明
            float t = Math.min(1f, abs);
            // t clamps at 1, so rows one or more away use normalFont; halfway between sizes 20 and
            // 18 gives 19.
            float size = mSelectedFont + (mNormalFont - mSelectedFont) * t;
            mTextPaint.setTextSize(size);
            mTextPaint.setColor(abs < 0.5f ? COLOR_SELECTED : COLOR_NORMAL);
            // Alpha falls linearly toward zero at 3 rows from the centre but is floored at 20%: a
            // row 1.5 away gets 255 × 0.5 = 127.
            int alpha = (int) (255 * Math.max(0.2f, 1f - abs / (half + 0.5f)));
            mTextPaint.setAlpha(alpha);
            float y = centerY + distance * itemHeight;
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();
            // Centres the glyphs vertically on y by shifting the baseline by half of ascent plus
            // descent.
            float baseline = y - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(mData.get(i), centerX, baseline, mTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Disabled or empty wheels fall back to default View touch handling.
        if (!isEnabled() || mData.isEmpty()) {
            return super.onTouchEvent(event);
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopScroll();
                mLastY = event.getY();
                mDownY = mLastY;
                mDragging = false;
                // Stops an enclosing scrolling parent from taking the gesture once the wheel is
                // touched.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE: {
                float y = event.getY();
                if (!mDragging && Math.abs(y - mDownY) > mTouchSlop) {
                    mDragging = true;
                }
                if (mDragging) {
                    // A finger moving up makes y smaller, so the offset grows and later items rise
                    // into the centre.
                    scrollOffsetTo(mScrollOffset + (mLastY - y));
                }
                mLastY = y;
                break;
            }
            case MotionEvent.ACTION_UP: {
                mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                float velocity = mVelocityTracker.getYVelocity();
                // Only drags fling; the velocity is negated for the same reason as the drag delta,
                // and a drag below the minimum velocity just snaps to the nearest row.
                if (mDragging && Math.abs(velocity) > mMinFlingVelocity) {
                    fling((int) -velocity);
                } else if (mDragging) {
                    snapTo(Math.round(mScrollOffset / getItemHeight()));
                } else {
                    // 点击某一行：滚动到那一行
                    float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
                    // Example: a tap 130px below the centre with 100px rows gives delta 1,
                    // selecting the next item; snapTo clamps at both ends.
                    int delta = Math.round((event.getY() - centerY) / getItemHeight());
                    snapTo(Math.round(mScrollOffset / getItemHeight()) + delta);
                }
                mDragging = false;
                releaseVelocityTracker();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    snapTo(Math.round(mScrollOffset / getItemHeight()));
                }
                mDragging = false;
                releaseVelocityTracker();
                break;
        }
        return true;
    }

    private void releaseVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private void scrollOffsetTo(float offset) {
        mScrollOffset = Math.max(0, Math.min(getMaxOffset(), offset));
        int index = Math.round(mScrollOffset / getItemHeight());
        // The bounds check stops a rounded index outside the list from being reported.
        if (index != mLastSelecting && index >= 0 && index < mData.size()) {
            mLastSelecting = index;
            if (mOnSelectListener != null) {
                mOnSelectListener.selecting(index, mData.get(index));
            }
        }
        invalidate();
    }

    private void fling(int velocity) {
        float itemHeight = getItemHeight();
        // Scroller works in ints, so the offset is truncated; the fling is bounded to
        // 0..getMaxOffset on the y axis.
        mScroller.fling(0, (int) mScrollOffset, 0, velocity, 0, 0, 0, (int) getMaxOffset());
        // 终点对齐到整行
        int finalY = mScroller.getFinalY();
        int target = Math.round(finalY / itemHeight);
        // Replaces the natural stopping point with the nearest row, e.g. 537 with 100px rows
        // becomes 500, so the fling itself ends aligned.
        mScroller.setFinalY((int) (target * itemHeight));
        mSettling = true;
        postInvalidateOnAnimation();
    }

    private void snapTo(int index) {
        index = Math.max(0, Math.min(mData.size() - 1, index));
        float target = index * getItemHeight();
        // Truncation to int means a distance under one pixel finishes at once instead of
        // animating.
        int dy = (int) (target - mScrollOffset);
        if (dy == 0) {
            mScrollOffset = target;
            finishSelect();
            invalidate();
            return;
        }
        mScroller.startScroll(0, (int) mScrollOffset, 0, dy, 200);
        mSettling = true;
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (!mSettling) {
            return;
        }
        if (mScroller.computeScrollOffset()) {
            // Goes through scrollOffsetTo so selecting fires for each row passed during the
            // animation.
            scrollOffsetTo(mScroller.getCurrY());
            postInvalidateOnAnimation();
        } else {
            mSettling = false;
            int index = Math.round(mScrollOffset / getItemHeight());
            float target = Math.max(0, Math.min(mData.size() - 1, index)) * getItemHeight();
            // An animation that ends a pixel or more off a row gets one more snap; otherwise the
            // offset is set exactly and the selection is committed.
            if (Math.abs(target - mScrollOffset) >= 1) {
                snapTo(index);
            } else {
                mScrollOffset = target;
                finishSelect();
                invalidate();
            }
        }
    }

    /**
     * 滚动停止：更新选中项并回调 endSelect
     */
    private void finishSelect() {
        if (mData.isEmpty()) {
            return;
        }
        // Clamped so an offset at either bound always maps to a real item.
        int index = Math.max(0, Math.min(mData.size() - 1, Math.round(mScrollOffset / getItemHeight())));
        mSelected = index;
        mLastSelecting = index;
        if (mOnSelectListener != null) {
            mOnSelectListener.endSelect(index, mData.get(index));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels animation and returns the pooled VelocityTracker when the view leaves the
        // window.
        stopScroll();
        releaseVelocityTracker();
        super.onDetachedFromWindow();
    }

    public interface OnSelectListener {
        /**
         * 滚动停止后回调
         *
         * @param id   选中项下标
         * @param text 选中项文字
         */
        void endSelect(int id, String text);

        /**
         * 滚动过程中经过中间行的项变化时回调
         */
        void selecting(int id, String text);
    }
}
