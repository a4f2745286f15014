package com.garvefen.ecgdisplayfilter;

/**
 * Single-channel ECG display filter. All methods are native, and loading this class loads the
 * library, so a missing library throws UnsatisfiedLinkError.
 */
public class EcgDisplayFilter {

    static {
        // List the native library names WITHOUT the 'lib' prefix and '.so' suffix.
        System.loadLibrary("ecgdisplayfilter-lib");
    }

    /**
     * Version numbers; the last entry is the build number.
     */
    public static native int[] GetVersion(int version);

    /**
     * Prepares filter slot slotId. filterType: 1 JKWEAR_256, 2 JKWEAR_512, 3 JKCARE_256, 4 TXJ_256;
     * realtime is true for live ECG screens. Returns false when the slot could not be set up.
     */
    public static native boolean initEcgOptimization(int filterType, int slotId, boolean realtime, int hardwareVersion);

    /**
     * Filters length samples through slot slotId. Returns as many values, or null on failure.
     */
    public static native float[] optimizeEcgSignal(int[] samples, int length, int slotId, int flag);

    public static native void objectdestruct();

    /**
     * Creates maxObjects filter slots.
     */
    public static native void objectstruct(int maxObjects);

}
