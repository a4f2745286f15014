package com.garvefen.hp.event;

/**
 * Posted when a device is bound and set up. type tells which flow finished: 1 BindSuccessActivity,
 * 2 LinkTXJActivity.
 */
public class BindAndSetSuccessEvent {
    public int type;

    public BindAndSetSuccessEvent(int type) {
        this.type = type;
    }
}
