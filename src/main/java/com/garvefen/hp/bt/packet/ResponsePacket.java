/*
 * Two-byte reply from the watch: the first byte is the type being acknowledged and the second is
 * the success status. read sends nothing.
 */
package com.garvefen.hp.bt.packet;

/**
 * 回复包
 */
public class ResponsePacket extends BasePacket {
    /**
     * 发送成功状态字段
     */
    public int success;
    /**
     * 发送成功类型
     */
    public int type;

    public ResponsePacket(byte[] source){
        parse(source);
    }

    @Override
    public void parse(byte[] source) {
        // Both bytes are sign-extended into the int fields.
        this.type = source[0];
        this.success = source[1];

    }

    @Override
    public byte[] read() {
        return new byte[0];
    }

    @Override
    public byte getType() {
        return PacketType.WATCH_RESPONSE;
    }
}
