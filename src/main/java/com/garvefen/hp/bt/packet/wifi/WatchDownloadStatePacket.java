/*
 * Reduces a status payload to a success flag, true only when the decoded value equals 1, and
 * writes it back as a single byte.
 */
package com.garvefen.hp.bt.packet.wifi;

import com.garvefen.hp.bt.packet.BasePacket;

public class WatchDownloadStatePacket extends BasePacket {
    public boolean isSuccess;

    public WatchDownloadStatePacket(byte[] data) {
        parse(data);
    }


    @Override
    public void parse(byte[] data) {
        int temp = 0;
        // Four bytes are read big-endian with data[0] highest: {0,0,0,1} gives 1 (success),
        // {1,0,0,0} gives 16777216 (failure); any other length, empty included, leaves 0 and so
        // false.
        if (data.length == 4) {
            for(int i=3; i>=0; i--) {
                temp += (data[i] & 0xff) << 8 * (3 - i);
            }
        } else if (data.length == 1) {
            temp = (data[0] & 0xff);
        }
        isSuccess = temp == 1;
    }

    @Override
    public byte[] read() {
        return new byte[] {isSuccess ? (byte)1 : 0};
    }

    @Override
    public String toString() {
        return "WatchDownloadStatePacket{" +
                "isSuccess=" + isSuccess +
                '}';
    }

    @Override
    public byte getType() {
        return 19;
    }
}
