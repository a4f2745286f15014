/*
 * Runs a loop that alternates a small and a normal heart icon to mimic a beat. Each pass flips
 * isSmall, posts the visibility swap to the UI thread of a weakly held activity, then sleeps or,
 * if isWait is set, blocks on lock until notifyBeatThread clears it. isRun must be true before
 * start, or run returns at once. Clearing it ends the loop after the current sleep or wait. The
 * small icon shows for a third of beatDuration and the normal one for two thirds.
 */
package com.garvefen.hp.app.main;

import android.app.Activity;
import android.view.View;

import com.garvefen.hp.logger.XJKLog;

import java.lang.ref.WeakReference;

public class HeartBeatThread extends Thread {

    public int beatDuration;
    public View iconNormal;
    public View iconSmall;
    private final Object lock = new Object();
    /**
     * A weak reference lets the activity be collected. Once it is gone, swaps are skipped but the
     * loop keeps running.
     */
    private WeakReference<Activity> mActivity;
    public boolean isRun;
    public boolean isWait;
    public boolean isSmall;

    public HeartBeatThread(Activity activity) {
        mActivity = new WeakReference<>(activity);
    }


   /**
    * Wakes the thread blocked in run, or cancels a wait requested through isWait that has not begun.
    */
   public void notifyBeatThread() {
        synchronized (lock) {
            try {
                isWait = false;
                // Only this thread waits on lock, so a single notify wakes it.
                lock.notify();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void run() {
        while (isRun) {
            // Example: beatDuration 900 gives dura 300. Leaving the small phase doubles it to 600,
            // so small shows 300 ms and normal 600 ms. A beatDuration of 0 falls back to 333 ms, a
            // cycle of about one second.
            int dura = beatDuration / 3;
            if (dura <= 0)
                dura = 1000 / 3;
            if (isSmall)
                dura = dura * 2;
            XJKLog.d("Heart_rate sleep time = ", "===========" + dura);
            isSmall = !isSmall;
           showSmallView(isSmall);

            if (isWait) {

                synchronized (lock) {
                    try {
                        // The loop re-checks after each wake-up and leaves only once
                        // notifyBeatThread has cleared isWait.
                        while (isWait)
                            lock.wait();
                    } catch (InterruptedException | IllegalMonitorStateException e) {
                        e.printStackTrace();
                    } finally {
                        // Cleared even after an interrupt, so the next pass sleeps instead of
                        // waiting again.
                        isWait = false;
                    }

                }

            } else
                try {
                    // An interrupt only logs and the loop goes on. Only isRun stops it.
                    Thread.sleep(dura);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

        }
    }




    /**
     * 切换大小图显示
     */
    private void showSmallView(boolean flag) {
        if (mActivity == null || mActivity.get() == null)
            return;

        mActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                XJKLog.d("animal thread = ", "图片切换开始");
                if (iconSmall != null) {
                    // Exactly one icon is visible: the small one when flag is true, the normal one
                    // otherwise.
                    iconSmall.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
                    XJKLog.d("animal thread = ", "图片切换开始小图片展示");
                }
                if (iconNormal != null) {
                    iconNormal.setVisibility(flag ? View.INVISIBLE : View.VISIBLE);
                    XJKLog.d("animal thread = ", "图片切换开始小大图片展示");
                }
            }
        });

    }


}
