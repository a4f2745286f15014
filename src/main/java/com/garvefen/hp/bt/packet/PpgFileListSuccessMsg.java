/*
 * Sends a single zero byte as the PPG file list acknowledgment; parse ignores its input.
 */
package com.garvefen.hp.bt.packet;

public class PpgFileListSuccessMsg extends BasePacket {
    /**
     * -104 equals (byte) 0x98, the value getType returns.
     */
    public static final int TYPE = -104;
    boolean isSuccess;

    @Override
    public void parse(byte[] data) {

    }


    @Override
    public byte[] read() {
        return new byte[1];
    }

    @Override
    public byte getType() {
        return PacketType.SEND_PPG_FILE_LIST_SUCCESS;
    }
}
