/*
 * Runs one background thread that takes filter jobs from a priority queue, runs a fresh ECG data
 * filter on each job's file with output written to a path derived from the input path, and reports
 * the boolean result to the listener given at construction. put feeds the queue from any thread,
 * while pause and resume gate the loop through this object's monitor. The constructor starts the
 * thread, so jobs are processed as soon as they are queued, and stop ends the loop by clearing the
 * run flag and interrupting the thread.
 */
package com.garvefen.hp.sensor.worker;

import com.garvefen.hp.entity.SensorFileInfo;
import com.garvefen.hp.sensor.FileInfo;
import com.garvefen.hp.utils.ThreadPoolUtils;
import com.garvefen.hp.watch.decode.ECGECGDataFilter;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

public class FilterWorker implements Runnable {
    public static final String TAG = "FilterWorker";
    private Thread mThread;
    private PriorityBlockingQueue<Worker> mFilterQueue; // 过滤队列
    private ECGECGDataFilter mDataFilter;
    private volatile boolean mIsRun;
    private volatile boolean mIsPause;
    private final OnFilterListener mOnFilterListener;

    public FilterWorker(OnFilterListener listener) {
        this.mOnFilterListener = listener;
        initDecodeThread();
    }

    private void initDecodeThread() {
        mIsRun = true;
        // Lower level is taken first: jobs queued with levels 2 and 0 come out as 0, then 2; the
        // capacity 10 is only the starting size.
        mFilterQueue = new PriorityBlockingQueue<>(10, new Comparator<Worker>() {
            @Override
            public int compare(Worker o1, Worker o2) {
                return o1.level - o2.level;
            }
        });

        if (mThread == null)
            mThread = ThreadPoolUtils.getThread(this, "Thread-" + TAG);

        mThread.start();
    }

    @Override
    public void run() {
        while (mIsRun) {
            Worker worker = null;
            try {
                // take blocks until a job arrives; on interrupt worker stays null and the loop
                // re-checks mIsRun, which is how stop ends it.
                worker = mFilterQueue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The pause check comes after take, so a job dequeued while paused is held and run
            // only after resume.
            if (mIsPause) {
                synchronized (this) {
                    try {
                        // Looping on the flag rechecks after every wakeup; resume clears it before
                        // notify so the waiter sees false.
                        while (mIsPause)
                            this.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (worker != null) {
                if (worker.info != null) {
                    worker(worker);
                }
            }
        }
    }

    private void worker(Worker worker) {
        // Kept in the field so pause, on another thread, can stop a filter that is still running.
        mDataFilter = new ECGECGDataFilter();
        SensorFileInfo info = worker.info;
        String outPath = FileInfo.getEcgPathByFileHead(info.path);
        mDataFilter.setOutPut(outPath);

        if (!mDataFilter.filter(info.path))
            mOnFilterListener.onFinished(info, false);
        else
            mOnFilterListener.onFinished(info, true);

        // Cleared so a later pause does not call stop on a filter that has already finished.
        mDataFilter = null;
    }

    public void put(Worker worker) {
        mFilterQueue.put(worker);
    }

    public void pause() {
        mIsPause = true;
        // Copied to a local because the worker thread may null the field between the check and the
        // call.
        ECGECGDataFilter filter = mDataFilter;
        if (filter != null)
            filter.stop();
    }

    public void resume() {
        mIsPause = false;
        synchronized (this) {
            this.notify();
        }
    }

    public void stop() {
        // Does nothing once the thread has ended; the thread is created only in the constructor,
        // so a stopped worker cannot be restarted.
        if (mThread != null && mThread.isAlive()) {
            mIsRun = false;
            mThread.interrupt();
            mThread = null;
        }
    }

    public static class Worker {
        public SensorFileInfo info;
        public int level = 0;

        public Worker(SensorFileInfo info, int level) {
            this.level = level;
            this.info = info;
        }
    }

    public interface OnFilterListener {
        void onFinished(final SensorFileInfo info, boolean success);
    }
}
