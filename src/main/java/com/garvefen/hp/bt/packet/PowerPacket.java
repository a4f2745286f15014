/*
 * Battery report decoded from three unsigned bytes in the order status, power, level, and written
 * back by read in that same order. parse logs the decoded values. index and pluggedStatus appear
 * in toString but are not read from the packet.
 */
package com.garvefen.hp.bt.packet;

import com.garvefen.hp.logger.XJKLog;

/**
 * 电量控制包
 */
public class PowerPacket extends BasePacket {
    private int index; // index of vector clock
    private int status; // 0: bat tery cap , 1 charging
    private int level;
    private int power;
    private int pluggedStatus; //0 not plugged, 1 AC, 2 USB

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public PowerPacket(byte[] data){
        parse(data);
    }

    @Override
    public byte[] read() {
        // Masking keeps only the low eight bits, so a level of 300 set through setLevel goes out
        // as 44.
        return new byte[]{(byte) (status & 0xff), (byte) (power&0xff), (byte)(level&0xff)};
    }

    @Override
    public void parse(byte[] source) {
        this.index = this.index;
        // The & 0xff maps each byte to 0 to 255, so 0xC8 gives 200 rather than -56. source needs
        // at least three bytes.
        this.status = source[0]&0xff;
        this.power = source[1]&0xff;
        this.level = source[2]&0xff;
        XJKLog.i("PowerPacket", toString());
    }

    @Override
    public String toString() {
        return "PowerPacket{" + "index=" + index + ", status=" + status + ", power=" + power + ", level=" + level + ", plugged_status=" + pluggedStatus + '}';
    }

    @Override
    public byte getType() {
        return PacketType.POWER;
    }
}
