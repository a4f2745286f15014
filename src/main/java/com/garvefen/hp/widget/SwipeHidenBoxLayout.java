/*
 * Hides a header view above a list and lets the user pull it down while the list is scrolled to
 * the top. A FrameLayout holder is inserted as child 0, and a negative top margin equal to the
 * header's height keeps it hidden. On the first layout after setHeadView, the header height is
 * read and a scroll listener is attached to the ListView at child 1, which keeps isTop current.
 * dispatchTouchEvent then moves the holder's margin with the finger while isTop holds. On release
 * it snaps the header either hidden or fully open, depending on drag distance.
 */
package com.garvefen.hp.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garvefen.hp.logger.XJKLog;

public class SwipeHidenBoxLayout extends LinearLayout {

    /**
     * Always child 0; its topMargin alone decides how much of the header shows, from
     * -headviewHeight (hidden) up to 0 (fully open).
     */
    private FrameLayout viewBox;
    private View headView;
    private static final String TAG = SwipeRefreshLayout.class.getSimpleName();
    private int animDuration = 500;
    /**
     * Guards the one-time setup in onLayout; once true, headviewHeight is never re-read, so a
     * header swapped in later keeps the old height.
     */
    private boolean isInit = false;
    private int headviewHeight;
    /**
     * Raw screen Y of the last ACTION_DOWN, so moving this layout through margin changes does not
     * shift the reference point.
     */
    private float downY;

    public SwipeHidenBoxLayout(Context context) {
        this(context, null);
    }

    public SwipeHidenBoxLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeHidenBoxLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Putting the holder at index 0 places any children added later after it, which is why
     * onLayout expects the content at index 1.
     */
    private void init() {
        ViewGroup.LayoutParams params = null;
        viewBox = new FrameLayout(getContext());
        params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        viewBox.setLayoutParams(params);
        addView(viewBox, 0);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The header's height is only known after layout, so it is read here rather than in
        // setHeadView; setHeadView must run before the first layout pass for this block to fire.
        if (headView != null && !isInit) {
            isInit = true;
            headviewHeight = headView.getHeight();
            XJKLog.i(TAG, "头部高度：" + headviewHeight);
            LayoutParams layoutParams = (LayoutParams) viewBox.getLayoutParams();
            layoutParams.topMargin = -headviewHeight;
            viewBox.setLayoutParams(layoutParams);
            // Expects exactly one content child and casts it to ListView; without it, the scroll
            // listener is never attached and isTop stays false, so pulling is disabled.
            if (getChildCount() == 2) {
                listView = (ListView) getChildAt(1);
                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {

                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        // True only when row 0 is visible and flush with the list top; with the
                        // first row scrolled 5px up, getTop() is -5 and pulling stays off.
                        if (firstVisibleItem == 0 && listView.getChildAt(0) != null && listView.getChildAt(0).getTop() == 0) {
                            XJKLog.i(TAG, "到顶啦");
                            isTop = true;
                        } else {
                            isTop = false;
                        }
                    }
                });
            }
        }
        XJKLog.i(TAG, "child count：" + getChildCount());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Replaces whatever the holder showed, so only one header is hosted at a time.
     */
    public void setHeadView(View headView) {
        this.headView = headView;
        viewBox.removeAllViews();
        viewBox.addView(headView);
    }

    private float percentage;
    private ListView listView;
    private boolean isTop = false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (isTop && ev.getRawY() > downY) {
                    LayoutParams layoutParams = (LayoutParams) viewBox.getLayoutParams();
                    // Margin is drag distance minus head height. With a 200px head, a 150px drag
                    // gives -50 (partly shown) and a 250px drag gives 50. Only a downward drag
                    // moves the box; an upward drag goes on to the list. Returning true keeps the
                    // move from reaching the list.
                    layoutParams.topMargin = (int) (Math.abs(ev.getRawY() - downY) - headviewHeight);
                    viewBox.setLayoutParams(layoutParams);
                    XJKLog.i(TAG , "top:" + layoutParams.topMargin);
                    return isTop;
                }
                break;
            // With a 200px head, a 250px drag snaps back to -200 because it is under 300; a 350px
            // drag opens fully at 0. The up event still goes to normal dispatch afterward.
            case MotionEvent.ACTION_UP:
                if (isTop) {
                    if (Math.abs(ev.getRawY() - downY) < 300) {
                        LayoutParams layoutParams = (LayoutParams) viewBox.getLayoutParams();
                        layoutParams.topMargin =  -headviewHeight;
                        viewBox.setLayoutParams(layoutParams);
                    } else {
                        LayoutParams layoutParams = (LayoutParams) viewBox.getLayoutParams();
                        layoutParams.topMargin = 0;
                        viewBox.setLayoutParams(layoutParams);
                    }
                }
                break;
        }
        // Down and up events, and any moves not consumed above, reach the children normally.
        return super.dispatchTouchEvent(ev);
    }

}
