/*
 * Carries a Wi-Fi connect request: byte 0 is the connection type, 1-32 the SSID, 33-38 the MAC and
 * 39-102 a 64-byte password field, padded to 179 bytes by read. parse reads the same positions
 * back.
 */
package com.garvefen.hp.bt.packet;

import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.ByteParseUtils;

//APP到手表端wifi设置密码和连接操作
public class WatchWifiSetPwdPacket extends BasePacket {

    public int connectionType;
    public String ssid;
    public byte[] mac;
    public String pwd;

    public WatchWifiSetPwdPacket(int connectionType, String ssid, byte[] mac, String pwd) {
        this.connectionType = connectionType;
        this.ssid = ssid;
        this.mac = mac;
        this.pwd = pwd;
    }

    @Override
    public void parse(byte[] data) {
        // Expects at least 39 bytes for type, SSID and MAC, plus the password field after them.
        connectionType = data[0];
        ssid = ByteParseUtils.byteArraytoString(data, 1, 32);
        mac = new byte[6];
        System.arraycopy(data, 33, mac, 0, 6);
        pwd = ByteParseUtils.byteArraytoString(data, 39, 102);
    }

    @Override
    public byte[] read() {
        byte[] dest = new byte[179];

        dest[0] = (byte) connectionType;
        System.arraycopy(ByteParseUtils.stringToByteArray(ssid, 32), 0, dest, 1, 32);
        if (mac != null) {
            System.arraycopy(mac, 0, dest, 33, mac.length);
        }
        System.arraycopy(ByteParseUtils.stringToByteArray(pwd, 64), 0, dest, 39, ByteParseUtils.stringToByteArray(pwd, 64).length);

        //只记录密码之前的字节
        String str = "";
        for (int i = 0; i < 39; i++) {
            // Bytes print as signed decimals separated by spaces.
            str = str+dest[i]+" ";
        }

        XJKLog.d("-------------",str);

        return dest;
    }

    @Override
    public byte getType() {
        return PacketType.WATCH_WIFI_SET_PWD;
    }

}
