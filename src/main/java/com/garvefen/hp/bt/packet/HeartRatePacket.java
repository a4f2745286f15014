/*
 * Decodes a four-byte heart-rate reading from the watch and maps the rate to a localized state
 * string. read always throws, so this packet is only received, never sent.
 */
package com.garvefen.hp.bt.packet;

import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.logger.XJKLog;

public class HeartRatePacket extends BasePacket {
    public static final int TYPE_PPG = 0x00;
    public static final int TYPE_ECG = 0x01;

    public int msgType = 0x00;
    public int heartRate;
    public int level;

    public HeartRatePacket(byte[] data){
        parse(data);
    }

    @Override
    public byte getType() {
        return PacketType.HEART_RATE;
    }

    @Override
    public void parse(byte[] data) {
        // Bytes are the message type (0 for PPG or 1 for ECG, per the constants), the rate as an
        // unsigned big-endian 16-bit value, then the level; for example, rate bytes 0x00 0x48 give
        // 72.
        this.msgType = data[0] & 0xFF;
        this.heartRate = (data[1] & 0xFF) << 8 | (data[2] & 0xFF);
        this.level = data[3] & 0xFF;
        if (XJKApplication.debug) {
            XJKLog.w("HeartRate", toString());
        }
    }

    @Override
    public byte[] read() {
        throw new RuntimeException("此包暂时不用");
    }

    /**
     * Rate bands are below 50, 50–59, 60–90, 91–120, and 121 or more, each mapped to a string
     * resource; a rate of 72 falls in the normal band.
     */
    public String getStateDesc(){
        if(heartRate<50){
            return XJKApplication.getInstance().getString(R.string.main_heart_rate_state_over_slow);
        } else if(heartRate<60){
            return XJKApplication.getInstance().getString(R.string.main_heart_rate_state_slow);
        } else if(heartRate<91){
            return XJKApplication.getInstance().getString(R.string.main_heart_rate_state_normal);
        } else  if(heartRate<121){
            return XJKApplication.getInstance().getString(R.string.main_heart_rate_state_fast);
        } else{
            return XJKApplication.getInstance().getString(R.string.main_heart_rate_state_overquick);
        }
    }

    @Override
    public String toString() {
        return "{" +
                "msgType=" + msgType +
                ", heartRate=" + heartRate +
                ", level=" + level +
                '}';
    }
}
