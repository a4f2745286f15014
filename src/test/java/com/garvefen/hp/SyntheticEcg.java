package com.garvefen.hp;

/**
 * Synthetic ECG for the filter and heart-rate tests: a 0.2 Hz baseline wave of amplitude 300 and
 * a 1000-high R spike (24 ms wide) at a steady rate, the first one 0.3 s in.
 */
public final class SyntheticEcg {

    public static final int SPIKE = 1000;
    public static final int BASELINE = 300;

    private SyntheticEcg() {
    }

    public static int[] make(int sampleRate, int bpm, double seconds) {
        int[] ecg = new int[(int) (sampleRate * seconds)];
        double halfWidth = 0.012 * sampleRate;
        for (int i = 0; i < ecg.length; i++) {
            double v = BASELINE * Math.sin(2 * Math.PI * 0.2 * i / sampleRate);
            double d = Math.abs(distanceToBeat(i, sampleRate, bpm));
            if (d < halfWidth) {
                v += SPIKE * (1 - d / halfWidth);
            }
            ecg[i] = (int) Math.round(v);
        }
        return ecg;
    }

    /** Samples from sample i to the nearest R spike. */
    public static double distanceToBeat(int i, int sampleRate, int bpm) {
        double beatEvery = 60.0 * sampleRate / bpm;
        double d = (i - 0.3 * sampleRate) % beatEvery;
        if (d < 0) {
            d += beatEvery;
        }
        return d > beatEvery / 2 ? d - beatEvery : d;
    }
}
