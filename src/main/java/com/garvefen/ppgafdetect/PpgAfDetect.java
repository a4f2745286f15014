package com.garvefen.ppgafdetect;

/**
 * The Java side holds no instance state; every call is static and passes straight to native code.
 */
public class PpgAfDetect {
	
	static {
		// List the native library names WITHOUT the 'lib' prefix and '.so' suffix.
		System.loadLibrary("ppgafdetect-lib");
	}
	
	/**
	 * Return the version of library.
	 */
	public static native int[] GetVersion();
	
	/**
	 * Initialize the library parameters
	 */
	public static native void initPpgAlg();
	
	/**
	 * Feeds one sample of PPG, accelerometer and gyroscope data to the algorithm.
	 * @return the algorithm output for this sample
	 */
	
	public static native PpgAfDetectOutput ppgAlg(int rawPPGLight, int rawAccelerometerX, int rawAccelerometerY, int rawAccelerometerZ, int rawGyroX, int rawGyroY, int rawGyroZ, int dataIndex, int algWorkMode);
}
