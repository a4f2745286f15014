/*
 * Alert report from the watch: one message-type byte followed by an eight-byte timestamp, nine
 * bytes in all. parse reads the timestamp with CommonUtils.convertToLong, and read writes it with
 * CommonUtils.longToBytesNet.
 */
package com.garvefen.hp.bt.packet;

import com.garvefen.hp.utils.CommonUtils;

public class WatchAFPacket extends BasePacket {
    public byte msgType;
    public long timestamp;

    public WatchAFPacket(byte[] data) {
        parse(data);
    }

    public WatchAFPacket(byte msgType, long timestamp) {
        this.msgType = msgType;
        this.timestamp = timestamp;
    }

    @Override
    public void parse(byte[] data) {
        int offset = 0;
        // offset++ reads byte 0 and leaves offset at 1, where the timestamp starts.
        this.msgType = data[offset++];
        this.timestamp = CommonUtils.convertToLong(8, data, offset);
    }

    @Override
    public byte[] read() {
        byte[] bytes = new byte[1 + 8];
        bytes[0] = msgType;
        // Copies exactly 8 bytes of the converted timestamp into positions 1 to 8.
        System.arraycopy(CommonUtils.longToBytesNet(timestamp), 0, bytes, 1, 8);
        return bytes;
    }

    @Override
    public byte getType() {
        return PacketType.WATCH_AF_REPORT;
    }


    public byte getMsgType() {
        return msgType;
    }

    public void setMsgType(byte msgType) {
        this.msgType = msgType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
