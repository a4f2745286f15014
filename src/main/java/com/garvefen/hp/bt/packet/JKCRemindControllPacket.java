/*
 * One-byte control message: read sends the status byte unchanged, whether it was given to the
 * constructor or read by parse.
 */
package com.garvefen.hp.bt.packet;

public class JKCRemindControllPacket extends BasePacket {

    public byte status;

    public JKCRemindControllPacket(byte status) {
        this.status = status;
    }


    @Override
    public byte getType() {
        return PacketType.JKC_REMIND_CONTROLL;
    }

    @Override
    public void parse(byte[] data) {
        status = data[0];
    }

    @Override
    public byte[] read() {
        byte [] bytes ;
        bytes = new byte[] {(byte)(status & 0xFF)};
        return bytes;
    }
}
