/*
 * Callback through which a Wi-Fi connection attempt reports each state change as an int code.
 */
package com.garvefen.hp.utils.wifi.iinterface;

/**
 * 连接wifi过程监听
 *
 */

public interface ConWifiStateListener {

    void onState(int state);
}
