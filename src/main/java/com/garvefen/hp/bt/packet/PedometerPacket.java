/*
 * Step-count packet holding one int. read writes it as four bytes, most significant first, and
 * parse rebuilds it from the first four bytes through CommonUtils.convertToLong.
 */
package com.garvefen.hp.bt.packet;

import com.garvefen.hp.utils.CommonUtils;

/**
 * 计步数据包
 */
public class PedometerPacket extends BasePacket {
    public int steps;

    @Override
    public void parse(byte[] data) {
        steps = (int) CommonUtils.convertToLong(4, data, 0);
    }

    public PedometerPacket(byte[] source) {
        parse(source);
    }

    @Override
    public byte[] read() {
        byte[] bytes = new byte[4];
        // For example, 1000 steps (0x3E8) gives 00 00 03 E8.
        bytes[0] = (byte) ((steps>>24) & 0xff);
        bytes[1] = (byte) ((steps>>16) & 0xff);
        bytes[2] = (byte) ((steps>>8) & 0xff);
        bytes[3] = (byte) (steps & 0xff);
        return bytes;
    }

    @Override
    public  String toString(){
        return "PedometerPacket{" +
                "steps="+ steps + '}';
    }

    @Override
    public byte getType() {
        return PacketType.WATCH_PEDOMETER;
    }
}
