package com.garvefen.hp.wifi.Service;

import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.wifi.MyInterface.OnStateCallback;
import com.garvefen.hp.wifi.packege.WifiPackegePaser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * 一条已接受的 TCP 连接的读写：读线程把收到的每块数据交给 WifiPackegePaser 解析，
 * write 直接写出。读到流结束、出错或 stop 后回调一次 OnStateCallback.stoped。
 */
@Deprecated
public class IO {

    private static final String TAG = "IO";

    private final InputStream mInputStream;
    private final OutputStream mOutputStream;
    private final OnStateCallback mCallback;

    private volatile boolean mRunning = true;

    public IO(InputStream inputStream, OutputStream outputStream, OnStateCallback callback) {
        mInputStream = inputStream;
        mOutputStream = outputStream;
        mCallback = callback;
        Thread readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                read();
            }
        }, "wifi-server-read");
        readThread.start();
    }

    private void read() {
        byte[] buffer = new byte[4096];
        try {
            int len;
            while (mRunning && (len = mInputStream.read(buffer)) != -1) {
                if (len > 0) {
                    try {
                        WifiPackegePaser.getInstance().paser(Arrays.copyOf(buffer, len));
                    } catch (RuntimeException e) {
                        // 无法解析的包（未知类型）丢弃，继续接收
                        XJKLog.e(TAG, "paser failed: " + e);
                    }
                }
            }
        } catch (IOException e) {
            XJKLog.i(TAG, "read end: " + e.getMessage());
        } finally {
            mRunning = false;
            if (mCallback != null) {
                mCallback.stoped();
            }
        }
    }

    /**
     * @return 写出成功；已停止或写出异常时为 false
     */
    public synchronized boolean write(byte[] data) {
        if (!mRunning) {
            return false;
        }
        try {
            mOutputStream.write(data);
            mOutputStream.flush();
            return true;
        } catch (IOException e) {
            XJKLog.i(TAG, "write failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * 关闭两个流，读线程随之结束
     */
    public void stop() {
        mRunning = false;
        try {
            mInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            mOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
