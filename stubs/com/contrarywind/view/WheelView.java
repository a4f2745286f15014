// Stand-in for the Android-PickerView wheel library's WheelView (com.contrarywind.view), not served by any
// registry: a vertical picker wheel that draws its adapter's items around a selected centre row, scrolls and flings
// with the finger, snaps to a row and reports the selected index. Written from this app's callers (adapter, text size,
// cyclic, current item, selection listener, label after the centre item).
package com.contrarywind.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import com.contrarywind.adapter.WheelAdapter;
import com.contrarywind.listener.OnItemSelectedListener;

public class WheelView extends View {

    /** 可见行数（含中间选中行） */
    private static final int VISIBLE_ITEMS = 5;
    private static final int COLOR_CENTER = 0xFF2A2A2A;
    private static final int COLOR_OUT = 0xFFA8A8A8;
    private static final int COLOR_DIVIDER = 0xFFD5D5D5;

    private WheelAdapter mAdapter;
    private OnItemSelectedListener mOnItemSelectedListener;
    private boolean mCyclic = true;
    private String mLabel;

    private final Paint mPaintCenter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintOut = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintDivider = new Paint();
    private float mItemHeight;

    /** 滚动偏移（像素）；选中项 = round(mOffset / mItemHeight) */
    private float mOffset;
    private int mSelectedIndex;
    private final Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private float mLastY;
    private boolean mFlinging;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mPaintCenter.setColor(COLOR_CENTER);
        mPaintCenter.setTextAlign(Paint.Align.CENTER);
        mPaintOut.setColor(COLOR_OUT);
        mPaintOut.setTextAlign(Paint.Align.CENTER);
        mPaintDivider.setColor(COLOR_DIVIDER);
        setTextSize(20);
    }

    public void setAdapter(WheelAdapter adapter) {
        mAdapter = adapter;
        setCurrentItem(0);
        requestLayout();
    }

    public WheelAdapter getAdapter() {
        return mAdapter;
    }

    /** @param size 字号（sp） */
    public void setTextSize(float size) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
        mPaintCenter.setTextSize(px);
        mPaintOut.setTextSize(px * 0.9f);
        mItemHeight = px * 2f;
        mOffset = mSelectedIndex * mItemHeight;
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        mCyclic = cyclic;
        invalidate();
    }

    /** 选中项后面显示的单位文字，如“年” */
    public void setLabel(String label) {
        mLabel = label;
        invalidate();
    }

    public void setCurrentItem(int index) {
        mScroller.forceFinished(true);
        mSelectedIndex = index;
        mOffset = index * mItemHeight;
        invalidate();
    }

    public int getCurrentItem() {
        return mSelectedIndex;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    private int getCount() {
        return mAdapter == null ? 0 : mAdapter.getItemsCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (mItemHeight * VISIBLE_ITEMS) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    /**
     * Rows are drawn as flat text on evenly spaced lines. The Android-PickerView WheelView draws
     * them on a curved, 3D-looking wheel whose rows shrink toward the edges.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int count = getCount();
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        float half = mItemHeight / 2f;
        canvas.drawLine(0, centerY - half, getWidth(), centerY - half, mPaintDivider);
        canvas.drawLine(0, centerY + half, getWidth(), centerY + half, mPaintDivider);
        if (count == 0) {
            return;
        }
        int first = (int) Math.floor(mOffset / mItemHeight) - VISIBLE_ITEMS / 2 - 1;
        int last = first + VISIBLE_ITEMS + 2;
        for (int pos = first; pos <= last; pos++) {
            int index = pos;
            if (mCyclic) {
                index = ((pos % count) + count) % count;
            } else if (pos < 0 || pos >= count) {
                continue;
            }
            float itemCenter = centerY + pos * mItemHeight - mOffset;
            boolean center = Math.abs(itemCenter - centerY) < half;
            Paint paint = center ? mPaintCenter : mPaintOut;
            Paint.FontMetrics fm = paint.getFontMetrics();
            float baseline = itemCenter - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(String.valueOf(mAdapter.getItem(index)), centerX, baseline, paint);
        }
        if (mLabel != null) {
            Object selected = mAdapter.getItem(mSelectedIndex);
            float textWidth = mPaintCenter.measureText(String.valueOf(selected));
            Paint.FontMetrics fm = mPaintCenter.getFontMetrics();
            mPaintCenter.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(mLabel, centerX + textWidth / 2f + mItemHeight / 8f,
                    centerY - (fm.ascent + fm.descent) / 2f, mPaintCenter);
            mPaintCenter.setTextAlign(Paint.Align.CENTER);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getCount() == 0) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.forceFinished(true);
                mFlinging = false;
                mLastY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                mOffset += mLastY - event.getY();
                mLastY = event.getY();
                clampOffset();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityY = mVelocityTracker.getYVelocity();
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                if (Math.abs(velocityY) > mItemHeight * 3) {
                    mFlinging = true;
                    int min = mCyclic ? Integer.MIN_VALUE / 2 : 0;
                    int max = mCyclic ? Integer.MAX_VALUE / 2 : (int) ((getCount() - 1) * mItemHeight);
                    mScroller.fling(0, (int) mOffset, 0, (int) -velocityY, 0, 0, min, max);
                    invalidate();
                } else {
                    snap();
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            mOffset = mScroller.getCurrY();
            clampOffset();
            invalidate();
        } else if (mFlinging) {
            mFlinging = false;
            snap();
        }
    }

    private void clampOffset() {
        if (!mCyclic) {
            mOffset = Math.max(0, Math.min((getCount() - 1) * mItemHeight, mOffset));
        }
    }

    /** 停在最近的一行并通知选中项 */
    private void snap() {
        int count = getCount();
        int pos = Math.round(mOffset / mItemHeight);
        int index = ((pos % count) + count) % count;
        if (mCyclic) {
            // 循环模式下整行平移偏移，画面不变，避免偏移无限增长
            mOffset -= (pos - index) * mItemHeight;
        }
        int target = (int) (index * mItemHeight);
        mScroller.startScroll(0, (int) mOffset, 0, target - (int) mOffset, 200);
        mSelectedIndex = index;
        invalidate();
        if (mOnItemSelectedListener != null) {
            mOnItemSelectedListener.onItemSelected(index);
        }
    }
}
