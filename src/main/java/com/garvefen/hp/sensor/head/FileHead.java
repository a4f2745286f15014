/*
 * Base for file headers, where a subclass supplies the bytes, version, type and parser. wrap
 * frames the bytes with markers, a length, the type and two version bytes. parseHead takes raw
 * file bytes and accepts either a V3 header or such a frame.
 */
package com.garvefen.hp.sensor.head;

import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;

import java.io.IOException;
import java.util.Arrays;

public abstract class FileHead {
    /**
     * A frame starts with FF FE and ends with FE FF.
     */
    public static final byte H = (byte) 0xFF;
    public static final byte L = (byte) 0xFE;

    /**
     * 当前 Head 转化成 byte 数组
     */
    public abstract byte[] read();

    /**
     * 将当前数据按照固定的格式打包 byte[]
     */
    public byte[] wrap() {
        byte[] head = read();
        // Two start markers, length, type, two version bytes, the payload and two end markers, so
        // a 10-byte payload gives 18. The length byte keeps only the low 8 bits.
        int allLen = 2 + 1 + 1 + 2 + head.length + 2;
        byte[] data = new byte[allLen];

        int pos = 0;
        data[pos++] = H;
        data[pos++] = L;
        data[pos++] = (byte) data.length;
        data[pos++] = (byte) getType();
        data[pos++] = (byte) (getVersion() >> 8);
        data[pos++] = (byte) getVersion();
        System.arraycopy(head, 0, data, pos, head.length);
        pos += head.length;
        data[pos++] = L;
        data[pos] = H;
        return data;
    }

    public abstract int getVersion();

    /**
     * 根据文件类型的不同,会返回不同的类型
     */
    public abstract int getType();

    /**
     * 根据 byte 来解析
     */
    public abstract void parse(byte[] data);

    public static byte[] parseHead(byte[] head) throws IOException {
        // Byte 0 is signed, so only versions 3 to 127 qualify, minus 0x31 and 0x32.
        boolean isV3 = head[0] >= 3 && head[0] != 0x31 && head[0] != 0x32;
        isV3 = isV3 && head[1] == 'X' && head[2] == 'J' && head[3] == 'K' && head[4] == 'D' && head[5] == 'A' && head[6] == 'T' && head[7] == 'A';
        if (isV3) {
            return Arrays.copyOfRange(head, 0, ECGFileHeadV3.V3_FILE_HEAD_LEN);
        } else if (head[0] == H && head[1] == L) {
            // The length counts the whole frame, and the copy from 4 to headLen-2 keeps the two
            // version bytes plus the payload: 18 gives bytes 4 to 15.
            int headLen = ((int) head[2]) & 0xFF;
            if (head[headLen - 2] != L || head[headLen - 1] != H) {
                throw new IOException(XJKApplication.getInstance().getString(R.string.file_head_low_exception));
            }
            return Arrays.copyOfRange(head, 4, headLen - 2);
        } else {
            throw new IOException(XJKApplication.getInstance().getString(R.string.file_head_high_exception));
        }
    }
}
