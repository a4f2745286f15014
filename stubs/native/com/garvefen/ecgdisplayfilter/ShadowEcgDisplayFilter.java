// Stand-in for the native single-channel ECG display filter library, written from its callers
// (FilterResource, RealECGActivity, TXJRealECGActivity, ECGPresenter, JKCBigECGPresenter,
// ECGDataFilter, ECGECGDataFilter). It is a Robolectric shadow, so EcgDisplayFilter never loads
// the library under Robolectric.
package com.garvefen.ecgdisplayfilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each filter slot removes the baseline and smooths the samples. A slot keeps its state from
 * block to block, as the callers feed one recording block by block through one slot. A history
 * (not real-time) slot gives its output late by the filter's delay, 305 samples at 256 Hz and 609
 * at 512 Hz: its first block answers that many values fewer, which the decoders add to their first
 * block and take back from their padded last one. A real-time slot answers every block whole.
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
        int rate = filterType == 2 ? 512 : 256;
        slots.put(slotId, new Slot(rate, realtime ? 0 : rate == 512 ? 609 : 305));
        return true;
    }

    /** The filtered values that are due; null when the slot was not set up. */
    @Implementation
    protected static float[] optimizeEcgSignal(int[] samples, int length, int slotId, int flag) {
        Slot slot = slots.get(slotId);
        if (slot == null || samples == null || length < 0 || length > samples.length) {
            return null;
        }
        for (int i = 0; i < length; i++) {
            slot.held.add(slot.next(samples[i]));
        }
        float[] out = new float[Math.max(0, slot.held.size() - slot.delay)];
        for (int i = 0; i < out.length; i++) {
            out[i] = slot.held.poll();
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
        private final int delay;
        private final ArrayDeque<Float> held = new ArrayDeque<>();
        private boolean started;
        private float lastIn;
        private float noBaseline;
        private float out;

        public Slot(int sampleRate) {
            this(sampleRate, 0);
        }

        Slot(int sampleRate, int delay) {
            this.delay = delay;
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
