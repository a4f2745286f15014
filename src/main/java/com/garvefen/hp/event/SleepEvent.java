/*
 * Event object carrying a single flag that says whether sleep is on.
 */
package com.garvefen.hp.event;

public class SleepEvent {
    public boolean sleep;

    public SleepEvent(boolean sleep) {
        this.sleep = sleep;
    }
}
