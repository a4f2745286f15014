/*
 * Encodes one Wi-Fi list entry in a fixed layout: bytes 0-1 length, 2 signal, 3-8 MAC, 9
 * encryption type, 10-41 SSID, 42 data type and 43 checksum. read pads the rest of its 179-byte
 * buffer with zeros, and parse reads the same positions back.
 */
package com.garvefen.hp.bt.packet;

import com.garvefen.hp.utils.ByteParseUtils;

//手表端wifi 列表反馈
public class WatchWifiListPacket extends BasePacket {

    public int dataLength;
    public int signalIntensity;
    public byte[] mac;
    public int encryptionType;
    public String ssid;
    public int dataType;
    public int checkSum;

    /**
     * Empty entry with a zeroed six-byte MAC and an empty SSID.
     */
    public WatchWifiListPacket() {
        this(0,0,new byte[6],0,"",0,0);
    }

    public WatchWifiListPacket(int dataLength, int signalIntensity, byte[] mac, int encryptionType, String ssid, int dataType, int checkSum) {
        this.dataLength = dataLength;
        this.signalIntensity = signalIntensity;
        this.mac = mac;
        this.encryptionType = encryptionType;
        this.ssid = ssid;
        this.dataType = dataType;
        this.checkSum = checkSum;
    }

    @Override
    public void parse(byte[] data) {
        // Needs at least 44 bytes, since the checksum sits at offset 43; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        dataLength = ByteParseUtils.byteArrayToInt(data, 0, 1);
        signalIntensity = data[2];
        mac = new byte[6];
        System.arraycopy(data,3,mac,0,6);
        encryptionType = data[9];
        ssid = ByteParseUtils.byteArraytoString(data, 10, 41);
        dataType = data[42];
        checkSum = data[43];
    }

    @Override
    public byte[] read() {
        byte[] dest = new byte[179];

        byte[] dataLengthByte = ByteParseUtils.intToByteArray(dataLength, 2);
        System.arraycopy(dataLengthByte, 0, dest, 0, 2);
        dest[2] = (byte) signalIntensity;
        if (mac !=null){
            // Copies mac.length bytes, so a six-byte MAC fills offsets 3-8 exactly; a null MAC
            // leaves zeros there.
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

}
