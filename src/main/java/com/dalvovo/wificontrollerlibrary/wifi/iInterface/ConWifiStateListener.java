/*
 * Callback interface through which an implementer receives a state value as an integer.
 */
package com.dalvovo.wificontrollerlibrary.wifi.iInterface;

public interface ConWifiStateListener {
    void onState(int state);
}
