/*
 * Runs add animations itself with an ObjectAnimator on the item's alpha and leaves remove, move
 * and change to DefaultItemAnimator. Running add animators are kept in mAddAnimators, and
 * isRunning counts them. The end callback removes the holder from the map and then sends the
 * add-finished event, plus the all-finished event once nothing else is running. Because the entry
 * is removed first, each holder finishes only once.
 */
package com.garvefen.hp.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.support.annotation.NonNull;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * 列表条目动画：新加入的条目闪烁着出现（透明度 0 → 1 → 0.3 → 1），
 * 移除、移动、变化沿用默认动画。
 */
public class AnimatorTwinkle extends DefaultItemAnimator {

    private static final long TWINKLE_DURATION = 600;

    /**
     * Holders whose twinkle is still running, mapped to their animator. endAnimation and
     * endAnimations look up the animators here.
     */
    private final Map<RecyclerView.ViewHolder, Animator> mAddAnimators = new HashMap<>();

    @Override
    public boolean animateAdd(final RecyclerView.ViewHolder holder) {
        // Ends any animation already on this holder so it does not compete with the new alpha
        // animation.
        endAnimation(holder);
        final View view = holder.itemView;
        view.setAlpha(0f);
        // The four values are evenly spaced over 600 ms, so each of the three steps takes about
        // 200 ms.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f, 0.3f, 1f);
        animator.setDuration(TWINKLE_DURATION);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                dispatchAddStarting(holder);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setAlpha(1f);
                // 先移出，再通知结束，这样 isRunning 在回调里已经是最新状态
                if (mAddAnimators.remove(holder) != null) {
                    dispatchAddFinished(holder);
                    dispatchFinishedWhenDone();
                }
            }
        });
        mAddAnimators.put(holder, animator);
        animator.start();
        // 动画已直接开始，不需要 runPendingAnimations
        return false;
    }

    @Override
    public void endAnimation(@NonNull RecyclerView.ViewHolder item) {
        Animator animator = mAddAnimators.get(item);
        if (animator != null) {
            // end() 会走 onAnimationEnd，在那里通知结束
            animator.end();
        }
        super.endAnimation(item);
    }

    @Override
    public void endAnimations() {
        // Iterates over a copy because end() runs onAnimationEnd, which removes entries from the
        // map.
        for (Animator animator : new HashMap<>(mAddAnimators).values()) {
            animator.end();
        }
        super.endAnimations();
    }

    @Override
    public boolean isRunning() {
        // Add animations never go through the pending lists of the base class, so they are counted
        // here.
        return !mAddAnimators.isEmpty() || super.isRunning();
    }

    private void dispatchFinishedWhenDone() {
        if (!isRunning()) {
            dispatchAnimationsFinished();
        }
    }
}
