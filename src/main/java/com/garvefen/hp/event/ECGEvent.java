/*
 * Carries an array of ECG integer samples, holding the reference as given.
 */
package com.garvefen.hp.event;

public class ECGEvent {

    public int[] data;

    public ECGEvent(int[] data) {
        this.data = data;
    }
}
