/*
 * Passes items put from any thread, in order, to one callback on a worker thread. put adds to an
 * unbounded deque, and the worker made by start takes items one at a time for OnNewData. stop
 * clears pending items before interrupting the worker, so undelivered data is dropped. start calls
 * stop first, so a restart discards anything still queued.
 */
package com.garvefen.hp.utils;

import android.support.annotation.NonNull;

import com.garvefen.hp.logger.XJKLog;

import java.util.concurrent.LinkedBlockingDeque;

public class BlockingDequeThread<T> implements Runnable{
    private final static String TAG = "BlockingDequeThread";
    private final LinkedBlockingDeque<T> blockingDeque = new LinkedBlockingDeque<>();
    private OnNewData<T> onNewData;
    private Thread thread;

    public BlockingDequeThread() {
    }

    @Override
    public void run() {
        while (true) {
            try {
                // take blocks until an item arrives. The interrupt sent by stop lands here and
                // ends the loop, and with it the thread.
                T t = blockingDeque.take();
                if (onNewData != null){
                    onNewData.onData(t);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Items put while no worker exists stay queued and are delivered after the next start, because
     * stop clears the deque only when a thread is set.
     */
    public void put(T t) {
        try {
            blockingDeque.put(t);
            XJKLog.e(TAG,"放入数据:" + t + " thread:" + isRunning());
        } catch (InterruptedException e) {
            e.printStackTrace();
            XJKLog.e(TAG,"放入数据错误:" + t + " e:" + e.toString());
        }
    }

    public void start(@NonNull OnNewData<T> onNewData) {
        stop();
        this.onNewData = onNewData;
        this.thread = ThreadPoolUtils.getThread(this);
        this.thread.start();
        XJKLog.e(TAG,"开启");
    }

    public void stop() {
        if (this.thread != null) {
            blockingDeque.clear();
            this.thread.interrupt();
            this.thread = null;
        }
        XJKLog.e(TAG,"关闭");
    }

    public boolean isRunning() {
        return this.thread != null && this.thread.isAlive();
    }

    public interface OnNewData<T>{
        void onData(T t);
    }
}
