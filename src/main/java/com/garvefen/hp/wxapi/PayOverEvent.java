/*
 * Carries one public success flag, fixed when the event is built.
 */
package com.garvefen.hp.wxapi;

public class PayOverEvent {
    public boolean success;

    public PayOverEvent(boolean success) {
        this.success = success;
    }
}
