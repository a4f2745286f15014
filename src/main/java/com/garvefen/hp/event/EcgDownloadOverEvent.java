/*
 * Carries the ECGFileHeadV3 header of a finished ECG download.
 */
package com.garvefen.hp.event;

import com.garvefen.hp.sensor.head.ECGFileHeadV3;

public class EcgDownloadOverEvent {
    public ECGFileHeadV3 fileHead;

    public EcgDownloadOverEvent(ECGFileHeadV3 fileHead) {
        this.fileHead = fileHead;
    }
}
