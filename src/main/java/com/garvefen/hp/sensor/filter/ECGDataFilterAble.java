/*
 * Declares filtering of an ECG file to a set output, with stop and access to filtered samples.
 */
package com.garvefen.hp.sensor.filter;

public interface ECGDataFilterAble {
	boolean filter(String file);
	
	void setOutPut(String out);
	
	void stop();

    float[] getFilterData();
}
