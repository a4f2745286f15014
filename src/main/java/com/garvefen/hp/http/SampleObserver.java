/*
 * A base RxJava Observer that lets subclasses implement only onNext, with errors logged through
 * XJKLog.
 */
package com.garvefen.hp.http;

import com.garvefen.hp.logger.XJKLog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * 只需处理 onNext 的 Observer。onSubscribe、onComplete 默认不做事，onError 默认只记录日志；
 * 子类按需重写，并可调用 super。
 */
public abstract class SampleObserver<T> implements Observer<T> {

    private static final String TAG = "SampleObserver";

    /**
     * The Disposable is not kept, so a subclass that must cancel has to override this and store
     * it.
     */
    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public abstract void onNext(T t);

    @Override
    public void onError(Throwable e) {
        // The error is only logged with its stack trace and not rethrown.
        XJKLog.e(TAG, "onError: " + e, e);
    }

    @Override
    public void onComplete() {
    }
}
