/*
 * Holds a type-3 data file header and converts between fields and big-endian bytes. parse reads
 * the 27-byte layout above from index 0. read writes 25 bytes in the same order from
 * includeCollect onward, without the version bytes. Each current and gain pair shares one byte,
 * with current in the high nibble.
 */
package com.garvefen.hp.sensor.head;

/**
 * Header layout: version (2 bytes), includeCollect (1), start time (8), end time (8),
 * green rate (2), green current/gain (1), red rate (2), red current/gain (1), gyroscope rate (2).
 */
public class DataFileHead extends FileHead {

    public int fileVersion = 1;
    public long startTime;
    public long endTime;
    public int includeCollect;

    public int greenCurrent;
    public int greenGain;
    public int redCurrent;
    public int redGain;
    public int greenRate;
    public int redRate;
    public int gyroscopeRate;

    @Override
    public int getVersion() {
        return fileVersion;
    }

    @Override
    public void parse(byte[] data) {
        int offset = 0;
        // Big-endian: bytes 0x00 0x01 give 1.
        fileVersion =  (data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF;
        offset += 2;
        includeCollect = data[offset++] & 0xFF;

        // & 0xFFL widens each byte unsigned before shifting, so 0x80 adds 128 rather than
        // sign-extending over the high bits.
        startTime = (data[offset++]&0xFFL) << 56 | (data[offset++]&0xFFL) << 48
                | (data[offset++]&0xFFL) << 40 | (data[offset++]&0xFFL) << 32
                | (data[offset++]&0xFFL) << 24 | (data[offset++]&0xFFL) << 16
                | (data[offset++]&0xFFL) << 8 | (data[offset++]&0xFFL);

        endTime = (data[offset++]&0xFFL) << 56 | (data[offset++]&0xFFL) << 48
                | (data[offset++]&0xFFL) << 40 | (data[offset++]&0xFFL) << 32
                | (data[offset++]&0xFFL) << 24 | (data[offset++]&0xFFL) << 16
                | (data[offset++]&0xFFL) << 8 | (data[offset++]&0xFFL);

        greenRate = ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
        // Byte 0x3A gives current 3 and gain 10.
        greenCurrent = ((data[offset] & 0xFF) >> 4) & 0x0F;
        greenGain = (data[offset] & 0xFF) & 0x0F;
        offset += 1;
        redRate = ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
        redCurrent = ((data[offset] & 0xFF) >> 4) & 0x0F;
        redGain = (data[offset] & 0xFF) & 0x0F;
        offset += 1;
        // The last read is index 26, so data needs at least 27 bytes or indexing throws.
        gyroscopeRate = ((data[offset++] & 0xFF) << 8) | (data[offset] & 0xFF);
    }

    @Override
    public byte[] read() {
        byte[] bytes = new byte[25];
        int offset = 0;
        // The cast keeps only the low 8 bits of includeCollect.
        bytes[offset++] = (byte) includeCollect;
        bytes[offset++] = (byte) (startTime >> 56);
        bytes[offset++] = (byte) (startTime >> 48);
        bytes[offset++] = (byte) (startTime >> 40);
        bytes[offset++] = (byte) (startTime >> 32);
        bytes[offset++] = (byte) (startTime >> 24);
        bytes[offset++] = (byte) (startTime >> 16);
        bytes[offset++] = (byte) (startTime >> 8);
        bytes[offset++] = (byte) startTime;

        bytes[offset++] = (byte) (endTime >> 56);
        bytes[offset++] = (byte) (endTime >> 48);
        bytes[offset++] = (byte) (endTime >> 40);
        bytes[offset++] = (byte) (endTime >> 32);
        bytes[offset++] = (byte) (endTime >> 24);
        bytes[offset++] = (byte) (endTime >> 16);
        bytes[offset++] = (byte) (endTime >> 8);
        bytes[offset++] = (byte) endTime;

        bytes[offset++] = (byte) (greenRate >> 8);
        bytes[offset++] = (byte) (greenRate);
        // & 0x0F keeps 4 bits of each, so a current of 17 is stored as 1.
        bytes[offset++] = (byte) (((greenCurrent & 0x0F) << 4) | (greenGain & 0x0F));

        bytes[offset++] = (byte) (redRate >> 8 & 0xFF);
        bytes[offset++] = (byte) (redRate & 0xFF);
        bytes[offset++] = (byte) (((redCurrent & 0x0F) << 4) | (redGain & 0x0F));

        bytes[offset++] = (byte) (gyroscopeRate >> 8 & 0xFF);
        // The final byte lands at index 24, filling the 25-byte array exactly.
        bytes[offset] = (byte) (gyroscopeRate & 0xFF);

        return bytes;
    }

    @Override
    public int getType() {
        // Type code 3; ECGFileHead reports 2.
        return 3;
    }
}
