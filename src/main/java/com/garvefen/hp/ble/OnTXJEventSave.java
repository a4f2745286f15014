/*
 * Carries a single public isLast flag, set at construction, with a toString for logging.
 */
package com.garvefen.hp.ble;

public class OnTXJEventSave {
    public boolean isLast;

    public OnTXJEventSave(boolean isLast) {
        this.isLast = isLast;
    }

    @Override
    public String toString() {
        return "OnTXJEventSave{" +
                "isLast=" + isLast +
                '}';
    }
}
