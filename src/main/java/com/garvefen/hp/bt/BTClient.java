/*
 * Runs two-way byte I/O over an open Bluetooth socket. open takes the socket streams and starts a
 * high-priority read thread, which hands each chunk to the listener. It also starts a write
 * thread, which drains a blocking queue filled by put. A separate handler thread writes one-byte
 * acknowledgements, and mLock keeps those and queued writes from writing to the stream at the same
 * time. An I/O failure on either side calls destroy, which stops both workers and closes the
 * socket, then reports closed to the listener.
 */
package com.garvefen.hp.bt;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.ArrayUtils;
import com.garvefen.hp.utils.ThreadPoolUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BTClient {

    private static final String TAG = "BtSocket";

    /**
     * received runs on the read thread, and closed runs on whichever thread hit the failure. open
     * runs on the thread that called open().
     */
    public interface BTSocketListener {
        void open();

        void received(byte[] received);

        void closed();
    }

    /**
     * Regex over Arrays.toString output that matches either of two byte runs; it is used only for
     * debug logging.
     */
    private static final String PATTERN_CALL_RECEIVED = "20, 0, 3," + "|" + "20, 1, 3,";

    private static final String NAME_READ_THREAD = "BtSocket-Read";
    private static final String NAME_WRITE_THREAD = "BtSocket-Write";

    private InputStream mInputStream;
    private OutputStream mOutputStream;

    private BluetoothSocket mBluetoothSocket;
    private BlockingQueue<byte[]> mWriteQueue;

    private final Object mLock = new Object();
    private final BTSocketListener mListener;

    /**
     * Loop flags for the two workers. Each start method returns early while its flag is set, so a
     * worker is started at most once until it is stopped.
     */
    private boolean mIsRunReadWorker;
    private boolean mIsRunWriteWorker;
    /**
     * Handler on the bt_opt thread. Acknowledgement bytes are written from this thread rather than
     * from the read loop.
     */
    final Handler mHandler;

    private long mLastTime;

    public BTClient(BluetoothSocket bluetoothSocket, BTSocketListener listener) {
        mBluetoothSocket = bluetoothSocket;
        mListener = listener;
        HandlerThread handlerThread = new HandlerThread("bt_opt");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Open io stream from socket
     */
    public void open() {
        Log.i(TAG, "open stream for bluetooth");
        try {
            mInputStream = mBluetoothSocket.getInputStream();
            mOutputStream = mBluetoothSocket.getOutputStream();
            startReadWorker();
            startWriteWorker();
            mListener.open();
            // Set only after everything above succeeds. A failed open leaves it false, so the
            // destroy in the catch only quits the handler thread.
            isAlive = true;
        } catch (IOException e) {
            Log.e(TAG, "e:", e);
            try {
                // The socket is closed here directly because destroy skips closeSocket while
                // isAlive is false.
                mBluetoothSocket.close();
            } catch (IOException ignored) {
            }
            destroy();
            callDisconnected();
        }
    }

    private boolean isAlive = false;

    /**
     * Destroy io stream and socket
     */
    public synchronized void destroy() {
        // Stream and socket teardown runs only while isAlive is true and clears it, so later calls
        // do not repeat it. The handler thread is quit on every call.
        Log.e(TAG, "destroy is called");
        // Once the looper quits, later posts to mHandler are dropped, so no further
        // acknowledgement bytes are sent.
        mHandler.getLooper().quit();
        if (isAlive) {
            stopReadWorker();
            stopWriteWorker();
            closeSocket();
            isAlive = false;
        }
    }


    public boolean isAlive() {
        return isAlive;
    }

    /**
     * Put data to write queue
     *
     * @param data data to write
     */
    public void put(byte[] data) {
        // Data is dropped silently before open creates the queue, and again after the write worker
        // exits and clears it.
        if (mWriteQueue == null || data == null) return;
        try {
            // The queue is unbounded, so put returns without waiting for the write thread.
            mWriteQueue.put(data);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private boolean write(byte[] data) {
        try {
            // Shares mLock with sendData so a queued packet and an acknowledgement byte are never
            // written at the same time. A null stream after stopWriteWorker makes this return
            // false.
            synchronized (mLock) {
                if (mOutputStream != null) {
                    mOutputStream.write(data);
                    // This is a reference comparison, so it logs only when the exact array
                    // instances held by BTController are written, not arrays with equal contents.
                    if (BTController.sendAuthDataType2 == data || BTController.sendAuthDataType25 == data) {
                        XJKLog.i(TAG, "用于定位蓝牙连接问题 BTClient.write将数据写入socket流: " + Arrays.toString(data));
                    }
                    Log.i(TAG, "11111 write length:" + data.length + " queue:" + mWriteQueue.size());
                    return true;
                }
                return false;
            }
        } catch (IOException e) {
            Log.e(TAG, "e:", e);
            // A write failure ends the whole connection, not just this packet.
            destroy();
            callDisconnected();
            return false;
        }
    }

    private void startReadWorker() {
        if (mIsRunReadWorker) {
            return;
        }
        mIsRunReadWorker = true;
        Thread readWorker = ThreadPoolUtils.getThread(new Runnable() {
            @Override
            public void run() {
                // One 2048-byte buffer is reused across reads. Each chunk is copied to its exact
                // length first, so later reads never overwrite data a listener holds; a 5-byte
                // read yields a 5-element array.
                byte[] buff = new byte[1024 * 2];
                int len;
                XJKLog.i(TAG, "read worker started");
                // destroy clears both the flag and mInputStream, so either one ends the loop on
                // its next check.
                while (mIsRunReadWorker && mInputStream != null) {
                    try {
                        len = mInputStream.read(buff);
                        if (len != -1) {
                            byte[] temp = Arrays.copyOf(buff, len);
                            if (XJKApplication.debug) {
                                Log.i(TAG, "read len=" + len + ":" + ArrayUtils.toHexString(temp));

                                long mCurrentTime = System.currentTimeMillis();
                                int time = (int) (mCurrentTime - mLastTime);
                                Log.i("Debug_ecg", "btclient  time diff " + time + " len " + len + " write queue:" + mWriteQueue.size());
                                mLastTime = mCurrentTime;
                            }
                            // ECG connection type: acknowledge each received chunk with one byte
                            if (currentType == 22) {
                                // The reply byte is written on the handler thread, not the read
                                // thread. Type 22 comes from setCurrentType.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendData(sendBytes);
                                    }
                                });
                            }
                            callReceived(temp);
                        } else {
                            XJKLog.i(TAG, "read length = -1, finish");
                            // A stream that destroy() ended is not reported as a disconnect.
                            if (mIsRunReadWorker) {
                                destroy();
                                callDisconnected();
                            }
                            break;
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "e:", e);
                        XJKLog.i(TAG, "read exception");
                        // When the client was alive, destroy clears the loop flag, so the worker
                        // exits at the next check instead of retrying the read.
                        destroy();
                        callDisconnected();
                    }
                }
                XJKLog.i(TAG, "read worker stopped");
            }
        }, NAME_READ_THREAD);
        readWorker.setPriority(Thread.MAX_PRIORITY);
        readWorker.start();
    }

    /**
     * Starts at Integer.MAX_VALUE, so the read loop sends no acknowledgement until setCurrentType
     * sets 22.
     */
    private int currentType = Integer.MAX_VALUE;

    public void setCurrentType(int currentType) {
        this.currentType = currentType;
    }

    private int ecgHeadPos(byte[] array) {
        for (int i = 0; i < array.length - 10; i++) {
            if ((array[i] == (byte) 0x80) && (array[i + 1] == (byte) 0x81))
                if ((array[i + 2] == (byte) 0x7e) && (array[i + 3] == (byte) 0x7f))
                    if ((array[i + 8] == 0x14) && (array[i + 9] == 0) && (array[i + 10] == 0x03))
                        return i + 2;
        }
        return -1;
    }

    /**
     * Static single-byte payload shared by every instance and written as-is by sendData, so it
     * must not be modified.
     */
    static byte[] sendBytes = new byte[1];

    static {
        sendBytes[0] = 0x61;
    }

    /**
     * Writes directly under mLock, bypassing the queue. Failures are only printed and, unlike in
     * write, do not tear down the connection.
     */
    private void sendData(byte[] data) {
        synchronized (mLock) {
            if (mOutputStream != null) {
                try {
                    mOutputStream.write(data);
                    Log.i("Debug_ecg", "2222 write length:" + data.length + " queue:" + mWriteQueue.size());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Posts the same one-byte payload the read loop uses as its acknowledgement; after destroy,
     * the post is dropped.
     */
    public void sendOneByteDataOnEcgTimeout() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                sendData(sendBytes);
            }
        });

    }

    private void startWriteWorker() {
        if (mIsRunWriteWorker) return;
        mIsRunWriteWorker = true;
        // A fresh queue is created on each start, so put can store data only once the writer is
        // running.
        mWriteQueue = new LinkedBlockingQueue<>();
        Thread mWriteWorker = ThreadPoolUtils.getThread(new Runnable() {
            @Override
            public void run() {
                byte[] data;
                XJKLog.i(TAG, "write worker started");
                while (mIsRunWriteWorker) {
                    try {
                        data = mWriteQueue.take();
                        // Because zero-length entries are skipped, an empty array passed to put is
                        // never written.
                        if (data.length > 0) {
                            write(data);
                        }
                    } catch (InterruptedException e) {
                        Log.e(TAG, "e:", e);
                        XJKLog.i(TAG, "write exception");
                        // Interruption is treated the same as a lost connection.
                        destroy();
                        callDisconnected();
                        break;
                    }
                }
                // Cleared on exit so later put calls return at once instead of queuing data that
                // no thread will take.
                mWriteQueue = null;
                XJKLog.i(TAG, "write worker stopped");
            }
        });
        mWriteWorker.start();
    }

    private void stopWriteWorker() {
        XJKLog.i(TAG, "停止bt socket写");
        mIsRunWriteWorker = false;
        mOutputStream = null; // do not close a output stream
        BlockingQueue<byte[]> queue = mWriteQueue;
        if (queue != null) {
            // Pending unsent packets are discarded, not flushed.
            queue.clear();
            // An empty array wakes the worker from take without being written.
            queue.offer(new byte[0]);
        }
    }

    private void stopReadWorker() {
        XJKLog.i(TAG, "停止bt socket读取");
        mIsRunReadWorker = false;
        mInputStream = null; // do not close a input stream
    }

    /**
     * Closes the output stream, then the input stream, then the socket. An IOException at any step
     * skips the remaining closes, but the reference is still cleared, so these closes run at most
     * once per socket.
     */
    private void closeSocket() {
        XJKLog.i(TAG, "关闭 bt socket");
        if (mBluetoothSocket != null) {
            try {
                mBluetoothSocket.getOutputStream().close();
                mBluetoothSocket.getInputStream().close();
                mBluetoothSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mBluetoothSocket = null;
        }
    }

    private void callDisconnected() {
        if (mListener != null) {
            mListener.closed();
        }
    }

    /**
     * In debug builds, logs the first 79 characters of the decimal dump when it matches either
     * pattern run and is at least 80 characters long.
     */
    private void callReceived(byte[] data) {
        if (XJKApplication.debug) {
            String arrayStr = Arrays.toString(data);
            Pattern sEcgReg = Pattern.compile(PATTERN_CALL_RECEIVED);
            Matcher matcher = sEcgReg.matcher(arrayStr);
            if (matcher.find() && arrayStr.length() >= 80) {
                Log.w("实时ECG优化", "callReceived(" + data.length + "Byte):" + arrayStr.substring(0, 79));
            }
        }
        if (mListener != null) {
            mListener.received(data);
        }
    }
}
