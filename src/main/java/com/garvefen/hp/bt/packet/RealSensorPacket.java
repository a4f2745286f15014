/*
 * Wraps a raw real-time ECG sensor frame. parse keeps a private copy of the whole payload, and
 * read returns that copied array itself.
 */
package com.garvefen.hp.bt.packet;

import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.logger.XJKLog;

import java.util.Arrays;

public class RealSensorPacket extends BasePacket {

    public int sensorIdx;
    public byte[] data;

    public RealSensorPacket(byte[] source) {
        parse(source);
    }

    @Override
    public void parse(byte[] source) {
        // Because of the copy, later changes to the caller's buffer do not reach data; a null
        // source throws.
        this.data = Arrays.copyOf(source, source.length);
        if (XJKApplication.debug) {
            XJKLog.i("RealSensorPacket", "手表发送ECG实时数据，sensorIdx：" + sensorIdx + " " + Arrays.toString(source));
        }
    }

    @Override
    public byte[] read() {
        return data;
    }

    @Override
    public byte getType() {
        return PacketType.WATCH_SENSOR;
    }
}
