/*
 * Carries a start time and an end time for an ECG packet; the end field is named enTime.
 */
package com.garvefen.hp.event;

public class ECGPacketDateEvent {


    public long startTime;

    public long enTime;

    public ECGPacketDateEvent(long startTime, long enTime) {
        this.startTime = startTime;
        this.enTime = enTime;
    }
}
