/*
 * Carries a 15-byte pairing sync message: a hospital-watch flag, a reset flag and a 13-byte number
 * field. read pads or cuts txjNumber to fit that field, and parse turns the field back into a
 * string. Both paths log only when XJKApplication.debug is set.
 */
package com.garvefen.hp.bt.packet;

import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.logger.XJKLog;

import java.util.Arrays;

/**
 * 1+1+13
 */
public class PairUsingPacket extends BasePacket {

    //是否是医用手表 0无 1有
    byte isHospitolWatch;

    //是否有重置干预选项0无需重置 1开始测量前重置
    byte resetFlag;

    //需要手机同步到手表中的贴心集编号
    String txjNumber;

    public PairUsingPacket(byte[] data) {
        parse(data);
    }

    public PairUsingPacket(byte isHospitolWatch, byte resetFlag, String number) {
        this.isHospitolWatch = isHospitolWatch;
        this.resetFlag = resetFlag;
        this.txjNumber = number;
    }

    @Override
    public void parse(byte[] data) {
        this.isHospitolWatch = data[0];
        this.resetFlag = data[1];
        // Takes bytes 2 to 14; copyOfRange fills any positions past the end of data with zeros.
        byte[] number = Arrays.copyOfRange(data, 2, 15);
        // A zero last byte drops only that one byte, so a 12-byte number plus one pad byte comes
        // back as exactly those 12 bytes.
        if (number[12] == 0) {
            txjNumber = new String(Arrays.copyOfRange(number, 0, 12));
        } else txjNumber = new String(number);
        if (XJKApplication.debug) {
            XJKLog.i("PairUsingPacket", "贴心集编号同步消息：" + txjNumber + "|" + Arrays.toString(data));
        }
    }

    @Override
    public byte[] read() {
        byte[] number = txjNumber.getBytes();
        byte[] numberInfo = new byte[13];
        // A number longer than 13 bytes is cut to its first 13 bytes; a shorter one is followed by
        // zero bytes.
        int len = number.length <= 13 ? number.length : 13;
        System.arraycopy(number, 0, numberInfo, 0, len);
        byte[] message = new byte[15];
        message[0] = isHospitolWatch;
        message[1] = resetFlag;
        System.arraycopy(numberInfo, 0, message, 2, numberInfo.length);
        if (XJKApplication.debug) {
            XJKLog.i("PairUsingPacket", this.toString());
        }
        return message;
    }

    @Override
    public String toString() {
        return "PairUsingPacket{" + "isHospitolWatch=" + isHospitolWatch + ", resetFlag=" + resetFlag + ", txjNumber='" + txjNumber + '\'' + '}';
    }

    @Override
    public byte getType() {
        return PacketType.SYNC_TXJ_NUMBER;
    }
}
