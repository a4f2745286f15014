package com.garvefen.multiecgdisplayfilter;

/**
 * All methods are native, and loading this class loads the library, so a missing library throws
 * UnsatisfiedLinkError.
 */
public class EcgDisplayFilter {

    static {
        // List the native library names WITHOUT the 'lib' prefix and '.so' suffix.
        System.loadLibrary("multiecgdisplayfilter-lib");
    }

    public static native int[] GetVersion(int version);

    public static native boolean initEcgOptimization(int displaydatasamplingrate, int displaydatalength);
	public static native float[] optimizeEcgSignal(float[] displaydata, int leadoffstatus, int signalquality);
	public static native void objectdestruct();
    public static native void objectstruct(int fetalhrdisplayflag);

}
