/*
 * Holds an ECG file header (type 2) with the same byte layout as DataFileHead, plus a readable
 * toString. parse expects a 27-byte big-endian array starting with two version bytes. read emits
 * the 25 bytes that follow the version in that layout, so read's index 0 matches parse's index 2.
 */
package com.garvefen.hp.sensor.head;

/**
 * Header layout: version (2 bytes), includeCollect (1), start time (8), end time (8),
 * green rate (2), green current/gain (1), red rate (2), red current/gain (1), gyroscope rate (2).
 */
public class ECGFileHead extends FileHead {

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
        // High byte first: 0x01 0x02 gives 258.
        fileVersion =  (data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF;
        offset += 2;
        // includeCollect is read unsigned, 0 to 255.
        includeCollect = data[offset++] & 0xFF;

        // Each byte is masked to a long before shifting, so a high bit in one byte can't set the
        // bits above it. Bytes ending 0x03 0xE8 after six zeros give 1000.
        startTime = (data[offset++]&0xFFL) << 56 | (data[offset++]&0xFFL) << 48
                | (data[offset++]&0xFFL) << 40 | (data[offset++]&0xFFL) << 32
                | (data[offset++]&0xFFL) << 24 | (data[offset++]&0xFFL) << 16
                | (data[offset++]&0xFFL) << 8 | (data[offset++]&0xFFL);

        endTime = (data[offset++]&0xFFL) << 56 | (data[offset++]&0xFFL) << 48
                | (data[offset++]&0xFFL) << 40 | (data[offset++]&0xFFL) << 32
                | (data[offset++]&0xFFL) << 24 | (data[offset++]&0xFFL) << 16
                | (data[offset++]&0xFFL) << 8 | (data[offset++]&0xFFL);

        // Bytes 0x00 0xC8 give a rate of 200.
        greenRate = ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
        // High nibble is current, low nibble is gain: 0x25 gives current 2, gain 5.
        greenCurrent = ((data[offset] & 0xFF) >> 4) & 0x0F;
        greenGain = (data[offset] & 0xFF) & 0x0F;
        offset += 1;
        redRate = ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
        redCurrent = ((data[offset] & 0xFF) >> 4) & 0x0F;
        redGain = (data[offset] & 0xFF) & 0x0F;
        offset += 1;
        // gyroscopeRate ends at index 26, so shorter input throws ArrayIndexOutOfBoundsException.
        gyroscopeRate = ((data[offset++] & 0xFF) << 8) | (data[offset] & 0xFF);
    }

    @Override
    public byte[] read() {
        byte[] bytes = new byte[25];
        int offset = 0;
        // Starts at includeCollect; fileVersion is not written.
        bytes[offset++] = (byte) includeCollect;
        // Shifts of 56 down to 0 emit startTime high byte first, matching parse.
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
        // Each value is masked to 4 bits before packing, so values above 15 lose their high bits.
        bytes[offset++] = (byte) (((greenCurrent & 0x0F) << 4) | (greenGain & 0x0F));

        bytes[offset++] = (byte) (redRate >> 8 & 0xFF);
        bytes[offset++] = (byte) (redRate & 0xFF);
        bytes[offset++] = (byte) (((redCurrent & 0x0F) << 4) | (redGain & 0x0F));

        bytes[offset++] = (byte) (gyroscopeRate >> 8 & 0xFF);
        // gyroscopeRate fills indexes 23 and 24, the last of the 25 bytes.
        bytes[offset] = (byte) (gyroscopeRate & 0xFF);

        return bytes;
    }

    @Override
    public String toString() {
        return "ECGFileHead{" +
                "fileVersion=" + fileVersion +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", includeCollect=" + includeCollect +
                ", greenCurrent=" + greenCurrent +
                ", greenGain=" + greenGain +
                ", redCurrent=" + redCurrent +
                ", redGain=" + redGain +
                ", greenRate=" + greenRate +
                ", redRate=" + redRate +
                ", gyroscopeRate=" + gyroscopeRate +
                '}';
    }

    @Override
    public int getType() {
        // ECG header type 2, distinct from DataFileHead's 3.
        return 2;
    }
}
