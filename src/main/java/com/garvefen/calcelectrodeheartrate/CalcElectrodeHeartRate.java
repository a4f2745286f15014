package com.garvefen.calcelectrodeheartrate;

/**
 * Heart rate from electrode ECG. All methods are native, and loading this class loads the
 * library, so a missing library throws UnsatisfiedLinkError.
 */
public class CalcElectrodeHeartRate {

    static {
        // List the native library names WITHOUT the 'lib' prefix and '.so' suffix.
        System.loadLibrary("calcelectrodeheartrate-lib");
    }

    /**
     * Version numbers; the last entry is the build number.
     */
    public static native int[] GetVersion(int version);

    /**
     * Prepares slot slotId for ECG sampled at sampleRate.
     */
    public static native void initOpNative(int slotId, int sampleRate, int hardwareVersion);

    /**
     * One heart rate per input sample of slot slotId; 999 where there is no value.
     */
    public static native int[] CalcEcgHr(int slotId, int[] samples, int length);

    public static native void objectdestruct();

    /**
     * Creates maxObjects slots.
     */
    public static native void objectstruct(int maxObjects);

}
