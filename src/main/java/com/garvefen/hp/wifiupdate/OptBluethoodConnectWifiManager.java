/*
 * Thin facade over the ConnectWifiManager singleton: it checks whether Wi‑Fi is on or connected,
 * switches the radio on or off, and decides whether the current link is in the 2.4 GHz band.
 */
package com.garvefen.hp.wifiupdate;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.garvefen.hp.XJKApplication;

import java.util.List;

public class OptBluethoodConnectWifiManager {

    //手机打开wifi
    public boolean wifiIsEnable() {
        return ConnectWifiManager.getInstance().checkWifiIsEnable();
    }

    //手机连接到路由器
    public boolean wifiIsConnected() {
        return ConnectWifiManager.getInstance().isConnected();
    }

    //wifi是否是2.4g的，如果不是则W1W可以连不上，手机wifi与2.4g连接不成功
    public boolean is24G() {
        // Returns false only when a frequency between 4900 and 5900 MHz is found. When there is no
        // WifiInfo on Lollipop or later, or no matching scan result below it, the result defaults
        // to true.
        WifiInfo wifiInfo = ConnectWifiManager.getInstance().getConnectedWifiInfo();
        int frequency;
        WifiManager wifiManager = (WifiManager) XJKApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (wifiInfo != null) {
                frequency = wifiInfo.getFrequency();
                return checkIs24g(frequency);
            }
        } else {
            // Below Lollipop the frequency is taken from the first scan result whose SSID equals
            // the current one. Surrounding quotes are stripped when the SSID is quoted and longer
            // than 3 characters.
            if (wifiInfo == null) {
                return true;
            }
            String currSSID = wifiInfo.getSSID();
            if (currSSID != null && currSSID.length() > 3 && currSSID.startsWith("\"") && currSSID.endsWith("\"")) {
                currSSID = currSSID.substring(1, currSSID.length() - 1);
            }

            // Takes the first scan result whose SSID equals the unquoted current SSID.
            List<ScanResult> scanResults = wifiManager.getScanResults();
            for (ScanResult scanResult : scanResults) {
                String scanSSID = scanResult.SSID;
                if (scanSSID.equals(currSSID)) {
                    frequency = scanResult.frequency;
                    return checkIs24g(frequency);
                }
            }

        }

        return true;
    }

    private boolean checkIs24g(int frequency) {

        // Example: 2412 gives true, 5180 gives false, and an unknown 0 falls through to true.
        if (frequency > 2400 && frequency < 2500) {
            return true;
        } else if (frequency > 4900 && frequency < 5900) {
            return false;
        } else {
            return true;
        }
    }

    //关闭wifi
    public boolean closeWifi() {
        // Returns the setWifiEnabled result, which is whether the request was accepted, not the
        // final radio state.
        return ConnectWifiManager.getInstance().setWifiEnable(false);
    }

    //打开wifi
    public boolean openWifi() {
        return ConnectWifiManager.getInstance().setWifiEnable(true);
    }
}
