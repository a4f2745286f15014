/*
 * Decodes a JSON payload with watchId, version and clockId into this packet, and read encodes the
 * same fields back as UTF-8 JSON.
 */
package com.garvefen.hp.bt.packet;

import com.garvefen.hp.utils.JsonUtils;

import java.nio.charset.Charset;

public class WatchVersionInfoPacket extends BasePacket {

    public String watchId;//设备id
    public String version;
    public int clockId;

    public WatchVersionInfoPacket(byte[] data) {
        parse(data);
    }



    @Override
    public void parse(byte[] data) {
        // new String without a charset decodes with the platform default, while read always writes
        // UTF-8.
        String dataStr = new String(data);
        WatchVersionInfoPacket packet = JsonUtils.fromJson(dataStr, WatchVersionInfoPacket.class);
        this.watchId = packet.watchId;
        this.version = packet.version;
        this.clockId =  packet.clockId;
    }

    @Override
    public byte[] read() {
        return JsonUtils.toJson(this).getBytes(Charset.forName("utf-8"));
    }

    @Override
    public byte getType() {
        return PacketType.WATCH_VERSION_INFO;
    }

}
