/*
 * Sends one zero byte under WATCH_WIFI_STOP_SEARCH and ignores incoming data; its type and payload
 * match WatchWifiStopSerachPacket.
 */
package com.garvefen.hp.bt.packet;

//停止搜索反馈
public class WatchWifiStopSearchResponsePacket extends BasePacket {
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
