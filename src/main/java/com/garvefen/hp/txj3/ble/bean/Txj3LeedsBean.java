/*
 * Carries one lead configuration as plain mutable values: ECG and accelerometer sample settings,
 * channel count, bits per channel, an array of lead codes and a reference-lead value, with
 * getters, setters and a toString for logging.
 */
package com.garvefen.hp.txj3.ble.bean;

import com.garvefen.hp.http.bean.request.BaseBean;

import java.util.Arrays;

public class Txj3LeedsBean extends BaseBean {

    private int ecgSample;

    private int accSample;

    private int channel;

    private int channelBits;

    private byte[] leeds;

    private int centerPoles;

    public int getEcgSample() {
        return ecgSample;
    }

    public void setEcgSample(int ecgSample) {
        this.ecgSample = ecgSample;
    }

    public int getAccSample() {
        return accSample;
    }

    public void setAccSample(int accSample) {
        this.accSample = accSample;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getChannelBits() {
        return channelBits;
    }

    public void setChannelBits(int channelBits) {
        this.channelBits = channelBits;
    }

    public byte[] getLeeds() {
        return leeds;
    }

    /**
     * Stores the caller's array itself, so later changes made through either reference are visible
     * through getLeeds.
     */
    public void setLeeds(byte[] leeds) {
        this.leeds = leeds;
    }

    public int getCenterPoles() {
        return centerPoles;
    }

    public void setCenterPoles(int centerPoles) {
        this.centerPoles = centerPoles;
    }

    @Override
    public String toString() {
        // The centerPoles value appears in this text under the label centerLeeds, and the lead
        // array is printed element by element.
        return "Txj3LeedsBean{" +
                "ecgSample=" + ecgSample +
                ", accSample=" + accSample +
                ", channel=" + channel +
                ", channelBits=" + channelBits +
                ", leeds=" + Arrays.toString(leeds) +
                ", centerLeeds=" + centerPoles +
                '}';
    }
}
