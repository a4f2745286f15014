package com.garvefen.hp.txj3.mark;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * 手环经典蓝牙通道的客户端：连接手环的串口服务（SPP），之后的收发见 BaseBluetooth
 */
public class BluetoothClient extends BaseBluetooth {

    private static final String TAG = "BluetoothClient";

    /**
     * 串口服务（Serial Port Profile）的标准 UUID
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private volatile boolean closed;

    public BluetoothClient(BTListener listener) {
        super(listener);
    }

    /**
     * 在后台线程连接 device；成功回调 onConnected，失败回调 onDisConnected(异常)。
     * 连接完成前已 close 的，连上后立即关闭，不再回调。
     */
    public void connect(final BluetoothDevice device) {
        closed = false;
        Thread connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket socket = null;
                try {
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    if (adapter != null) {
                        // 扫描会拖慢连接
                        adapter.cancelDiscovery();
                    }
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    socket.connect();
                    if (closed) {
                        socket.close();
                        return;
                    }
                    onSocketConnected(socket);
                } catch (IOException | SecurityException e) {
                    Log.e(TAG, "connect failed: " + device.getAddress(), e);
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                        }
                    }
                    listener.onDisConnected(e);
                }
            }
        }, "bluetooth-mark-connect");
        connectThread.start();
    }

    @Override
    public void close() {
        closed = true;
        super.close();
    }
}
