/*
 * One-byte pacemaker mode switch holding CLOSED or OPEN. read writes status as a single byte, and
 * parse takes it back from the first byte.
 */
package com.garvefen.hp.bt.packet;

/**
 * 起搏器模式包
 */
public class PacemakerPacket extends BasePacket {
    /**
     * 关闭
     */
    public static final byte CLOSED = 0;
    /**
     * 打开
     */
    public static final byte OPEN = 1;
    public byte status = 0;

    public PacemakerPacket(){

    }

    public PacemakerPacket(int status){
        // Keeps only the low eight bits, so 257 becomes 1.
        this.status = (byte) (status&0xff);
    }

    @Override
    public void parse(byte[] source) {
        // Null or empty input leaves status unchanged, which is 0 for a new instance.
        if (source == null || source.length == 0) return;
        this.status = source[0];
    }

    @Override
    public byte[] read() {
        byte[] data = new byte[1];
        data[0] = status;
        return data;
    }

    @Override
    public byte getType() {
        return PacketType.PACEMAKER;
    }
}
