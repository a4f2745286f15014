/*
 * Deprecated wrapper around a single ECGHrInfo result.
 */
package com.garvefen.hp.event;

import com.garvefen.hp.http.bean.response.ECGHrInfo;

@Deprecated
public class ECGHRSuccessEvent {

    public ECGHrInfo ecgHrInfo;

    public ECGHRSuccessEvent(ECGHrInfo ecgHrInfo) {
        this.ecgHrInfo = ecgHrInfo;
    }
}
