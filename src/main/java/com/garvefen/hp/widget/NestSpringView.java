/*
 * A refresh layout that decides, for each touch gesture, whether to take the touch stream away
 * from its children, using list positions reported by a ScrollCallback. A down event records y and
 * resets the decision. Each move compares the current y with the down y. An up event clears the
 * decision again.
 */
package com.garvefen.hp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;

public class NestSpringView extends SmartRefreshLayout {
    private boolean isIntercept;//是否拦截事件
    private int yDown, yMove;
    private ScrollCallback mCallback;

    public NestSpringView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollCallback(ScrollCallback callback) {
        mCallback = callback;
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        int y = (int) e.getY();

        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                yDown = y;
                isIntercept = false;
                break;
            case MotionEvent.ACTION_MOVE:
                yMove = y;
                // A negative delta is an upward swipe and is intercepted only when the push
                // position is 0; a downward swipe is intercepted only when the pull position is 0.
                // For example, down at 500 and move at 460 gives -40: with push position 0 the
                // layout takes the gesture, with 3 the child keeps it. A zero delta keeps the
                // previous decision.
                if (yMove - yDown < 0 && getListPushPos() == 0) {
                    isIntercept = true;
                } else if ((yMove - yDown) < 0 && getListPushPos() > 0) {
                    isIntercept = false;
                } else if ((yMove - yDown) > 0 && getListPos() == 0) {
                    isIntercept = true;
                } else if ((yMove - yDown) > 0 && getListPos() > 0) {
                    isIntercept = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                isIntercept = false;
                break;
        }


        return isIntercept;
    }


    /**
     * Without a callback both positions are 1, so moves are never intercepted.
     */
    private int getListPushPos() {
        if (mCallback != null) {
            return mCallback.getListPushPos();
        } else {
            return 1;
        }
    }

    private int getListPos() {
        if (mCallback != null) {
            return mCallback.getListPullPos();
        } else {
            return 1;
        }
    }

    public interface ScrollCallback {
        int getListPushPos();

        int getListPullPos();
    }
}
