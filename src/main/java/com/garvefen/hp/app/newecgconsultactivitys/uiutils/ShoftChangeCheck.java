/*
 * Detects the soft keyboard by watching the activity's content view for global layout changes,
 * then sets that view's height to the visible window height while the keyboard is up and to the
 * full root height otherwise. The static status bar height from getStatusBarHeight is added to the
 * visible frame height on every layout, so it should be set first. Each detected change is passed
 * to an optional listener.
 */
package com.garvefen.hp.app.newecgconsultactivitys.uiutils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class ShoftChangeCheck {
    private View mChildOfContent;
    private int usableHeightPrevious;
    private FrameLayout.LayoutParams frameLayoutParams;
    private boolean softIsShow = false;
    private OnSoftStateChangeListener stateChangeListener;
    public static int statusbarHeight;

    /**
     * Call only after the content view is set, because the constructor takes the first child of
     * the content frame and uses it at once.
     */
    public static ShoftChangeCheck assistActivity(Activity activity) {
        return new ShoftChangeCheck(activity);
    }

    private ShoftChangeCheck(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        // Runs only when the visible height has changed since the last handled layout. The stored
        // height starts at 0, so the first layout always takes this branch.
        if (usableHeightNow != usableHeightPrevious) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;

            // For example, with a root of 2000 px and a visible height of 1000 + 60 = 1060, the
            // difference is 940. That is more than 500, so the keyboard counts as shown and the
            // height becomes 1060.
            if (heightDifference > (usableHeightSansKeyboard / 4)) {
                softIsShow = true;
                // keyboard probably just became visible
                frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
            } else {
                // keyboard probably just became hidden
                softIsShow = false;
                frameLayoutParams.height = usableHeightSansKeyboard;
            }
            // The relayout fires this listener again, but the height saved next stops it from
            // repeating the work.
            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
            if (stateChangeListener != null) {
                stateChangeListener.stateChange(softIsShow);
            }
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top) + statusbarHeight;
    }

    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusbarHeight = context.getResources().getDimensionPixelSize(resourceId);
        } else {
            // Uses 20 px when the platform dimension resource isn't found.
            statusbarHeight = 20;
        }
        return statusbarHeight;
    }

    public boolean isSoftIsShow() {
        return softIsShow;
    }

    public OnSoftStateChangeListener getStateChangeListener() {
        return stateChangeListener;
    }

    public void setStateChangeListener(OnSoftStateChangeListener stateChangeListener) {
        this.stateChangeListener = stateChangeListener;
    }

    public void setSoftIsShow(boolean softIsShow) {
        this.softIsShow = softIsShow;
    }

    public interface OnSoftStateChangeListener {
        void stateChange(boolean isShow);
    }
}
