/*
 * Decodes real-time packets on a background thread started by the constructor. decode queues each
 * array without blocking, and the thread takes them in arrival order and passes each to an
 * EcgRealDecoder, which reports to the listener given at construction.
 */
package com.garvefen.hp.sensor.decode;

import com.garvefen.hp.utils.ThreadPoolUtils;
import com.garvefen.hp.watch.decode.EcgRealDecoder;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SensorDecoder {
    private EcgRealDecoder mEcgRealDecoder;
    private BlockingQueue<byte[]> mQueue;

    private Thread mThread;
    private boolean mIsRun;

    public SensorDecoder(OnDecodeListener listener) {
        this.mEcgRealDecoder = new EcgRealDecoder(listener);
        this.mQueue = new LinkedBlockingQueue<>();
        startDecodeThread();
    }

    public void decode(byte[] data) {
        mQueue.add(data);
    }

    private void startDecodeThread() {
        mIsRun = true;
        if (mThread == null) {
            mThread = ThreadPoolUtils.getThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (mIsRun) {
                            // take blocks while the queue is empty; an interrupt ends the loop and
                            // clears mIsRun.
                            byte[] data = mQueue.take();
                            mEcgRealDecoder.decode(data);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mIsRun = false;
                }
            }, this.getClass().getSimpleName());
        }
        mThread.start();
    }

    /**
     * Dropping queued packets leaves any packet already taken to finish decoding, after which the
     * decoder state is reset.
     */
    public void reset() {
        mQueue.clear();
        if (mThread == null) {
            startDecodeThread();
        }
        mEcgRealDecoder.reset();
    }

    public interface OnDecodeListener {
        void onDecoded(int ecg, int red, byte[] gyroscope);
    }
}
