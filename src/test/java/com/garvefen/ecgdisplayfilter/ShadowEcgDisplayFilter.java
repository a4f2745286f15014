// Stand-in for the native single-channel ECG display filter library, written from its callers
// (FilterResource, RealECGActivity, TXJRealECGActivity, ECGPresenter, JKCBigECGPresenter,
// ECGDataFilter, ECGECGDataFilter). It is a Robolectric shadow, so EcgDisplayFilter never loads
// the library in tests.
package com.garvefen.ecgdisplayfilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each filter slot removes the baseline and smooths the samples. A slot keeps its state from
 * block to block, as the callers feed one recording block by block through one slot.
 */
@Implements(EcgDisplayFilter.class)
public class ShadowEcgDisplayFilter {

    private static final Map<Integer, Slot> slots = new ConcurrentHashMap<>();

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

    /** filterType: 1 JKWEAR_256, 2 JKWEAR_512, 3 JKCARE_256, 4 TXJ_256 (samples per second). */
    @Implementation
    protected static boolean initEcgOptimization(int filterType, int slotId, boolean realtime, int hardwareVersion) {
        if (slotId < 0 || filterType < 1 || filterType > 4) {
            return false;
        }
        slots.put(slotId, new Slot(filterType == 2 ? 512 : 256));
        return true;
    }

    /** As many filtered values as samples; null when the slot was not set up. */
    @Implementation
    protected static float[] optimizeEcgSignal(int[] samples, int length, int slotId, int flag) {
        Slot slot = slots.get(slotId);
        if (slot == null || samples == null || length < 0 || length > samples.length) {
            return null;
        }
        float[] out = new float[length];
        for (int i = 0; i < length; i++) {
            out[i] = slot.next(samples[i]);
        }
        return out;
    }

    /**
     * Baseline removal (first-order high-pass at 0.5 Hz), then smoothing (first-order low-pass at
     * 40 Hz). Also used by the multi-channel filter's stand-in.
     */
    public static final class Slot {
        private final float highPass;
        private final float lowPass;
        private boolean started;
        private float lastIn;
        private float noBaseline;
        private float out;

        public Slot(int sampleRate) {
            highPass = (float) (1 / (1 + 2 * Math.PI * 0.5 / sampleRate));
            lowPass = (float) (1 - Math.exp(-2 * Math.PI * 40 / sampleRate));
        }

        public float next(float x) {
            if (!started) {
                lastIn = x;
                started = true;
            }
            noBaseline = highPass * (noBaseline + x - lastIn);
            lastIn = x;
            out += lowPass * (noBaseline - out);
            return out;
        }
    }
}
