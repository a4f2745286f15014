/*
 * Carries transfer progress as a total count and a current count, each a big-endian 32-bit int, in
 * an 8-byte frame that parse decodes and read builds.
 */
package com.garvefen.hp.bt.packet;

import java.nio.ByteBuffer;

public class JkWearFileProgressPacket extends BasePacket {

    private static final int CONTENT_LENGTH = 8;

    public int totalCount = 0;
    public int current = 0;

    public JkWearFileProgressPacket(){

    }

    public JkWearFileProgressPacket(byte[] data){
        parse(data);
    }

    @Override
    public byte getType() {
        // Returns a literal type code rather than a PacketType constant.
        return -17;
    }

    @Override
    public void parse(byte[] data) {
        // Unlike FileTotalPacket, a frame shorter than 8 bytes sets neither field, so both stay 0.
        if (data.length < CONTENT_LENGTH) {
            return;
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(data, 0, 4);
        totalCount = byteBuffer.getInt();  //总数

        byteBuffer = ByteBuffer.wrap(data, 4, 4);
        current = byteBuffer.getInt(); //目前进度
    }

    @Override
    public byte[] read() {
        // Written most significant byte first: a current of 5 with a totalCount of 10 gives 00 00
        // 00 0A 00 00 00 05.
        byte[] bytes = new byte[8];
        bytes[0] = (byte) ((totalCount>>24) & 0xff);
        bytes[1] = (byte) ((totalCount>>16) & 0xff);
        bytes[2] = (byte) ((totalCount>>8) & 0xff);
        bytes[3] = (byte) (totalCount & 0xff);
        bytes[4] = (byte) ((current>>24) & 0xff);
        bytes[5] = (byte) ((current>>16) & 0xff);
        bytes[6] = (byte) ((current>>8) & 0xff);
        bytes[7] = (byte) (current & 0xff);
        return bytes;
    }

    @Override
    public String toString() {
        return "JkWearFileProgressPacket{" +
                "总数=" + totalCount +
                ",当前进度=" + current +
                '}';
    }

}
