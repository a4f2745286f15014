/*
 * Sends a clock id as a JSON object that read encodes as UTF-8; parse ignores incoming bytes, so
 * only the sending side is filled in.
 */
package com.garvefen.hp.bt.packet;

import com.garvefen.hp.utils.JsonUtils;

import java.nio.charset.Charset;

public class WatchClockPacket extends BasePacket {

    public int clockId;

    public WatchClockPacket(int clockId) {
        this.clockId = clockId;
    }

    @Override
    public void parse(byte[] data) {

    }

    @Override
    public byte[] read() {
        return JsonUtils.toJson(this).getBytes(Charset.forName("utf-8"));
    }

    @Override
    public byte getType() {
        return PacketType.CLOCK_ID;
    }

}
