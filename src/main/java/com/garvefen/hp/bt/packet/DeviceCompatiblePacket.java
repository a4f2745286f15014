/*
 * Compatibility check message whose payload is a request or response type byte, a 16-bit
 * compatibleId and a 16-bit appVersionCode. Packets built with the two-argument constructor always
 * carry app version 106, while parse accepts payloads with or without the version.
 */
package com.garvefen.hp.bt.packet;

import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.CommonUtils;

public class DeviceCompatiblePacket extends BasePacket {

    public static final byte TYPE_REQUEST = 0;
    public static final byte TYPE_RESPONSE = 1;
    public static final short COMPATIBLE_ID = 1;

    public byte type;
    public short compatibleId;
    public short appVersionCode;

    public DeviceCompatiblePacket(byte[] data) {
        super();
        parse(data);
    }

    public DeviceCompatiblePacket(byte type, short compatibleId) {
        this.type = type;
        this.compatibleId = compatibleId;
        this.appVersionCode = 106;
    }

    @Override
    public byte[] read() {
        // Big-endian order. Example: compatibleId 1 becomes 0x00, 0x01, and version 106 becomes
        // 0x00, 0x6A.
        return new byte[]{
                type,
                (byte) ((compatibleId >> 8) & 0xFF),
                (byte) ((compatibleId) & 0xFF),
                (byte) ((appVersionCode >> 8) & 0xFF),
                (byte) ((appVersionCode) & 0xFF)
        };
    }

    @Override
    public byte getType() {
        return PacketType.WATCH_COMPATIBLE_ID;
    }

    @Override
    public void parse(byte[] data) {
        type = data[0];
        // Reads two bytes from offset 1 through CommonUtils.convertToLong and narrows the result
        // to short.
        compatibleId = (short) CommonUtils.convertToLong(2, data, 1);
        // With any other length, including a 3-byte payload, appVersionCode keeps its current
        // value, which is 0 for a parsed packet.
        if (data.length == 5) {//长度不一定为5,可能是3个字节哟
            appVersionCode = (short) CommonUtils.convertToLong(2, data, 3);
        }
        XJKLog.i("DeviceCompatiblePacket", toString());
    }

    @Override
    public String toString() {
        return "设备兼容检测消息：{" +
                "compatibleId=" + compatibleId +
                ", type=" + type +
                '}';
    }
}
