/*
 * Animates a row of views by enlarging and disabling one at a time, moving to the next every 500
 * ms. Each tick first restores the previously highlighted view, then highlights the one at index
 * and advances index with wrap-around. start is a no-op while the subscription is alive. stop
 * disposes it, resets index and restores the last highlighted view. Both must run on the main
 * thread.
 */
package com.garvefen.hp.app.main;

import android.view.View;

import com.garvefen.hp.utils.ThreadUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

/**
 * 蓝牙连接动画
 */
public class BTConnectIndicatorExecutor {
    private View[] mViews;
    /**
     * Position of the next view to highlight. It wraps to 0 after the last view.
     */
    private int index = 0;
    /**
     * The view currently highlighted. It is restored on the next tick or in stop.
     */
    private View mView;
    private Disposable mDisposable;

    BTConnectIndicatorExecutor(View... views) {
        mViews = views;
    }

    boolean isRun() {
        return mDisposable != null && !mDisposable.isDisposed();
    }

    synchronized void start() {
        ThreadUtils.assertMainThread();
        if (isRun())
            return;
        interval();
    }

    synchronized void stop() {
        ThreadUtils.assertMainThread();
        if (mDisposable != null) {
            mDisposable.dispose();

            index = 0;
            request(mView, false);
        }
    }

    private void request(View view, boolean flag) {
        if (view == null) return;
        // The highlighted state is 1.42x scale and disabled. The normal state is 1.0 scale and
        // enabled.
        float scale = flag ? 1.42f : 1.f;
        view.setEnabled(!flag);
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    /**
     * 定时
     */
    private void interval() {
        // The first tick fires immediately (delay 0), then every 500 ms. Ticks are observed on the
        // main thread, so view changes happen there.
        mDisposable = Observable.interval(0, 500, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        request(mView, false);
                        mView = mViews[index];
                        request(mView, true);

                        // With three views, the index runs 0, 1, 2, 0, …, highlighting each for
                        // 500 ms in turn.
                        if (++index >= mViews.length)
                            index = 0;
                    }
                });
    }
}
