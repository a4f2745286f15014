/*
 * Declares conversion of raw bytes or ints into samples or voltages.
 */
package com.garvefen.hp.sensor.decode;

public interface ConvertAble {
	float[] convertToVoltage(byte[] data);

	float[] convertToVoltage(int[] data);

	int[] convert(byte[] data);
}
