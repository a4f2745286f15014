/*
 * Holds the current connection step and forwards start and stop to it. It begins in IdleState,
 * whose start moves to BondState; when bonding succeeds the manager moves to ConnectState, and
 * connected() hands the socket to the listener. Steps switch through the package-private changeTo,
 * and stop always returns to idle.
 */
package com.garvefen.hp.bt.connect;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

public class ConnectManager implements IState {

    public interface OnConnectListener {
        void onConnected(BluetoothSocket socket);

        void onStateChange(int state);
    }

    private IState mState;
    private final IdleState mIdleState;
    private final BondState mBondState;
    private final ConnectState mConnectState;
    private final OnConnectListener mOnConnectListener;
    private BluetoothDevice mDevice;


    public ConnectManager(OnConnectListener onConnectListener) {
        mOnConnectListener = onConnectListener;
        mIdleState = new IdleState(this);
        mBondState = new BondState(this);
        mConnectState = new ConnectState(this);
        changeTo(mIdleState);
    }

    /**
     * Only swaps the reference; to run the new step, callers must call start afterwards.
     */
    void changeTo(IState state) {
        mState = state;
    }

    @Override
    public void start(BluetoothDevice device) {
        mDevice = device;
        mState.start(device);
    }

    @Override
    public void stop(boolean force) {
        mDevice = null;
        mState.stop(force);
        changeTo(getIdleState());
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public void notifyConnectState(int state) {
        mOnConnectListener.onStateChange(state);
    }

    void connected(BluetoothSocket socket) {
        mOnConnectListener.onConnected(socket);
    }

    IdleState getIdleState() {
        return mIdleState;
    }

    BondState getBondState() {
        return mBondState;
    }

    ConnectState getConnectState() {
        return mConnectState;
    }

}
