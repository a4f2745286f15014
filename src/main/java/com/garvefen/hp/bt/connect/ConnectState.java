/*
 * Last connection step: opens an RFCOMM socket using a service UUID chosen by the connecting
 * device type, connects it on an io thread and handles the result on a new thread. On success it
 * reports 105, stores a connected status and passes the socket to the manager. On failure it
 * resets the manager to idle, closes the socket, stores an unlinked status, releases the current
 * device and reports -3. mIsStop and mBluetoothSocket are shared with stop(), so a stop during
 * connect turns a late result into a failure or into no result at all.
 */
package com.garvefen.hp.bt.connect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.bt.BTConfig;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.logger.XJKLog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.UUID;

public class ConnectState implements IState {

    private final ConnectManager mManager;
    private BluetoothSocket mBluetoothSocket;

    /**
     * Volatile because stop() writes it on the caller's thread while the observer thread reads it.
     */
    private volatile boolean mIsStop;
    private static final String TAG = "ConnectState";

    ConnectState(ConnectManager manager) {
        mManager = manager;
    }


    @Override
    public synchronized void start(BluetoothDevice device) {
        mIsStop = false;
        XJKLog.d(TAG, " connect start");
        mManager.notifyConnectState(104);

        UUID uuid = BTConfig.BT_SERVER_UUID_JKWEARE;
        XJKLog.d(TAG, "device.getType() = " + device.getType());

        // The JKWEARE UUID is the default; only the JKCARE connecting type switches to the JKCARE
        // UUID.
        int deviceType = XJKDeviceManager.getManager().getConnectingType();
        if (XJKDevice.XJK_DEVICE_JKCARE == deviceType) {
            uuid = BTConfig.BT_SERVER_UUID_JKCARE;
        }
        XJKLog.d(TAG, "deviceType = " + deviceType + " ,uuid = " + uuid);
        try {
            mBluetoothSocket = device.createRfcommSocketToServiceRecord(uuid);
        } catch (Exception e) {
            XJKLog.d(TAG, "创建socket异常");
            onConnectBtFailed(XJKApplication.getInstance().getString(R.string.connection_failed));
            return;
        }
        // Kept in a local because stop() can clear the field while connect() is blocking.
        final BluetoothSocket socket = mBluetoothSocket;
        Observable.create(new ObservableOnSubscribe<BluetoothSocket>() {
            @Override
            public void subscribe(ObservableEmitter<BluetoothSocket> emitter) throws Exception {
                try {
                    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                    XJKLog.i(TAG, "开始连接Bt：" + String.valueOf(socket) + "  " + socket.isConnected());
                    socket.connect();
                } catch (Exception e) {
                    XJKLog.d(TAG, "socket连接异常：" + e.getMessage() + "  " + socket.isConnected());

                    try {
                        // 如果异常则关闭连接
                        socket.close();
                    } catch (IOException innerException) {
                        innerException.printStackTrace();
                    } finally {
                        // Nulling the field before the error is emitted also keeps the success
                        // check below from emitting after onError.
                        mBluetoothSocket = null;
                        emitter.onError(new IOException(XJKApplication.getInstance().getString(R.string.connection_failed)));
                    }
                }
                // If stop() cleared the field during connect, nothing is emitted and neither
                // callback runs.
                if (mBluetoothSocket != null && socket.isConnected()) {
                    emitter.onNext(socket);
                    emitter.onComplete();
                    XJKLog.i(TAG, "连接成功");
                }
            }
            // 在io线程中建立连接
        }).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())// 在新线程中处理连接结果
                .subscribe(new SampleObserver<BluetoothSocket>() {
                    @Override
                    public void onNext(BluetoothSocket bluetoothSocket) {
                        // Checked again on the observer thread: a stop between emission and
                        // delivery turns a success into a failure.
                        if (mBluetoothSocket != null) {
                            if (!mIsStop) {
                                onConnectBtSuccess(bluetoothSocket);
                            } else {
                                onConnectBtFailed("connect socket failed");
                            }
                        }
                    }


                    @Override
                    public void onError(Throwable e) {
                        //socket建立失败时回调
                        onConnectBtFailed(e != null ? e.getLocalizedMessage() : "");
                    }

                });
    }


    private void onConnectBtSuccess(BluetoothSocket btSocket) {
        mManager.notifyConnectState(105);
        SharedUtils.putString("device_connect_status", XJKApplication.getInstance().getString(R.string.bt_connectioned));
        mManager.connected(btSocket);
        XJKLog.i(TAG, "connect socket success");
    }

    private void onConnectBtFailed(String error) {
        XJKLog.i(TAG, "connect socket failed:" + error);
        // After an explicit stop mIsStop is already true, so only failures during an active
        // attempt switch the manager to idle here.
        if (!mIsStop)
            mManager.changeTo(mManager.getIdleState());
        // The lock is reentrant, so this is fine when reached from inside the synchronized
        // start().
        stop(true);
        SharedUtils.putString("device_connect_status", XJKApplication.getInstance().getString(R.string.bt_unlink));
        BTController.getInstance().releaseCurrentDevice();
        mManager.notifyConnectState(-3);
    }

    @Override
    public synchronized void stop(boolean force) {
        XJKLog.i(TAG, "关闭蓝牙连接");
        // Set before closing so that any connect result delivered later is treated as failed.
        mIsStop = true;
        if (mBluetoothSocket != null) {
            try {
                // A socket that is not connected is closed only when force is set; the field is
                // cleared in finally either way.
                if (mBluetoothSocket.isConnected() || force) {
                    mBluetoothSocket.getInputStream().close();
                    mBluetoothSocket.getOutputStream().close();
                    mBluetoothSocket.close();

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                XJKLog.d(TAG, "关闭蓝牙连接：mBluetoothSocket = " + mBluetoothSocket);
                mBluetoothSocket = null;
            }
        }
    }
}
