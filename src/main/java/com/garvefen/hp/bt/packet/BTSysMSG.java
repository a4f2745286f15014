/*
 * Seven-byte system message: 16-bit big-endian index, type, status, fileId, and 16-bit big-endian
 * filePieceId. The five-argument constructor builds the byte array, and parse reads it back.
 */
package com.garvefen.hp.bt.packet;

import java.util.Arrays;

public class BTSysMSG extends BasePacket {

    public byte msgType;
    public int index;
    public int fileId;
    public int filePieceId;
    public byte[] data;
    public int status;//操作状态

    public BTSysMSG(byte[] data) {
        parse(data);
    }

    public BTSysMSG(int index, int type, int status, int fileId, int filePieceId) {
        this.index = index;
        this.msgType = (byte) type;
        this.status = status;
        this.fileId = fileId;
        this.filePieceId = filePieceId;

        // Each field is masked to its byte width, so index and filePieceId keep only their low 16
        // bits. Example: filePieceId 300 becomes 0x01, 0x2C.
        data = new byte[7];
        data[0] = (byte) ((index >> 8) & 0xFF);
        data[1] = (byte) (index & 0xFF);
        data[2] = (byte) (type & 0xFF);
        data[3] = (byte) (status & 0xFF);
        data[4] = (byte) (fileId & 0xFF);
        data[5] = (byte) ((filePieceId >> 8) & 0xFF);
        data[6] = (byte) (filePieceId & 0xFF);
    }

    @Override
    public void parse(byte[] data) {
        this.index = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        this.msgType = (byte) (data[2] & 0xFF);
        this.status = (data[3] & 0xFF);
        // The file fields are read only for types -3 and -4; for other types they stay 0.
        if (msgType == -3) {
            this.fileId = data[4] & 0xFF;
            this.filePieceId = ((data[5] & 0xFF) << 8) | (data[6] & 0xFF);
        } else if (msgType == -4) {
            this.fileId = data[4] & 0xFF;
            this.filePieceId = ((data[5] & 0xFF) << 8) | (data[6] & 0xFF);
        }
    }

    @Override
    public byte[] read() {
        // Returns the array built by the five-argument constructor; parse does not assign this
        // field.
        return this.data;
    }

    @Override
    public byte getType() {
        return PacketType.SYS_SN_TYPE;
    }

    @Override
    public String toString() {
        return "BTSysMSG{" +
                "msgType=" + msgType +
                ", index=" + index +
                ", fileId=" + fileId +
                ", filePieceId=" + filePieceId +
                ", status=" + status +
                ", data=" + Arrays.toString(data) +
                '}';
    }
}
