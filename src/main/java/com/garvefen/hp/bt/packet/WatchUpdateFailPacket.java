/*
 * Reports a failed upgrade. The first byte identifies the failing item, and an optional eight
 * further bytes form a number that is kept as a decimal string.
 */
package com.garvefen.hp.bt.packet;

import com.garvefen.hp.utils.CommonUtils;

import java.util.Arrays;

public class WatchUpdateFailPacket extends BasePacket {


    public int which = 0; //升级出错哪一个

    public String content = null; //升级出错情况描述

    @Override
    public void parse(byte[] data) {
        if (data == null) return;
        which = data[0];
        // Only a payload of exactly 9 bytes fills content; any other length leaves it null.
        if (data.length == 9) {
            long l = CommonUtils.convertToLong(8, Arrays.copyOfRange(data, 1, 9), 0);
            content = String.valueOf(l);
        }

    }

    public WatchUpdateFailPacket(byte[] data) {
        parse(data);
    }

    @Override
    public byte[] read() {
        // Only which is written back, so content never leaves this packet.
        byte[] data = new byte[1];
        data[0] = (byte) (which & 0xff);

        return data;
    }

    @Override
    public String toString() {
        return "WatchUpdateFailPacket{" +
                "which=" + which +
                ", content='" + content + '\'' +
                '}';
    }

    @Override
    public byte getType() {
        return PacketType.WATCH_UPDATE_FAIL;
    }
}
