/*
 * Reports a finished ECG upload with its ECGInfo and SensorFileInfo, plus a success code. The
 * constant -1 marks failure.
 */
package com.garvefen.hp.event;

import com.garvefen.hp.entity.SensorFileInfo;
import com.garvefen.hp.http.bean.response.ECGInfo;

public class EcgUploadFinishEvent {

    public static final int UPLOAD_SUCCESS_CODE_FAILED = -1;

    public ECGInfo mEcgInfo;

    public SensorFileInfo mSensorFileInfo;

    public int successCode;

    /**
     * This form leaves successCode at 0, which differs from the failure value -1.
     */
    public EcgUploadFinishEvent(ECGInfo ecgInfo, SensorFileInfo sensorFileInfo) {
        this.mEcgInfo = ecgInfo;
        this.mSensorFileInfo = sensorFileInfo;
    }

    public EcgUploadFinishEvent(ECGInfo ecgInfo, SensorFileInfo sensorFileInfo,int successCode) {
        this.mEcgInfo = ecgInfo;
        this.mSensorFileInfo = sensorFileInfo;
        this.successCode = successCode;
    }

}
