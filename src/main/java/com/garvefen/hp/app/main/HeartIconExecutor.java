/*
 * Pulses one view between half and full scale every 500 ms, using an RxJava interval observed on
 * the main thread. start does nothing while a live subscription exists. stop disposes it and
 * restores full scale. Both assert the main thread.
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
 * 心跳图标动画
 */
class HeartIconExecutor {
    private View mView;
    private Disposable mDisposable;

    HeartIconExecutor(View view){
        mView = view;
    }

    void start() {
        ThreadUtils.assertMainThread();
        if (     mDisposable != null && !mDisposable.isDisposed())
            return;
        interval();
    }

    synchronized void stop() {
        ThreadUtils.assertMainThread();
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
            // Passing false sets scale 1.0, so the view stops at full size.
            scaleView(false);
        }
    }

    /**
     * 定时
     */
    private void interval() {
        mDisposable = Observable.interval(0, 500, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    // Each subscription gets a fresh flag, so every start begins with the tick at
                    // 0 ms, which shrinks the view to 0.5.
                    boolean flag = true;

                    @Override
                    public void accept(Long aLong) throws Exception {
                        flag = scaleView(flag);
                    }
                });
    }


    /**
     * Returns the flag for the next tick. true scales to 0.5 and returns false; false scales to
     * 1.0 and returns true.
     */
    private boolean scaleView(boolean flag){
        float scale = flag ? 0.5f : 1.f;
        mView.setScaleX(scale);
        mView.setScaleY(scale);
        return !flag;
    }
}
