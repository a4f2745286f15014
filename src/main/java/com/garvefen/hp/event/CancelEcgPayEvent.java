/*
 * Carries the ECGInfo whose payment was cancelled.
 */
package com.garvefen.hp.event;

import com.garvefen.hp.http.bean.response.ECGInfo;

public class CancelEcgPayEvent {
    public ECGInfo mEcgInfo;

    public CancelEcgPayEvent(ECGInfo ecgInfo) {
        mEcgInfo = ecgInfo;
    }

}
