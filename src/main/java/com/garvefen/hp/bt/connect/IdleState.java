/*
 * Starting step of the connection flow: start switches the manager to bonding and starts it with
 * the same device; stop does nothing.
 */
package com.garvefen.hp.bt.connect;

import android.bluetooth.BluetoothDevice;

public class IdleState implements IState {

    private final ConnectManager mManager;

    IdleState(ConnectManager manager) {
        mManager = manager;
    }

    @Override
    public void start(BluetoothDevice device) {
        mManager.changeTo(mManager.getBondState());
        mManager.start(device);
    }

    @Override
    public void stop(boolean force) {

    }
}
