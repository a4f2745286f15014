/*
 * Plain data holder for one Wi-Fi network: SSID, password and signal values.
 */
package com.garvefen.hp.wifi.bean;

public class WifiInfoBean {
    public String ssid;
    public String pwd;

    public int rssi;
    public int rssiLevel;
}
