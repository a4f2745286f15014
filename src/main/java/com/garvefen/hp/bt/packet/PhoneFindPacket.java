/*
 * Two-byte find-phone message, state then mode. The int constructor builds a message to send and
 * logs it; the byte-array constructor decodes a received one.
 */
package com.garvefen.hp.bt.packet;

import com.garvefen.hp.logger.XJKLog;

public class PhoneFindPacket extends BasePacket {
    public int state;
    public int mode;

    @Override
    public void parse(byte[] data) {
        // Input shorter than two bytes leaves state and mode at 0 instead of throwing.
        if(data == null || data.length < 2)return;
        // Bytes are sign-extended, so 0xFF arrives as -1; read masks it back to the same byte.
        state = data[0];
        mode = data[1];
    }

    public PhoneFindPacket(int state,int mode) {
        this.state = state;
        this.mode = mode;
        XJKLog.i("PhoneFindPacket",this.toString());
    }

    public PhoneFindPacket(byte[] source) {
        parse(source);
    }

    @Override
    public byte[] read() {
        return new byte[]{(byte) (state&0xff),(byte) (mode&0xff)};
    }

    @Override
    public  String toString(){
        return "PhoneFindPacket{" +
                "State="+state +", "+
                "mode="+mode + '}';
    }

    @Override
    public byte getType() {
        return PacketType.WATCH_FIND_PHONE;
    }
}
