/*
 * Runnable base for Handler posts that holds its Activity only weakly and calls safeRun only while
 * that Activity is still alive and not finishing.
 */
package com.garvefen.hp.utils;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * 供 Handler 投递的 Runnable：只弱引用所属 Activity，
 * Activity 已回收、正在结束或已销毁时不再执行 safeRun。
 */
public abstract class SafetyHandlerRunnable implements Runnable {

    private final WeakReference<Activity> mOwner;

    public SafetyHandlerRunnable(Activity owner) {
        mOwner = new WeakReference<>(owner);
    }

    @Override
    public final void run() {
        Activity activity = mOwner.get();
        // Without this check a queued runnable could run against an Activity that is being torn
        // down. run is final, so subclasses cannot skip it.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        safeRun();
    }

    public abstract void safeRun();
}
