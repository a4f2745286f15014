/*
 * Sleep on/off message sent as one byte: 1 for true, 0 for false.
 */
package com.garvefen.hp.bt.packet;

/**
 * 睡觉控制包
 */
public class SleepPacket extends BasePacket {
    public boolean sleep;

    public SleepPacket(boolean sleep) {
        this.sleep = sleep;
    }

    public SleepPacket(byte[] source) {
        parse(source);
    }

    @Override
    public void parse(byte[] data) {
        // Only exactly 1 counts as sleeping; 0, 2 and every other value parse as false.
        this.sleep = data[0] == 1;
    }

    @Override
    public byte[] read() {
        return new byte[]{(byte) (sleep ? 1 : 0)};
    }

    @Override
    public String toString() {
        return "SleepPacket{" + "sleep=" + sleep + '}';
    }

    @Override
    public byte getType() {
        return PacketType.SLEEP;
    }
}
