/*
 * Sets night-time screen-light closing with a flag plus start and end values, each sent as one
 * byte. parse reads only the flag, so start and end stay 0 in received packets.
 */
package com.garvefen.hp.bt.packet;

public class NightCloseLightScreenPacket extends BasePacket {

    public boolean isClose;
    public int startTime;
    public int endTime;

    public NightCloseLightScreenPacket(boolean close, int startByte, int endByte) {
        this.isClose = close;
        this.startTime = startByte;
        this.endTime = endByte;
    }
    public NightCloseLightScreenPacket(byte[] data){
        parse(data);
    }

    @Override
    public byte getType() {
        return PacketType.CLOSE_NIGHT_LIGHT_SCREEN;
    }

    @Override
    public void parse(byte[] data) {
        isClose = data[0] == 1 ? true : false;
    }

    @Override
    public byte[] read() {
        byte [] bytes ;
        byte [] tmps = new byte[3];
        tmps[0] = (byte)(isClose?1:0);
        // Narrowed to a byte, so only the low 8 bits are sent: 22 stays 22, but 300 becomes 44.
        tmps[1] = (byte)startTime;
        tmps[2] = (byte)endTime;
        bytes = tmps;
        return bytes;
    }

    /**
     * Writes a long as 8 bytes, most significant first; for example, 1 becomes seven zero bytes
     * followed by 01.
     */
    private byte[] convertLongTo8(long lg){
        byte [] tmps = new byte[8];
        long value = lg;
        tmps[0] = (byte)((value>>56) & 0xFF);
        tmps[1] = (byte)((value>>48) & 0xFF);
        tmps[2] = (byte)((value>>40) & 0xFF);
        tmps[3] = (byte)((value>>32) & 0xFF);
        tmps[4] = (byte)((value>>24) & 0xFF);
        tmps[5] = (byte)((value>>16) & 0xFF);
        tmps[6] = (byte)((value>>8) & 0xFF);
        tmps[7] = (byte)(value & 0xFF);
        return tmps;
    }
}
