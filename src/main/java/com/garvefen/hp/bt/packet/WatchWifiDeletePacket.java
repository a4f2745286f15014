/*
 * Sends an SSID under WATCH_WIFI_DELETE as a fixed 32-byte field built by
 * ByteParseUtils.stringToByteArray; parse reads nothing back.
 */
package com.garvefen.hp.bt.packet;

import com.garvefen.hp.utils.ByteParseUtils;

public class WatchWifiDeletePacket extends BasePacket {

    public WatchWifiDeletePacket(String ssid) {
        this.ssid = ssid;
    }

    public String ssid;

    @Override
    public void parse(byte[] data) {

    }

    @Override
    public byte[] read() {

        byte dest[] = new byte[32];

        System.arraycopy(ByteParseUtils.stringToByteArray(ssid, 32), 0, dest, 0, 32);

        return dest;
    }

    @Override
    public byte getType() {
        return PacketType.WATCH_WIFI_DELETE;
    }
}
