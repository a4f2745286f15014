/*
 * Wraps one float ValueAnimator that runs from a start value to an end value over a set duration,
 * and forwards its frames and its end to two small callback interfaces. setValueAnimator must be
 * called first, because the add methods use the field without a null check; startAnimator instead
 * skips the start when no animator is set. Listeners attach to whichever animator is current when
 * they are added.
 */
package com.garvefen.hp.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

/**
 * 数值动画封装：setValueAnimator 新建一个 from -> to 的动画，之后添加的监听都挂在这个动画上
 */
public class AnimUtil {

    private ValueAnimator valueAnimator;

    /**
     * 新建动画，替换之前的动画（之前添加的监听随旧动画一起丢弃）
     */
    public void setValueAnimator(float from, float to, long duration) {
        valueAnimator = ValueAnimator.ofFloat(from, to);
        valueAnimator.setDuration(duration);
    }

    public void addUpdateListener(final UpdateListener updateListener) {
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The cast to Float holds because an ofFloat animator reports Float values.
                updateListener.progress((Float) animation.getAnimatedValue());
            }
        });
    }

    public void addEndListener(final EndLintener endLintener) {
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                endLintener.endUpdate(animation);
            }
        });
    }

    public void startAnimator() {
        if (valueAnimator != null) {
            valueAnimator.start();
        }
    }

    public interface UpdateListener {
        /**
         * @param progress 当前动画值（from 到 to 之间）
         */
        void progress(float progress);
    }

    public interface EndLintener {
        void endUpdate(Animator animator);
    }
}
