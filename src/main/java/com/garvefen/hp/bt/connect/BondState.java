/*
 * Bonding step of the connection state machine. start cancels discovery, resets the retry count
 * and checks the bond state. A bonded device goes straight to success; an unbonded one gets
 * createBond plus a receiver waiting for bond-state broadcasts; one that is already bonding just
 * gets the receiver. Success stops this step, switches the manager to ConnectState and starts it
 * with the device; too many failures switch to IdleState and report -1.
 */
package com.garvefen.hp.bt.connect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.DateUtils;

public class BondState implements IState {

    private static final String TAG = "BondState";
    private final ConnectManager mManager;
    private final IntentFilter mIntentFilter;
    private BluetoothDevice device;
    private BroadcastReceiver mBondReceiver;
    /**
     * Counts retries since the last start(); with maxTimes at 2, createBond is tried at most three
     * times per start.
     */
    int retryTimes = 0;
    //配对最大重试次数
    int maxTimes = 2;


    BondState(ConnectManager manager) {
        mIntentFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        mManager = manager;
        //蓝牙请求配对
        mIntentFilter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        // The priority matters only for ordered broadcasts such as the pairing request; the
        // receiver below acts only on bond-state changes.
        mIntentFilter.setPriority(1000);
    }

    @Override
    public void start(BluetoothDevice device) {
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        retryTimes = 0;
        localStart(device);
    }

    private void localStart(BluetoothDevice device) {
        this.device = device;
        if (device != null) {
            XJKLog.d(TAG, " bond start");
            //判断是否已经配对
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                XJKLog.i(TAG, "设备已经配对");
                onBtBondSuccess(device);
            } else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                // A false return means the bond request never started, so it uses up a retry at
                // once without waiting for a broadcast.
                if (!device.createBond()) {
                    retryWithTimes();
                } else {
                    //通知应用层,正在配对
                    mManager.notifyConnectState(1);
                    registerBond(device);
                }
            } else {
                registerBond(device);
            }
        }
    }

    @Override
    public void stop(boolean force) {
        // Clearing device makes a later retryWithTimes do nothing, so a stopped step can't restart
        // bonding.
        device = null;

        try {
            if (mBondReceiver != null) {
                XJKApplication.getInstance().unregisterReceiver(mBondReceiver);
                mBondReceiver = null;
            }
        } catch (IllegalArgumentException e) {
            // Unregistering a receiver that is not registered throws IllegalArgumentException; it
            // is logged and ignored.
            XJKLog.i(TAG, "Receiver not registered");
        }
    }

    private void onBtBondSuccess(BluetoothDevice device) {
        XJKLog.i(TAG, "设备配对完成");
        stop(true);
        mManager.notifyConnectState(2);
        mManager.changeTo(mManager.getConnectState());
        // The manager now points at ConnectState, so this start runs the socket connection.
        mManager.start(device);
    }

    private void onBtBondFailed() {
        stop(true);
        mManager.changeTo(mManager.getIdleState());
        mManager.notifyConnectState(-1);

        XJKLog.i(TAG, "fail() bond failed");
    }

    private void registerBond(final BluetoothDevice cutDevice) {
        // Only one receiver exists per bonding run and retries reuse it; the captured cutDevice
        // limits it to broadcasts for the same address.
        if (mBondReceiver == null) {
            //注册广播接收
            mBondReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (cutDevice.getAddress().equals(device.getAddress())) {
                            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                                XJKLog.i(TAG, "bt bonded" + DateUtils.getTimeString(System.currentTimeMillis(), 1));
                                onBtBondSuccess(device);
                                stop(true);
                            } else if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                                mManager.notifyConnectState(1);
                                XJKLog.i(TAG, "bt bonding");
                            } else {
                                XJKLog.i(TAG, "bt bond failed:" + device.getBondState());
                                // Any other state, such as dropping back to none, uses up a retry
                                // and calls localStart again.
                                retryWithTimes();
                            }
                        }
                    }
                }
            };
            XJKApplication.getInstance().registerReceiver(mBondReceiver, mIntentFilter);
        }
    }

    @Deprecated
    public boolean autoBound(BluetoothDevice device) {
        return device.createBond();
    }

    private void retryWithTimes() {
        if (device != null) {
            // With maxTimes 2, failures at retryTimes 0 and 1 increment the count and retry; the
            // failure at 2 gives up.
            if (retryTimes >= maxTimes) {
                onBtBondFailed();
                XJKLog.i(TAG, "配对失败：重试次数达到最大");
            } else {
                retryTimes++;
                localStart(device);
            }
        }
    }
}
