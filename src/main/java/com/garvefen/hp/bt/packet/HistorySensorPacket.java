/*
 * Splits an incoming frame into a payload and a trailing big-endian 16-bit sensor index; read
 * sends an empty array.
 */
package com.garvefen.hp.bt.packet;

import java.util.Arrays;

public class HistorySensorPacket extends BasePacket {
    public byte[] data;
    public int sensorIdx;

    public HistorySensorPacket(byte[] data) {
        parse(data);
    }

    @Override
    public void parse(byte[] data) {
        // Needs at least two bytes; a 10-byte frame gives an 8-byte payload copy and an index
        // built from bytes 8 and 9.
        this.data = Arrays.copyOf(data, data.length - 2);
        this.sensorIdx = ((data[data.length-2] & 0xFF) << 8) | (data[data.length-1] & 0xFF);
    }

    @Override
    public byte[] read() {
        return new byte[0];
    }

    @Override
    public byte getType() {
        return PacketType.WATCH_FILE;
    }
}
