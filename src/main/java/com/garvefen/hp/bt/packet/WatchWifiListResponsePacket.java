/*
 * Decodes one Wi-Fi list entry from the watch, using the same 44-byte layout as
 * WatchWifiListPacket, and derives from it a signal level from 0 to 3 and a colon-joined MAC
 * string. equals and getSsid compare and expose the SSID with quotes and surrounding spaces
 * removed, so the same network matches whether or not its name was quoted.
 */
package com.garvefen.hp.bt.packet;

import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.ByteParseUtils;

//手表端wifi 列表反馈
public class WatchWifiListResponsePacket extends BasePacket {

    public boolean isConnected(){
        return dataType == 0x02;
    }

    public int dataLength;
    public int signalIntensity;
    public byte[] mac;
    public int encryptionType;
    public String ssid;
    public int dataType;
    public int checkSum;
    /**
     * Signal level from WifiManager.calculateSignalLevel with 4 levels, so it ranges from 0 to 3.
     */
    public int exchangeSignal;
    public String macStr;

    public WatchWifiListResponsePacket(byte[] data) {
        parse(data);
    }

    @Override
    public void parse(byte[] data) {

        //长度不足时不解析，避免越界
        if (data.length > 43) {
            // A payload of 43 bytes or fewer leaves every field at its default, with ssid null.
            dataLength = ByteParseUtils.byteArrayToInt(data, 0, 1);
            signalIntensity = data[2];
            // The signed byte is passed as RSSI in dBm; for example, -50 maps to the top level, 3.
            exchangeSignal = WifiManager.calculateSignalLevel(signalIntensity, 4);
            mac = new byte[6];
            System.arraycopy(data, 3, mac, 0, 6);
            macStr = getMacStr(mac);
            encryptionType = data[9];
            ssid = ByteParseUtils.byteArraytoString(data, 10, 41);
            dataType = data[42];
            checkSum = data[43];

            XJKLog.d("WifiConnectionActivity","--------列表消息：" + this.ssid.trim() + " encryptionType = " + this.encryptionType
                + " dataType = " + dataType + " signalIntensity = " + signalIntensity);
        }
    }


    @Override
    public byte[] read() {
        // Writes the same 179-byte layout as WatchWifiListPacket.read, without the derived level
        // or the MAC string.
        byte[] dest = new byte[179];

        byte[] dataLengthByte = ByteParseUtils.intToByteArray(dataLength, 2);
        System.arraycopy(dataLengthByte, 0, dest, 0, 2);
        dest[2] = (byte) signalIntensity;
        if (mac != null) {
            System.arraycopy(mac, 0, dest, 3, mac.length);
        }
        dest[9] = (byte) encryptionType;
        System.arraycopy(ByteParseUtils.stringToByteArray(ssid, 32), 0, dest, 10, 32);
        dest[42] = (byte) dataType;
        dest[43] = (byte) checkSum;

        return dest;
    }

    @Override
    public byte getType() {
        return PacketType.WATCH_WIFI_LIST;
    }

    public String getMacStr(byte[] mac) {

        StringBuilder builder = new StringBuilder();
        if (mac != null && mac.length > 0) {

            for (int i = 0; i < mac.length; i++) {
                if (i == mac.length - 1) {
                    // Bytes print as signed decimals, so {1, -85} gives "1:-85", not hex.
                    builder.append(mac[i]);
                } else {
                    builder.append(mac[i]).append(":");
                }
            }
        }

        return builder.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null){
            return false;
        }

        if (this == obj){
            return true;
        }

        if (!(obj instanceof WatchWifiListResponsePacket)){
            return false;
        }

        WatchWifiListResponsePacket resp = (WatchWifiListResponsePacket) obj;
        //比较去除引号和首尾空格后的ssid
        String thisSSID = this.ssid.replace("\"","").trim();
        String thatSSID = resp.ssid.replace("\"","").trim();

        return TextUtils.equals(thisSSID,thatSSID);
    }

    /**
     * 获取ssid,去除空格和“
     */
    public String getSsid() {
        return this.ssid.replace("\"", "").trim();
    }
}
