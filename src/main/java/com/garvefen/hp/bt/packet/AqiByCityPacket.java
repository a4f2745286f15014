/*
 * Outgoing data for a location. parse ignores its input, and read serializes this object's fields
 * to JSON through JsonUtils and encodes the result as UTF-8.
 */
package com.garvefen.hp.bt.packet;

import com.garvefen.hp.utils.JsonUtils;

import java.nio.charset.Charset;

public class AqiByCityPacket extends BasePacket {
    public String addr;
    public long time;//当前接收数据的时间
    /**
     * min and max are written to the JSON as given, with no check on their order.
     */
    public int min;
    public int max;
    public String msg;

    public AqiByCityPacket(String addr, long time, int min, int max, String msg) {
        this.addr = addr;
        this.time = time;
        this.min = min;
        this.max = max;
        this.msg = msg;
    }

    @Override
    public void parse(byte[] data) {
    }

    @Override
    public byte[] read() {
        return JsonUtils.toJson(this).getBytes(Charset.forName("UTF-8"));
    }

    @Override
    public String toString() {
        return "AqiByCityPacket{" +
                "addr='" + addr + '\'' +
                ", time=" + time +
                ", min=" + min +
                ", max=" + max +
                ", msg='" + msg + '\'' +
                '}';
    }

    @Override
    public byte getType() {
        return PacketType.WATCH_AQIBYCITY;
    }
}
