/*
 * Sends a single zero byte under WATCH_WIFI_LIST_END; parse ignores incoming data.
 */
package com.garvefen.hp.bt.packet;

public class WatchWifiEndResponsePacket extends BasePacket {

    @Override
    public byte[] read() {
        return new byte[1];
    }

    @Override
    public byte getType() {
        return PacketType.WATCH_WIFI_LIST_END;
    }

    @Override
    public void parse(byte[] data) {
    }

}
