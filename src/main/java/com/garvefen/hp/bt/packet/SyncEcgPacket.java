/*
 * ECG sync message. parse reads only the state byte, while read sends three bytes: state followed
 * by delayTimeMs, big-endian.
 */
package com.garvefen.hp.bt.packet;

import com.garvefen.hp.logger.XJKLog;

public class SyncEcgPacket extends BasePacket {
    // 0x00:心率关 0x01:心率开
    public byte state;
    //延迟时间(ms)
    public short delayTimeMs = 1500;

    public SyncEcgPacket(byte main) {
        state = main;
    }

    public SyncEcgPacket(byte[] data) {
        parse(data);
    }

    @Override
    public void parse(byte[] data) {
        this.state = data[0];
        XJKLog.i("SyncEcgPacket", "ECG同步消息");
    }

    @Override
    public byte[] read() {
        // With the default 1500 ms (0x05DC), the bytes are state, 05, DC.
        return new byte[]{state, (byte) ((delayTimeMs >> 8) & 0xff), (byte) (delayTimeMs & 0xff)};
    }

    @Override
    public byte getType() {
        return PacketType.WATCH_SYNC_ECG;
    }
}
