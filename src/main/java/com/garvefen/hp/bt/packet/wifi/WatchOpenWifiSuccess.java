/*
 * Carries a Wi-Fi SSID as bare text bytes with no length prefix. parse decodes with the platform
 * default charset and read encodes UTF-8.
 */
package com.garvefen.hp.bt.packet.wifi;

import com.garvefen.hp.bt.packet.BasePacket;

import java.nio.charset.Charset;

public class WatchOpenWifiSuccess extends BasePacket {
    public String ssid;

    public WatchOpenWifiSuccess( byte[] data) {
        parse(data);
    }

    public WatchOpenWifiSuccess(String ssid) {
        this.ssid = ssid;
    }

    @Override
    public void parse(byte[] data) {
        // The whole payload becomes the SSID, so any trailing bytes end up in the string.
        this.ssid = new String(data);
    }

    @Override
    public byte[] read() {
        return ssid.getBytes(Charset.forName("utf-8"));
    }

    @Override
    public String toString() {
        return "WatchOpenWifiSuccess{" +
                "ssid='" + ssid + '\'' +
                '}';
    }

    @Override
    public byte getType() {
        return 17;
    }
}
