/*
 * Base for packet types that supply a type byte, body parsing and body bytes; wrapPacket frames
 * these through Utils.
 */
package com.garvefen.hp.bt.packet;

import com.garvefen.hp.bt.Utils;

public abstract class Packet {
    public abstract byte getType();

    public abstract void parse(byte[] body);

    public abstract byte[] read();

    public byte[] wrapPacket(short count) {
        return Utils.wrapPacket(getType(), count, read());
    }
}
