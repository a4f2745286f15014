/*
 * One-byte on/off state packet, built either from a received payload or from a boolean, and
 * written back as that single byte.
 */
package com.garvefen.hp.bt.packet;

public class AdornPacket extends BasePacket {
    private int state;

    public AdornPacket(byte[] data) {
        super();
        parse(data);
    }

    public AdornPacket(boolean isOpen) {
        super();
        this.state = isOpen ? 1 : 0;
    }

    @Override
    public byte[] read() {
        return new byte[]{(byte) state};
    }

    public boolean isOn() {
        if (state == 1) {
            return true;
        }
        return false;
    }

    @Override
    public byte getType() {
        return PacketType.ADORN_DRY;
    }

    @Override
    public void parse(byte[] data) {
        // Stores the first byte; only a value of exactly 1 makes isOn return true.
        this.state = data[0];
    }

    @Override
    public String toString() {
        return "AdornPacket{" +
                "state='" + state + '}';
    }
}
