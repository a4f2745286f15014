/*
 * Keeps the content root of an activity sized to the visible window. A global-layout listener
 * compares the visible bottom edge with the last value seen. When the edge has risen by more than
 * a quarter of the root view height, the listener sets the root height to the visible height;
 * otherwise it sets MATCH_PARENT. The observer holds the listener and the listener holds the
 * instance, so assistActivity keeps no reference. Child 0 of android.R.id.content must already
 * exist when it is called.
 */
package com.garvefen.hp.widget;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * 全屏（或沉浸式状态栏）页面弹出软键盘时 adjustResize 不生效的问题（Android issue 5497）：
 * 监听可见区域变化，把内容根布局的高度改成可见区域高度，键盘收起后恢复。
 */
public class AndroidBug5497Workaround {

    private final View mChildOfContent;
    private final FrameLayout.LayoutParams mLayoutParams;
    private int mUsableHeightPrevious;

    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        // Acts only when the visible bottom changed, because requestLayout causes another global
        // layout pass that calls this method again.
        if (usableHeightNow != mUsableHeightPrevious) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            // Example: a root height of 1920 and a visible bottom of 1100 give a difference of
            // 820, which exceeds 480, so the height becomes 1100.
            if (heightDifference > usableHeightSansKeyboard / 4) {
                // 被遮挡超过四分之一，认为键盘弹出
                mLayoutParams.height = usableHeightSansKeyboard - heightDifference;
            } else {
                // 键盘收起
                mLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            }
            mChildOfContent.requestLayout();
            mUsableHeightPrevious = usableHeightNow;
        }
    }

    /**
     * 窗口可见区域的高度（含状态栏区域）
     */
    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        // Uses bottom rather than height, so the area above the frame's top, such as the status
        // bar, is counted.
        return r.bottom;
    }
}
