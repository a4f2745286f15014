/*
 * Encodes one chunk of a larger payload as a 6-byte header followed by the chunk bytes. The header
 * holds the total length, the offset and the chunk length. parse is empty, so this packet is only
 * sent.
 */
package com.garvefen.hp.bt.packet;

import com.garvefen.hp.ble.BLE_Utils_;

public class JKCRemindDataPacket extends BasePacket {

    public int totalLen;
    public int offset;
    public int currentLen;
    public byte[] datas;

    public JKCRemindDataPacket(int totalLen, int offset, int currentLen, byte[] datas) {
        this.totalLen = totalLen;
        this.offset = offset;
        this.currentLen = currentLen;
        this.datas = datas;
    }

    @Override
    public byte getType() {
        return PacketType.JKC_REMIND_DATA;
    }

    @Override
    public void parse(byte[] data) {
    }

    @Override
    public byte[] read() {
        byte [] bytes ;
        if( datas != null) {
            bytes = new byte[6 + datas.length];
        }else {
            bytes = new byte[6];
        }
        // Each header value is written as 16 bits, low byte first, so values above 65535 lose
        // their upper bits; for example, totalLen 300 becomes 0x2C 0x01.
        bytes[0] = (byte) (totalLen & 0xFF);
        bytes[1] = (byte) ((totalLen >> 8 )& 0xFF);
        bytes[2] = (byte) (offset & 0xFF);
        bytes[3] = (byte) ((offset >> 8 ) & 0xFF);
        bytes[4] = (byte) (currentLen & 0xFF);
        bytes[5] = (byte) ((currentLen >> 8 ) & 0xFF);
        // A null chunk yields just the header; currentLen is written as given and is not checked
        // against datas.length.
        if (datas != null) {
            System.arraycopy(datas,0,bytes,6,datas.length);
        }
        return bytes;
    }

    @Override
    public String toString() {
        return "JKCRemindDataPacket{" +
                "totalLen=" + totalLen +
                ", offset=" + offset +
                ", currentLen=" + currentLen +
                ", datas=" + BLE_Utils_.bytesToHexString(datas) +
                '}';
    }
}
