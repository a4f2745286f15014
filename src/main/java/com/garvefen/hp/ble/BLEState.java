/*
 * Carries a BLE connection state code, CONNECTED (0) or DISCONNECTED (1); toString prints, for
 * example, BLEState{state=1}.
 */
package com.garvefen.hp.ble;

public class BLEState {
    public static final int CONNECTED = 0;
    public static final int DISCONNECTED = 1;

    public int state;

    public BLEState(int state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return "BLEState{" +
                "state=" + state +
                '}';
    }
}
