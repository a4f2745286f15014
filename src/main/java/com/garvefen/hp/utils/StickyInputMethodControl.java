/*
 * Scrolls a chosen view so the focused EditText stays visible when the soft keyboard covers part
 * of the window. Callers chain getInstance, setView and optionally setMarginBottom, then call init
 * once the view has a position. init records the view's window location and starting scroll, and
 * registers both listeners on the root view's tree observer. Each layout pass decides whether the
 * keyboard is up and then scrolls or restores; focus changes while it is up move the scroll to the
 * new field.
 */
package com.garvefen.hp.utils;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;

/**
 * A better adjust component setting style.
 * Automatically get the focus control .
 * <br/>
 * <background android:drawable="#fffff"/>
 * android:windowSoftInputMode="stateAlwaysHidden|adjustPan|stateHidden"
 */

@SuppressWarnings("ALL")
public class StickyInputMethodControl implements ViewTreeObserver.OnGlobalFocusChangeListener, ViewTreeObserver.OnGlobalLayoutListener {
    private boolean mIsScroll = false;
    private View mScrollView;
    private View mRootView;
    private int[] location;
    private int mScrollHeight;
    private int[] mInitialPosition = new int[2];
    //底部间距
    private int mMarginBottom;

    public static StickyInputMethodControl getInstance(){
        return new StickyInputMethodControl();
    }

    public StickyInputMethodControl setView(View view){
        mScrollView = view;
        return this;
    }

    public StickyInputMethodControl setMarginBottom(int marginBottom){
        // A negative margin throws; the margin is added to every scroll offset applied while the
        // keyboard is up.
        if(marginBottom<0) throw new RuntimeException("bottom less than 0");
            mMarginBottom = marginBottom;
            return this;
    }

    public void init()
    {
        location = new int[2];
        mScrollView.getLocationInWindow(location);
        mInitialPosition[0] = mScrollView.getScrollX();
        mInitialPosition[1] = mScrollView.getScrollY();

        mRootView = mScrollView.getRootView();
        mRootView.getViewTreeObserver().addOnGlobalFocusChangeListener(this);
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
        if (mIsScroll) {
            if (newFocus instanceof EditText) {
                int scrollY = getY(newFocus, 0);
                scrollY = Math.min(mScrollHeight, scrollY);
                scrollTo(mInitialPosition[0], scrollY);
            }
        }
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        //获取当前界面可视部分
        mRootView.getWindowVisibleDisplayFrame(r);
        int shouldScroll = mRootView.getHeight() - r.bottom;
        // A gap of more than 300 px between the root height and the visible bottom is taken as the
        // keyboard being shown. Take root height 1920, visible bottom 1100, view top 100 and view
        // height 1500. The gap is 820, and mScrollHeight = 100 + 1500 - 1100 = 500, the part of
        // the view hidden below the visible area.
        if (shouldScroll > 300) {
            mScrollHeight = location[1] + mScrollView.getHeight() - r.bottom;
            int scrollHeight = offsetFocusView(mScrollHeight);
            scrollTo(mInitialPosition[0], scrollHeight);
            mIsScroll = true;
        }else
            resetState();
    }

    private void scrollTo(int x, int y) {
        // Offsets of zero or less leave the scroll unchanged.
        if (y > 0) {
            mScrollView.scrollTo(x, y + mMarginBottom);
        }
    }

    private void resetState() {
        mScrollView.scrollTo(mInitialPosition[0], mInitialPosition[1]);
        mIsScroll = false;
    }

    private int offsetFocusView(int scrollHeight) {
        View focusView = mScrollView.getRootView().findFocus();
        if (focusView != null && focusView instanceof EditText) {
            int focusHeight = getY(focusView, 0);
            // Scrolls no further than the focused field's top. With mScrollHeight 500 and a field
            // 320 px into the view, the offset is 320.
            if (scrollHeight > focusHeight) {
                return focusHeight;
            }
        }
        return scrollHeight;
    }

    // 累加 view 到 mScrollView 之间各级的纵向偏移
    private int getY(View view, int height) {
        // The view must sit inside mScrollView, since the recursion only stops when a parent
        // equals it.
        ViewGroup parent = (ViewGroup) view.getParent();
        height = (int) (height + view.getY());
        if (parent == mScrollView) {
            return height;
        }
        return getY(parent, height);
    }
}
