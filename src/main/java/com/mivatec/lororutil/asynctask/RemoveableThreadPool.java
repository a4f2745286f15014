package com.mivatec.lororutil.asynctask;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 固定线程数的任务池，任务按提交顺序排队执行（单线程时严格串行）。
 * 每个任务执行完后，执行它的线程先等待delay毫秒再取下一个任务。空闲的线程会退出，有任务时再创建。
 */
public class RemoveableThreadPool {

    private static final AtomicInteger POOL_NUMBER = new AtomicInteger();

    private final ThreadPoolExecutor executor;

    protected volatile int delay;

    public RemoveableThreadPool(int threadCount) {
        final String prefix = "RemoveableThreadPool-" + POOL_NUMBER.incrementAndGet() + "-";
        executor = new ThreadPoolExecutor(threadCount, threadCount, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, prefix + count.incrementAndGet());
            }
        });
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * 提交任务
     */
    public void excute(final Runnable runnable) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } finally {
                    int wait = delay;
                    if (wait > 0) {
                        try {
                            Thread.sleep(wait);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            }
        });
    }
}
