/*
 * One-byte OTA start message whose mode comes from the first byte; read writes back the low eight
 * bits.
 */
package com.garvefen.hp.bt.packet;

public class SendOTAPacket extends BasePacket {
    public int mode;

    @Override
    public void parse(byte[] data) {
        // Null input leaves mode at 0, but an empty array still throws on data[0].
        if(data == null)return;
        mode = data[0];
    }

    public SendOTAPacket(byte[] source) {
        parse(source);
    }

    @Override
    public byte[] read() {
        return new byte[]{(byte) (mode&0xff)};
    }

    @Override
    public  String toString(){
        return "SendOTAPacket{" +
                "mode="+mode + '}';
    }

    @Override
    public byte getType() {
        return PacketType.WATCH_SEND_OTA;
    }
}
