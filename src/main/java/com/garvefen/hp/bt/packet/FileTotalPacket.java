/*
 * Holds a file count and a total size as two big-endian 32-bit ints; parse decodes them and read
 * encodes them in the same 8-byte order.
 */
package com.garvefen.hp.bt.packet;

import java.nio.ByteBuffer;

public class FileTotalPacket extends BasePacket {

    public int fileCount = 0;
    public int fileSize = 0;

    public FileTotalPacket(){

    }

    public FileTotalPacket(byte[] data){
        parse(data);
    }

    @Override
    public byte getType() {
        return PacketType.WATCH_FILE_TOTAL;
    }

    @Override
    public void parse(byte[] data) {
        // Short input leaves fields at 0: fewer than 4 bytes sets nothing, and 4 to 7 bytes sets
        // only fileCount.
        if (data.length < 4) {
            return;
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(data, 0, 4);
        fileCount = byteBuffer.getInt();  //总数

        if (data.length < 8) {
            return;
        }
        // The wrapped buffer starts at position 4, so getInt reads bytes 4 to 7.
        byteBuffer = ByteBuffer.wrap(data, 4, 4);
        fileSize = byteBuffer.getInt(); //总大小
    }

    @Override
    public byte[] read() {
        // Written most significant byte first; for example, fileCount 258 becomes 00 00 01 02.
        byte[] bytes = new byte[8];
        bytes[0] = (byte) ((fileCount>>24) & 0xff);
        bytes[1] = (byte) ((fileCount>>16) & 0xff);
        bytes[2] = (byte) ((fileCount>>8) & 0xff);
        bytes[3] = (byte) (fileCount & 0xff);
        bytes[4] = (byte) ((fileSize>>24) & 0xff);
        bytes[5] = (byte) ((fileSize>>16) & 0xff);
        bytes[6] = (byte) ((fileSize>>8) & 0xff);
        bytes[7] = (byte) (fileSize & 0xff);
        return bytes;
    }

    @Override
    public String toString() {
        return "FileTotalPacket{" +
                "总数=" + fileCount +
                ",总大小=" + fileSize +
                '}';
    }

}
