/*
 * Splits a file-body chunk into a big-endian point index, a length byte and a 125-byte payload.
 */
package com.garvefen.hp.bt.packet;

public class PPGBody extends BasePacket {
    public int point;
    public int len;
    public byte[] data = new byte[125];

    public PPGBody(byte[] source) {
        parse(source);
    }

    @Override
    public void parse(byte[] source) {
        point = ((source[0] & 0xFF) << 8) | (source[1] & 0xFF);
        len = source[2];
        // Always copies 125 bytes from offset 3, so source needs at least 128 bytes.
        System.arraycopy(source, 3, data, 0, data.length);
    }

    @Override
    public byte[] read() {
        return data;
    }

    @Override
    public byte getType() {
        return PacketType.FILE_BODY;
    }
}
