/*
 * Process-wide hub for Bluetooth LE connection state. One static ListenAble holds the subscribers,
 * and publishing a state calls onBleStateChange on each listener it notifies.
 */
package com.garvefen.hp.ble;

import com.garvefen.hp.utils.ListenAble;

public class BLEObserverCenter {
    private static ListenAble<OnBLEStateChange, BLEState> listenAble = new ListenAble<OnBLEStateChange, BLEState>() {
        @Override
        protected void onNotice(OnBLEStateChange listener, BLEState data) {
            listener.onBleStateChange(data);
        }
    };

    public static void publishBleStateChange(BLEState state){
        listenAble.noticeAllListener(state);
    }

    public static void subscribeBleStateChange(OnBLEStateChange l){
        listenAble.addListener(l);
    }

    public static void unSubscribeBleStateChange(OnBLEStateChange l){
        listenAble.removeListener(l);
    }

    /**
     * Registers through ListenAble's weak-listener path instead of the plain addListener used by
     * subscribeBleStateChange.
     */
    public static void subscribeBleStateChangeWeak(OnBLEStateChange l){
        listenAble.addWeakListener(l);

    }

    public interface OnBLEStateChange{
        void onBleStateChange(BLEState state);
    }
}
