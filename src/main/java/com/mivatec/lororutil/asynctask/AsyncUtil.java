package com.mivatec.lororutil.asynctask;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台执行、主线程回调：doBack()在后台线程执行，其返回值交给主线程的result()
 */
public class AsyncUtil {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static <T> void excute(final Excute<T> excute) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final T data = excute.doBack();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        excute.result(data);
                    }
                });
            }
        });
    }

    public interface Excute<T> {

        /**
         * 后台线程执行
         */
        T doBack();

        /**
         * 主线程收到doBack()的返回值
         */
        void result(T data);
    }
}
