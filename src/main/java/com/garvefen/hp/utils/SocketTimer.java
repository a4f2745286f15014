/*
 * Runs a single background loop that calls a shared callback about every period milliseconds until
 * stopped. Waiting is done by Selector.select(period) on a selector with no registered channels,
 * so each pass blocks for up to the period. stopTimer clears the run flag and the thread
 * reference. The generation counter makes a loop left over from an earlier start exit once a later
 * start has begun. The callback runs on the timer thread and is read afresh on every tick.
 */
package com.garvefen.hp.utils;

import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class SocketTimer {
    private static volatile boolean    inRun    = false;
    private static volatile int sGeneration = 0;
    static Thread     mTimerThread;
    private static TimerCallBack mTimerCallback;

    public static void startTimer(final long period) {
        if(mTimerThread == null) {
            // Each start gets its own number. After start, stop and start again, the old loop sees
            // generation 1 against 2 and ends, even though the new thread has set inRun back to
            // true.
            final int generation = ++sGeneration;
            mTimerThread = ThreadPoolUtils.getThread(new Runnable() {
                @Override
                public void run() {
                    inRun = true;
                    SocketChannel socketChannel = null;
                    Selector selector = null;
                    try {
                        socketChannel = SocketChannel.open();
                        socketChannel.configureBlocking(true);
                        selector = Selector.open();
                        while (inRun && generation == sGeneration) {
                            selector.select(period);
                            if(mTimerCallback != null) {
                                mTimerCallback.onTimeOut();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        FileUtils.closeStream(selector);
                        FileUtils.closeStream(socketChannel);
                    }
                }
            });
            mTimerThread.setPriority(Thread.MAX_PRIORITY);
            mTimerThread.start();
        }
    }

    public static void stopTimer() {
        inRun = false;
        mTimerThread = null;
    }

    public static void setCallback(TimerCallBack timerCallback) {
        mTimerCallback = timerCallback;
    }

    public interface TimerCallBack {
        void onTimeOut();
    }

}
