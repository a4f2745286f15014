/*
 * Times and length of one data packet; as Java types they take 8 + 8 + 4 = 20 bytes.
 */
package com.garvefen.hp.sensor.head;

/**
 * 每个 data 包头
 */
public class V3FilePackageHead {
    public long startTime;
    public long endTime;
    public int dataLen;
}
