/*
 * Wraps CountDownTimer and forwards each tick and the finish to an optional OnCountDownTimer
 * listener. onFinish cancels the timer first, so calling it directly ends the countdown early.
 */
package com.garvefen.hp.common;

import android.os.CountDownTimer;

/**
 * 倒计时（如获取验证码后的冷却）：每个间隔回调 onTick，结束时回调 onFinish，都转给 OnCountDownTimer。
 * 须在有 Looper 的线程（主线程）创建。
 */
public class CrCountDownTimer extends CountDownTimer {

    /**
     * This may be null, and both callbacks check it before forwarding.
     */
    private OnCountDownTimer mOnCountDownTimer;

    /**
     * @param millisInFuture    总时长（毫秒）
     * @param countDownInterval 回调间隔（毫秒）
     */
    public CrCountDownTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    public void setOnCountDownTimer(OnCountDownTimer listener) {
        this.mOnCountDownTimer = listener;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (mOnCountDownTimer != null) {
            mOnCountDownTimer.onTick(millisUntilFinished);
        }
    }

    /**
     * 倒计时结束；也可直接调用来提前结束，此时停止后续的 onTick
     */
    @Override
    public void onFinish() {
        // cancel runs before the listener, so a listener that restarts the timer with start is not
        // cancelled afterwards.
        cancel();
        if (mOnCountDownTimer != null) {
            mOnCountDownTimer.onFinish();
        }
    }

    public interface OnCountDownTimer {
        void onTick(long millisUntilFinished);

        void onFinish();
    }
}
