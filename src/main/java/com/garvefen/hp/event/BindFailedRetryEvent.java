/*
 * Carries the DeviceInfo whose binding failed, for use in a retry.
 */
package com.garvefen.hp.event;

import com.garvefen.hp.entity.DeviceInfo;

public class BindFailedRetryEvent {

    public DeviceInfo deviceInfo;

    public BindFailedRetryEvent(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
