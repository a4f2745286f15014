/*
 * Checks that code runs on the Android main thread, and logs the current thread's call stack for
 * debugging.
 */
package com.garvefen.hp.utils;

import android.os.Looper;
import android.util.Log;

/**
 * 线程检查与调试
 */
public class ThreadUtils {

    private ThreadUtils() {
    }

    /**
     * 不在主线程调用时抛出 IllegalStateException
     */
    public static void assertMainThread() {
        // A thread without a Looper gets null from myLooper, which differs from the main Looper,
        // so such a thread also throws.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("must be called on the main thread, current: "
                    + Thread.currentThread().getName());
        }
    }

    /**
     * 以 tag 打印当前线程的调用栈
     */
    public static void printThreadStackTrace(String tag) {
        // new Throwable captures the stack where it is created, so the top frame shown is this
        // method.
        Log.d(tag, "thread " + Thread.currentThread().getName() + " stack:\n"
                + Log.getStackTraceString(new Throwable()));
    }
}
