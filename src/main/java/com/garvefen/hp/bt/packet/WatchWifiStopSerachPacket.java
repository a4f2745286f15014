/*
 * Sends one zero byte under WATCH_WIFI_STOP_SEARCH, the same type and payload as
 * WatchWifiStopSearchResponsePacket; parse does nothing.
 */
package com.garvefen.hp.bt.packet;

//停止搜索wifi
public class WatchWifiStopSerachPacket extends BasePacket {
    @Override
    public byte[] read() {
        return new byte[1];
    }

    @Override
    public byte getType() {
        return PacketType.WATCH_WIFI_STOP_SEARCH;
    }

    @Override
    public void parse(byte[] data) {
    }

}
