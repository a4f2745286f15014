// Stand-in for the native heart-rate library behind CalcElectrodeHeartRate, written from its
// callers (ECGHrUtils, RealECGActivity, TXJRealECGActivity, JKCBigECGPresenter, ECGDataFilter,
// ECGECGDataFilter, Txj3HeatCalculator). It is a Robolectric shadow, so CalcElectrodeHeartRate
// never loads the library in tests.
package com.garvefen.calcelectrodeheartrate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each slot finds the beats (R waves) in the ECG it is fed block by block and gives one value per
 * sample: the heart rate from the last R-R interval at the sample where a beat is found, 999
 * everywhere else.
 */
@Implements(CalcElectrodeHeartRate.class)
public class ShadowCalcElectrodeHeartRate {

    public static final int NO_VALUE = 999;

    private static final Map<Integer, Detector> slots = new ConcurrentHashMap<>();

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

    @Implementation
    protected static void initOpNative(int slotId, int sampleRate, int hardwareVersion) {
        if (slotId >= 0 && sampleRate > 0) {
            slots.put(slotId, new Detector(sampleRate));
        }
    }

    /** One value per sample; null when the slot was not set up. */
    @Implementation
    protected static int[] CalcEcgHr(int slotId, int[] samples, int length) {
        Detector detector = slots.get(slotId);
        if (detector == null || samples == null || length < 0 || length > samples.length) {
            return null;
        }
        int[] hr = new int[length];
        for (int i = 0; i < length; i++) {
            hr[i] = detector.next(samples[i]);
        }
        return hr;
    }

    /**
     * Pan-Tompkins style: the squared slope, integrated over 150 ms, rises at every QRS. A beat is
     * the middle of such a rise above 30 % of the recent maximum (which halves in 2 s), after 2 s
     * of learning and at least 250 ms after the previous beat.
     */
    static final class Detector {
        private final int rate;
        private final double[] window;
        private final double decay;
        private double windowSum;
        private double recentMax;
        private int windowPos;
        private long n;
        private boolean started;
        private int last;
        private boolean inQrs;
        private long qrsStart;
        private double lastBeat = -1;

        Detector(int sampleRate) {
            rate = sampleRate;
            window = new double[Math.max(1, Math.round(0.15f * sampleRate))];
            decay = Math.pow(0.5, 1.0 / (2 * sampleRate));
        }

        int next(int x) {
            if (!started) {
                last = x;
                started = true;
            }
            double slope = x - last;
            last = x;
            windowSum += slope * slope - window[windowPos];
            window[windowPos] = slope * slope;
            windowPos = (windowPos + 1) % window.length;
            double energy = windowSum / window.length;
            recentMax = Math.max(recentMax * decay, energy);

            int hr = NO_VALUE;
            if (energy > 0.3 * recentMax) {
                if (!inQrs && (lastBeat < 0 || n - lastBeat > rate / 4)) {
                    inQrs = true;
                    qrsStart = n;
                }
            } else if (inQrs) {
                inQrs = false;
                // Rises that start within the first 2 s only teach recentMax.
                if (qrsStart >= 2L * rate) {
                    double beat = (qrsStart + n - 1) / 2.0;
                    if (lastBeat >= 0) {
                        int bpm = (int) Math.round(60.0 * rate / (beat - lastBeat));
                        if (bpm >= 1 && bpm <= 300) {
                            hr = bpm;
                        }
                    }
                    lastBeat = beat;
                }
            }
            n++;
            return hr;
        }
    }
}
