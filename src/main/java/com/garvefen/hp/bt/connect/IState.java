/*
 * Contract for each connection step: start with a device, and stop with optional force.
 */
package com.garvefen.hp.bt.connect;

import android.bluetooth.BluetoothDevice;

public interface IState {

    void start(BluetoothDevice device);

    void stop(boolean force);
}
