/*
 * Holds the metadata and raw sample bytes of one decoded ECG recording in protected fields that
 * subclasses fill directly. Sample bytes in data are interleaved frames of channel samples, each
 * channelBits / 8 bytes wide, so one second spans fEcgSample × bytes × channel bytes, and
 * getData(int) skips whole seconds using that size. setChannelBits also resets gain, and copy
 * yields a clone without the sample bytes.
 */
package com.garvefen.hp.txj3.decode;

import java.util.Arrays;

public class BaseDecodeInfo implements Cloneable {
    //ecg采样率
    protected float fEcgSample;
    //acc采样率
    protected float fAccSample;
    //ecg位数
    protected byte channelBits;
    //导联列表
    protected byte[] leedsPoles;
    //参考导联
    protected byte centerPoles;
    //硬件版本
    protected int hardVer;
    //传感器版本
    protected int sensorVer;
    //增益
    protected int gain;
    //通道
    protected byte channel;
    //数据
    protected byte[] data;
    //脱落信息
    protected byte[] fallOff;
    //陀螺仪数据
    protected byte[] gyroscope;
    //设备id
    protected int deviceId;
    //开始时间
    protected long startTime;

    //追加导联后的通道数
    protected byte appendChannel;

    //数据类型
    protected int type = 41;


    /**
     * 获取全部数据
     */
    public byte[] getData() {
        // Returns the internal array itself, not a copy, so edits by the caller change this
        // object.
        return data;
    }


    /**
     * Skips the first sec seconds: at 250 Hz, 16 bits and 2 channels a second is 250 × 2 × 2 =
     * 1000 bytes, so sec = 3 returns a copy from byte 3000 on. A zero offset returns the internal
     * array itself, and an offset at or past the end returns an empty array.
     */
    public byte[] getData(int sec) {
        long offset = sec * (int) (fEcgSample * (channelBits / 8) * channel);
        if (offset == 0)
            return data;
        else if (offset >= data.length) {
            return new byte[]{};
        } else {
            return Arrays.copyOfRange(data, (int) offset, data.length);
        }
    }

    public float getfEcgSample() {
        return fEcgSample;
    }

    public void setfEcgSample(float fEcgSample) {
        this.fEcgSample = fEcgSample;
    }

    public float getfAccSample() {
        return fAccSample;
    }

    public void setfAccSample(float fAccSample) {
        this.fAccSample = fAccSample;
    }

    public byte getChannelBits() {
        return channelBits;
    }

    public byte[] getFallOff() {
        return fallOff;
    }

    /**
     * A 32-bit width sets gain to 6 and any other width sets 300, overwriting an earlier gain;
     * call setGain afterwards to keep another value.
     */
    public void setChannelBits(byte channelBits) {
        this.channelBits = channelBits;
        if (channelBits == 32) {
            gain = 6;
        } else {
            gain = 300;
        }
    }

    public byte[] getLeedsPoles() {
        return leedsPoles;
    }

    /**
     * A null argument is ignored and the previous leads stay; otherwise the array is copied, so
     * the caller's later edits do not reach this object.
     */
    public void setLeedsPoles(byte[] leedsPoles) {
        if (leedsPoles != null) {
            this.leedsPoles = Arrays.copyOf(leedsPoles, leedsPoles.length);
        }
    }

    public byte getCenterPoles() {
        return centerPoles;
    }

    public void setCenterPoles(byte centerPoles) {
        this.centerPoles = centerPoles;
    }


    public int getHardVer() {
        return hardVer;
    }

    public void setHardVer(int hardVer) {
        this.hardVer = hardVer;
    }

    public int getSensorVer() {
        return sensorVer;
    }

    public void setSensorVer(int sensorVer) {
        this.sensorVer = sensorVer;
    }

    public int getGain() {
        return gain;
    }


    public void setGain(int gain) {
        this.gain = gain;
    }

    public byte getChannel() {
        return channel;
    }

    public void setChannel(byte channel) {
        this.channel = channel;
    }

    public byte getAppendChannel() {
        return appendChannel;
    }

    public long getStartTime() {
        return startTime;
    }

    public BaseDecodeInfo copy() {
        try {
            // Object.clone is shallow, so leedsPoles, fallOff and gyroscope stay shared with this
            // object and only data is cleared; since the class implements Cloneable, the catch
            // path and null return are not reached.
            BaseDecodeInfo base = (BaseDecodeInfo) this.clone();
            base.data = null;
            return base;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String toString() {
        return "BaseDecodeInfo{" +
                "fECGSample=" + fEcgSample +
                ", fACCSample=" + fAccSample +
                ", channelBits=" + channelBits +
                ", leedsPoles=" + Arrays.toString(leedsPoles) +
                ", centerPoles=" + centerPoles +
                ", hardVer=" + hardVer +
                ", sensorVer=" + sensorVer +
                ", gain=" + gain +
                ", channel=" + channel +
                ", data=" + (data == null ? "null" : data.length) +
                ", fallOff=" + Arrays.toString(fallOff) +
                ", gyroscope=" + Arrays.toString(gyroscope) +
                ", deviceId=" + deviceId +
                ", startTime=" + startTime +
                '}';
    }
}
