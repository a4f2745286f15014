/*
 * Decodes the reply to a night screen setting: a flag byte, optionally followed by start and end
 * bytes. read sends back only the flag.
 */
package com.garvefen.hp.bt.packet;

public class NightCloseLightScreenResponsePacket extends BasePacket {

    public boolean isClose;
    public byte startTime = -1;
    public byte endTime = -1;

    public NightCloseLightScreenResponsePacket(byte[] data){
        parse(data);
    }

    @Override
    public byte getType() {
        return PacketType.CLOSE_NIGHT_LIGHT_SCREEN;
    }

    @Override
    public void parse(byte[] data) {
        isClose = data[0]==1?true:false;
        // A one-byte reply leaves start and end at -1; a longer reply must hold at least three
        // bytes.
        if (data.length <= 1) {
            return;
        }
        startTime = data[1];
        endTime = data[2];
    }

    @Override
    public byte[] read() {
        byte [] bytes ;
        byte [] tmps = new byte[1];
        tmps[0] = (byte)(isClose?1:0);
        bytes = tmps;
        return bytes;
    }
}
