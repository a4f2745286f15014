/*
 * Reports whether an ECG update succeeded, with its ECGInfo and an optional wave file path.
 */
package com.garvefen.hp.event;

import com.garvefen.hp.http.bean.response.ECGInfo;

public class EcgUpdateOver {

    public ECGInfo ecgInfo;
    public String wavePath;
    public boolean isSuccess;

    /**
     * Leaves ecgInfo and wavePath null and isSuccess false.
     */
    public EcgUpdateOver() {
    }

    public EcgUpdateOver(ECGInfo ecgInfo, boolean isSuccess) {
        this.ecgInfo = ecgInfo;
        this.isSuccess = isSuccess;
    }

    public EcgUpdateOver(ECGInfo ecgInfo, String wavePath, boolean isSuccess) {
        this.ecgInfo = ecgInfo;
        this.wavePath = wavePath;
        this.isSuccess = isSuccess;
    }
}
