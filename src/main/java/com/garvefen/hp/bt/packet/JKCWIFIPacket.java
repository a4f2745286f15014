/*
 * Two-byte Wi-Fi status message holding a configured flag and a network count. parse reads them in
 * that order and read writes them in the same order, logging only in debug builds.
 */
package com.garvefen.hp.bt.packet;

import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.logger.XJKLog;

import java.util.Arrays;

public class JKCWIFIPacket extends BasePacket {

    public byte hasConfigWifi;
    public byte wifiNum;

    /**
     * Leaves wifiNum at 0, so read sends 0 as the second byte.
     */
    public JKCWIFIPacket(byte hasConfigWifi) {
        this.hasConfigWifi = hasConfigWifi;
    }

    public JKCWIFIPacket(byte[] data){
        parse(data);
    }

    @Override
    public byte getType() {
        return PacketType.JKC_WIFI;
    }

    @Override
    public void parse(byte[] data) {
        // Expects at least two bytes; anything after data[1] is ignored.
        this.hasConfigWifi = data[0];
        wifiNum = data[1];
        if(XJKApplication.debug){
            XJKLog.i("JKCWIFIPacket","JKC WIFI 消息："+hasConfigWifi + "|" + Arrays.toString(data));
        }
    }

    @Override
    public byte[] read() {
        byte [] bytes ;
        byte [] tmps = new byte[2];
        tmps[0] = hasConfigWifi;
        tmps[1] = wifiNum;
        bytes = tmps;
        if(XJKApplication.debug){
            XJKLog.i("PairUsingPacket",toString());
        }
        return bytes;
    }

    @Override
    public String toString() {
        return "JKCWIFIPacket{" +
                "hasConfigWifi=" + hasConfigWifi+
                "wifiNum=" + wifiNum +
                '}';
    }
}
