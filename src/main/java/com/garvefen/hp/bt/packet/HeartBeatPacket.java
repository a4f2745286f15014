/*
 * One-byte packet under PacketType.POINT_HR: read emits the type byte, and parse reads it back
 * from the first byte and logs it.
 */
package com.garvefen.hp.bt.packet;

import com.garvefen.hp.logger.XJKLog;

public class HeartBeatPacket extends BasePacket {
    public byte type;

    public HeartBeatPacket(byte[] data){
        parse(data);
    }
    public HeartBeatPacket(byte type){
        this.type = type;
    }

    @Override
    public byte getType() {
        return PacketType.POINT_HR;
    }

    /**
     * Expects at least one byte; any extra bytes are ignored.
     */
    @Override
    public void parse(byte[] data) {
        this.type = data[0];
        XJKLog.i("HeartBeatPacket",toString());
    }

    @Override
    public byte[] read() {
        return new byte[]{type};
    }

    @Override
    public String toString() {
        return "HeartBeatPacket{" +
                "type=" + type +
                '}';
    }
}
