/*
 * One chunk of file body. The payload holds a 24-bit big-endian point, a length byte, a 16-bit md5
 * field, and then up to 170 data bytes kept in a fixed buffer. read returns only the valid bytes.
 */
package com.garvefen.hp.bt.packet;

import android.util.Log;

import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.logger.XJKLog;

import java.util.Arrays;

public class FileBodyPacket extends BasePacket {

    public static final int RECEIVE_PACKAGE_SIZE = 170;

    public final int FILE_HEAD_LEN = 151;//一个包内文件头长度

    public int point;
    public int len;
    public int md5;
    public byte[] data = new byte[RECEIVE_PACKAGE_SIZE];

    public FileBodyPacket(byte[] data) {
        super();
        parse(data);
    }

    @Override
    public void parse(byte[] data) {
        // Example: bytes 0x00, 0x01, 0x00 give point 256.
        this.point = ((data[0] & 0xFF) << 16) | ((data[1] & 0xFF) << 8) | data[2] & 0xFF;
        if (XJKApplication.debug) {
            Log.i("FileBodyPacket", "手表发送文件体消息,point：" + point + "|" + Arrays.toString(data));
        }
        this.len = data[3] & 0xFF;
        this.md5 = ((data[4] & 0xFF) << 8) | (data[5] & 0xFF);
        // Clamps len to the 170-byte buffer so the copy below cannot overrun it.
        if (len > RECEIVE_PACKAGE_SIZE) {
            XJKLog.i("FileBodyPacket", "手表发送文件体消息，长度值不正确" + len);
            len = RECEIVE_PACKAGE_SIZE;
        }
        // Copies from offset 6; a payload shorter than 6 + len throws an index exception.
        System.arraycopy(data, 6, this.data, 0, len);
    }

    @Override
    public byte getType() {
        return PacketType.FILE_BODY;
    }

    @Override
    public byte[] read() {
        // A shorter chunk returns a trimmed copy, while a full one returns the internal buffer
        // itself, so callers share that array.
        if (this.len != RECEIVE_PACKAGE_SIZE) {
            byte[] realData = new byte[this.len];
            System.arraycopy(this.data, 0, realData, 0, this.len);
            return realData;
        } else {
            return this.data;
        }
    }

    public byte[] readDataInPacket0() {
        if (this.point == 0) {
            if (this.len != RECEIVE_PACKAGE_SIZE) {
                byte[] realData = new byte[this.len];
                System.arraycopy(this.data, 0, realData, 0, this.len);
                return realData;
            } else {
                return this.data;
            }
        }
        return read();
    }

}
