/*
 * Carries the ECGInfo whose payment succeeded.
 */
package com.garvefen.hp.event;

import com.garvefen.hp.http.bean.response.ECGInfo;

public class EcgPaySuccessEvent {
    public ECGInfo mEcgInfo;

    public EcgPaySuccessEvent(ECGInfo ecgInfo){
        this.mEcgInfo = ecgInfo;
    }
}
