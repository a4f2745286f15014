/*
 * An image view meant to float in its own window added through the WindowManager. Dragging it
 * moves that window, and a quick tap opens a DebugDialog as an overlay window. onTouchEvent keeps
 * the last raw touch point between events, so each move shifts the window only by the step since
 * the previous event. The time of the down event decides on release whether the gesture counts as
 * a tap.
 */
package com.garvefen.baseutils.debuger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.view.MotionEvent;
import android.view.WindowManager;

public class DebugView extends AppCompatImageView {

    private final Context context;
    private final WindowManager windowManager;
    /**
     * Last raw screen point of the current gesture, updated after each move.
     */
    private int startX, startY;
    /**
     * Time of the down event, compared against the time of release.
     */
    private long times;

    public DebugView(Context context) {
        super(context);
        this.context = context;
        this.windowManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = (int) event.getRawX();
                startY = (int) event.getRawY();
                times = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:

                //移动中动态设置位置
                int newX = (int) event.getRawX();
                int newY = (int) event.getRawY();
                int nowX = startX;
                int nowY = startY;
                // This cast holds only while the view is attached through the WindowManager with
                // WindowManager.LayoutParams.
                WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) getLayoutParams();
                // Raw screen coordinates are used because the view itself moves; a down at
                // (100,200) followed by a move to (130,190) shifts the window by (+30,-10).
                layoutParams.x += newX - startX;
                layoutParams.y += newY - startY;
                windowManager.updateViewLayout(this, layoutParams);

                // Resetting the anchor makes the next move a delta from this point rather than
                // from the down point, which would compound the offset.
                startX = (int) event.getRawX();
                startY = (int) event.getRawY();

                break;
            case MotionEvent.ACTION_UP:
                // 短按时弹出调试对话框
                if (System.currentTimeMillis() - times < 200) {
                    // From Android O on, overlay windows must use TYPE_APPLICATION_OVERLAY; older
                    // releases use TYPE_SYSTEM_ALERT.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        DebugDialog dialog = new DebugDialog(context);
                        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                        dialog.show();

                    } else {
                        DebugDialog dialog = new DebugDialog(context);
                        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                        dialog.show();

                    }

                }
                break;
            default:
                break;
        }
        // Consuming every event keeps the move and up events coming to this view after the down.
        return true;
    }
}
