/*
 * Empty packet: parse ignores its input, read returns no bytes and getType reports type 0.
 */
package com.garvefen.hp.bt.packet;

/**
 * 手机上传数据协议
 */
public class SyncPacket extends BasePacket {
    private int syncType;
    private int fileId;
    private int filePieceId;
    private int status;

    @Override
    public byte[] read() {
        return new byte[0];
    }

    @Override
    public byte getType() {
        return 0;
    }

    @Override
    public void parse(byte[] data) {

    }
}
