/*
 * One-byte update-finished notice. Its value, such as SENSOR or OTA, is read from the first byte
 * and echoed back by read.
 */
package com.garvefen.hp.bt.packet;

//更新穿戴和算法完成的消息包
public class UpdateFinishPacket extends BasePacket {
    public static final int SENSOR = 1;
    public static final int OTA = 2;

    private int data;


    public UpdateFinishPacket(byte[] data) {
        parse(data);
    }

    @Override
    public byte[] read() {
        return new byte[]{(byte) data};
    }

    public int getData() {
        return data;
    }

    @Override
    public void parse(byte[] source) {
        // The byte is sign-extended; values up to 127, including 1 and 2, come through unchanged.
        data = source[0];
    }

    @Override
    public String toString() {
        return "UpdateInfoPacket{" +
                "data='" + data + "}";
    }

    @Override
    public byte getType() {
        return PacketType.UPDATE_FINISH;
    }
}
