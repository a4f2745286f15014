/*
 * File data chunk: one id byte, a 16-bit big-endian pieceId, and the rest of the payload as data.
 * index is supplied by the caller and is not part of the bytes.
 */
package com.garvefen.hp.bt.packet;

import java.util.Arrays;

public class BTFileBean extends BasePacket {
    public int id;
    public int pieceId;//对应pageId
    public byte[] data;//数据:字节数组
    public int index;

    public BTFileBean() {

    }

    public BTFileBean(byte[] data, int index) {
        this.index = index;
        parse(data);
    }

    @Override
    public void parse(byte[] data) {
        this.id = data[0] & 0xFF;
        // Example: bytes 5, 0x01, 0x02 give id 5 and pieceId 258.
        this.pieceId = ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
        this.data = Arrays.copyOfRange(data, 3, data.length);
    }

    @Override
    public byte[] read() {
        // Returns only the payload, without the id and pieceId bytes that parse expects.
        return this.data;
    }

    @Override
    public String toString() {
        return "BTFileBean{" +
                "id=" + id +
                ", pieceId=" + pieceId +
                ", index=" + index +
                '}';
    }

    @Override
    public byte getType() {
        return PacketType.FILE_DATA_TYPE;
    }
}
