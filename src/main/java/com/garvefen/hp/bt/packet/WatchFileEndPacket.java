/*
 * Wraps a one-byte state: parse takes the first byte as a signed value, and read writes back its
 * low eight bits.
 */
package com.garvefen.hp.bt.packet;

public class WatchFileEndPacket extends BasePacket {


    public int state;

    @Override
    public void parse(byte[] data) {
        // A null array leaves state at 0, an empty one throws ArrayIndexOutOfBoundsException, and
        // byte 0xFF becomes -1.
        if (data != null) state = data[0];
    }

    public WatchFileEndPacket(byte[] data) {
        parse(data);
    }

    @Override
    public byte[] read() {
        byte[] data = new byte[1];
        data[0] = (byte) (state & 0xff);
        return data;
    }

    @Override
    public String toString() {
        return "WatchFileEndPacket{" +
                "state=" + state +
                '}';
    }

    @Override
    public byte getType() {
        return PacketType.WATCH_FILE_END;
    }
}
