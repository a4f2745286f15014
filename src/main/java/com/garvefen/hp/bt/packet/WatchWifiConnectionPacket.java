/*
 * Carries no data: read sends one zero byte under WATCH_WIFI_CONNECTION, and parse ignores
 * anything received.
 */
package com.garvefen.hp.bt.packet;

//手表端wifi链接反馈
public class WatchWifiConnectionPacket extends BasePacket {

    @Override
    public byte[] read() {
        return new byte[1];
    }

    @Override
    public byte getType() {
        return PacketType.WATCH_WIFI_CONNECTION;
    }

    @Override
    public void parse(byte[] data) {
    }

}
