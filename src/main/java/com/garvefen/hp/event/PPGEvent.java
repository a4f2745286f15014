/*
 * Carries an array of PPG integer samples, holding the reference as given.
 */
package com.garvefen.hp.event;

public class PPGEvent {

    public int[] data;

    public PPGEvent(int[] data) {
        this.data = data;
    }
}
