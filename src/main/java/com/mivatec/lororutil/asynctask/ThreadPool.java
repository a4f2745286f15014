package com.mivatec.lororutil.asynctask;

/**
 * 可设置任务间隔的任务池
 */
public class ThreadPool extends RemoveableThreadPool {

    public ThreadPool(int threadCount) {
        super(threadCount);
    }

    /**
     * @param delay 一个任务执行完后到同一线程执行下一个任务之间的间隔（毫秒），默认0
     */
    public void setDelay(int delay) {
        this.delay = delay;
    }
}
