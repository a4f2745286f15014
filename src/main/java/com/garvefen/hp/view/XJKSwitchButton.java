/*
 * A custom-drawn on/off switch: a pill-shaped background whose colour follows the checked state,
 * and a white knob whose horizontal place is mPosition, from 0 (left) to 1 (right). Changing the
 * checked state while attached and laid out starts a Handler loop that moves mPosition a fixed
 * step every 15 ms until it reaches the target. Otherwise the knob jumps there at once. Detaching
 * from the window cancels any pending animation message.
 */
package com.garvefen.hp.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.CompoundButton;

/**
 * 自定义开关按钮（a switch button control for android like the control in IOS system）
 *
 */
public class XJKSwitchButton extends CompoundButton {
    /**
     * 开关关闭时的背景色
     */
    private final static int SWITCH_UNCHECKED_BG = 0xFF_78_78_78;
    /**
     * 开关打开时的背景色
     */
    private final static int SWITCH_CHECKED_BG = 0xFF_36_8C_E1;
    /**
     * 开关的颜色
     */
    private final static int SWITCH_COLOR = Color.WHITE;
    /**
     * 动画刷新间隔
     */
    private final static int REFRESH_INTERVAL = 15;
    /**
     * 每次刷新移动的比例
     */
    private final static float REFRESH_TIMES = 0.15f;
    /**
     * 开关圆点的边距
     */
    private final static int SWITCH_MARGIN = 2;
    /**
     * Shared by both drawing steps; onDraw sets its colour before each shape.
     */
    private Paint mPaint;
    private RectF mBackgroundRectF;
    /**
     * 开关相对父控件的边距
     */
    private int mSwitchMargin;
    /**
     * 开关的背景色
     */
    private int mBackground;
    /**
     * 动画刷新代理
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        // One animation tick moves the knob 0.15 toward the current checked side and clamps it to
        // 0..1. From 0 to 1 that takes 7 ticks (0.90 after 6, then 1.05 clamped to 1), about 105
        // ms.
        @Override
        public void handleMessage(Message msg) {
            invalidate();
            // The direction is read on every tick, so toggling during an animation turns the knob
            // around from wherever it is.
            float times = isChecked() ? REFRESH_TIMES : -REFRESH_TIMES;
            mPosition += times;
            if (mPosition > 1) {
                mPosition = 1;
            } else if (mPosition < 0) {
                mPosition = 0;
            }
            invalidate();
            // The loop ends only once the knob reaches the end that matches the current checked
            // state.
            if (checkOverPosition()) {
                // 如果已经是最终位置了
                // 不重复进行绘制了
            } else {
                // 进行下一次的绘制
                sendEmptyMessageDelayed(0, REFRESH_INTERVAL);
            }
        }

        /**
         * 检测有没有完成动画
         *
         * @return 如果完成了则返回true，没有则返回false
         */
        private boolean checkOverPosition() {
            boolean overPosition = false;
            if (isChecked() && mPosition >= 1) {
                overPosition = true;
            } else if (!isChecked() && mPosition <= 0) {
                overPosition = true;
            }
            return overPosition;
        }
    };
    /**
     * 当前圆形的位置
     */
    private float mPosition;

    public XJKSwitchButton(Context context) {
        this(context, null);
    }

    public XJKSwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XJKSwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mBackgroundRectF = new RectF();
        // The knob radius is reduced by this margin, so a ring of background shows around it.
        mSwitchMargin = dp2px(SWITCH_MARGIN);
        // Background colour and knob position are set to match the initial checked state without
        // animating.
        mBackground = getBackground(isChecked());
        mPosition = getPosition(isChecked());
        setClickable(true);
    }

    /**
     * 设置小圆圈的位置
     *
     * @param position 位置比例
     */
    protected void setPosition(float position) {
        mPosition = position;
        invalidate();
    }

    /**
     * 取消动画
     */
    protected void cancelAnimate() {
        // All ticks use message code 0, so removing code 0 stops the loop.
        if (mHandler != null) {
            mHandler.removeMessages(0);
        }
    }

    /**
     * 开始动画效果
     */
    private void animateToCheckedState() {
        // Clearing pending ticks before sending a new one keeps only one chain of ticks running.
        if (mHandler != null) {
            mHandler.removeMessages(0);
            mHandler.sendEmptyMessage(0);
        }
    }

    private int dp2px(int dp) {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, dm);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();
        int width = getWidth();
        // 画背景
        mBackgroundRectF.set(0, 0, width, height);
        mPaint.setColor(mBackground);
        // Both corner radii are half the height, which makes the background a pill.
        canvas.drawRoundRect(mBackgroundRectF, height / 2, height / 2, mPaint);
        // 画开关
        mPaint.setColor(SWITCH_COLOR);
        // The knob centre goes from height/2 at position 0 to width - height/2 at position 1. For
        // width 50 and height 30, x goes from 15 to 35 with radius 15 minus the margin.
        canvas.drawCircle(height / 2 + (width - height) * mPosition, height / 2, height / 2
                - mSwitchMargin, mPaint);
        super.onDraw(canvas);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        mBackground = getBackground(isChecked());
        // Before the view is attached or laid out there is nothing to animate, so the knob is
        // placed directly at the target.
        if (getWindowToken() == null || !ViewCompat.isLaidOut(this)) {
            cancelAnimate();
            setPosition(getPosition(checked));
        } else {
            animateToCheckedState();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelAnimate();
        super.onDetachedFromWindow();
    }

    /**
     * 获取背景色
     *
     * @param isChecked 是否选中
     * @return 对应颜色
     */
    private int getBackground(boolean isChecked) {
        return isChecked ? SWITCH_CHECKED_BG : SWITCH_UNCHECKED_BG;
    }

    /**
     * 获取小圆点位置
     *
     * @param isChecked 是否选中
     * @return 对应位置，为一个比例
     */
    private int getPosition(boolean isChecked) {
        // Returns 0 or 1, which is stored in the float mPosition as an end of its range.
        return isChecked ? 1 : 0;
    }

}
