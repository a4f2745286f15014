/*
 * Queues incoming byte chunks and feeds them one at a time to a Decoder on a single background
 * thread started by the constructor. decode therefore returns at once, and chunks are parsed in
 * the order they were added.
 */
package com.garvefen.hp.bt.decode;

import com.garvefen.hp.utils.ThreadPoolUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class MessageDecoder {

    private BlockingQueue<byte[]> mQueue;
    private Decoder mDecoder;
    private boolean mIsRun;

    public MessageDecoder(OnDecodeListener onDecodeListener) {
        mDecoder = new Decoder(onDecodeListener);
        mQueue = new LinkedBlockingQueue<>();
        startDecodeThread();
    }

    public void decode(byte[] data) {
        mQueue.add(data);
    }

    private void startDecodeThread() {
        mIsRun = true;
        Thread thread = ThreadPoolUtils.getThread(new Runnable() {
            @Override
            public void run() {
                byte[] data;
                try {
                    while (mIsRun) {
                        // Blocks until a chunk is queued.
                        data = mQueue.take();
                        mDecoder.decode(data);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mIsRun = false;
            }
        }, getClass().getSimpleName());
        thread.start();
    }

    /**
     * Discards chunks not yet taken and any partial frame held by the decoder.
     */
    public void reset() {
        mQueue.clear();
        mDecoder.reset();
    }

    public void setEmergenceEcg() {
        mDecoder.setEmergenceEcg();
    }

    public interface OnDecodeListener {
        public void onDecoded(byte type, short idx, byte[] data);
    }
}
