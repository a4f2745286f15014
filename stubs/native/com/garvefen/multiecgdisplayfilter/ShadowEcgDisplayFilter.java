// Stand-in for the native library "multiecgdisplayfilter-lib", written from its callers
// (FilterResource, Txj3ECGECGDataFilter). It is a Robolectric shadow, so EcgDisplayFilter never
// loads the library in tests.
package com.garvefen.multiecgdisplayfilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One slot per channel, each filtering like the single-channel filter's stand-in. Callers pass
 * initEcgOptimization(1, slotId) and optimizeEcgSignal(samples, length, slotId).
 */
@Implements(EcgDisplayFilter.class)
public class ShadowEcgDisplayFilter {

    private static final Map<Integer, com.garvefen.ecgdisplayfilter.ShadowEcgDisplayFilter.Slot> slots =
            new ConcurrentHashMap<>();

    @Implementation
    protected static void __staticInitializer__() {
        // Skips System.loadLibrary.
    }

    @Implementation
    protected static int[] GetVersion(int version) {
        return new int[]{1, 0, 0, 0};
    }

    @Implementation
    protected static void objectstruct(int maxObjects) {
        slots.clear();
    }

    @Implementation
    protected static void objectdestruct() {
        slots.clear();
    }

    /** filterType 1 as the single-channel filter: 256 samples per second. */
    @Implementation
    protected static boolean initEcgOptimization(int filterType, int slotId) {
        if (slotId < 0 || filterType != 1) {
            return false;
        }
        slots.put(slotId, new com.garvefen.ecgdisplayfilter.ShadowEcgDisplayFilter.Slot(256));
        return true;
    }

    /** As many filtered values as samples; null when the slot was not set up. */
    @Implementation
    protected static float[] optimizeEcgSignal(float[] samples, int length, int slotId) {
        com.garvefen.ecgdisplayfilter.ShadowEcgDisplayFilter.Slot slot = slots.get(slotId);
        if (slot == null || samples == null || length < 0 || length > samples.length) {
            return null;
        }
        float[] out = new float[length];
        for (int i = 0; i < length; i++) {
            out[i] = slot.next(samples[i]);
        }
        return out;
    }
}
