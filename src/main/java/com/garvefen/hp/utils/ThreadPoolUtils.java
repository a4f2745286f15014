/*
 * Runs work on one shared executor, or hands out unstarted threads. Pool threads and the unnamed
 * getThread share COUNT, so the numbers in their generated names never repeat.
 */
package com.garvefen.hp.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程工具：execute 交给共享线程池执行；getThread 只创建线程，由调用方 start
 */
public class ThreadPoolUtils {

    private static final AtomicInteger COUNT = new AtomicInteger();

    /**
     * 按需创建线程，空闲 60 秒后回收
     */
    private static final ExecutorService EXECUTOR = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
            60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "ThreadPoolUtils-" + COUNT.incrementAndGet());
        }
    });

    private ThreadPoolUtils() {
    }

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }

    /**
     * @return 未启动的新线程
     */
    public static Thread getThread(Runnable runnable) {
        return new Thread(runnable, "ThreadPoolUtils-thread-" + COUNT.incrementAndGet());
    }

    /**
     * @return 未启动的新线程，名称为 name
     */
    public static Thread getThread(Runnable runnable, String name) {
        return new Thread(runnable, name);
    }
}
