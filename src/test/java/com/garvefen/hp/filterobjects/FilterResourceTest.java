/*
 * Runs SyntheticEcg signals through FilterResource slots, both the single-channel EcgDisplayFilter
 * and the multichannel one. It checks output lengths, and uses assertBaselineRemovedAndBeatsKept
 * to show that the baseline wander shrinks while the beats stay. It also covers slot numbering,
 * null from a slot that was never set up or was destroyed, and failure for an unknown filter type.
 * setUp runs init on the singleton before each test.
 */
package com.garvefen.hp.filterobjects;

import com.garvefen.ecgdisplayfilter.EcgDisplayFilter;
import com.garvefen.hp.SyntheticEcg;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * ECG blocks through FilterResource as the ECG screens and decoders pass them: a 4 s first block,
 * then 3 s blocks through the same slot.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterResourceTest {

    /**
     * RATE and BPM must match the arguments given to SyntheticEcg.make, because distanceToBeat
     * uses them to place the beats.
     */
    private static final int RATE = 256;
    private static final int BPM = 75;

    private FilterResource filters;

    @Before
    public void setUp() {
        filters = FilterResource.getInstance();
        filters.init();
    }

    @Test
    public void blockLosesItsBaselineAndKeepsItsBeats() {
        int slot = filters.getFreeObj(false);
        assertTrue(EcgDisplayFilter.initEcgOptimization(FilterResource.FILTER_TYPE_JKCARE_256, slot, true, 3));
        int[] ecg = SyntheticEcg.make(RATE, BPM, 7);

        // The first 4 s block primes the slot and only its length is checked. The shape check runs
        // on the second block, offset by 4 × RATE so the beat positions line up.
        float[] first = FilterResource.handleBlockFilter(Arrays.copyOfRange(ecg, 0, 4 * RATE), "test", filters.getNativeFilter(), slot);
        int[] raw = Arrays.copyOfRange(ecg, 4 * RATE, 7 * RATE);
        float[] out = FilterResource.handleBlockFilter(raw, "test", filters.getNativeFilter(), slot);
        filters.setFree(slot);

        assertEquals(4 * RATE, first.length);
        assertEquals(raw.length, out.length);
        assertBaselineRemovedAndBeatsKept(raw, out, 4 * RATE);
    }

    /** A history slot answers its first block short by the filter's delay and then every block whole, in order. */
    @Test
    public void historySlotGivesItsOutputLateByTheDelay() {
        int slot = filters.getFreeObj(false);
        assertTrue(EcgDisplayFilter.initEcgOptimization(FilterResource.FILTER_TYPE_JKCARE_256, slot, false, 3));
        int[] ecg = SyntheticEcg.make(RATE, BPM, 7);

        // The history slot gets 4 × 256 + 305 = 1329 samples but returns only 1024, holding back
        // 305 samples as its delay.
        float[] first = FilterResource.handleBlockFilter(Arrays.copyOfRange(ecg, 0, 4 * RATE + 305), "test", filters.getNativeFilter(), slot);
        // From sample 1329 up to 7 × 256 = 1792 is 463 samples, and the slot returns 463.
        int[] raw = Arrays.copyOfRange(ecg, 4 * RATE + 305, 7 * RATE);
        float[] out = FilterResource.handleBlockFilter(raw, "test", filters.getNativeFilter(), slot);
        filters.setFree(slot);

        assertEquals(4 * RATE, first.length);
        assertEquals(raw.length, out.length);
        // Output lags by 305 samples, so the 463 outputs are compared with raw samples 1024 to
        // 1487 rather than with the block just sent.
        assertBaselineRemovedAndBeatsKept(Arrays.copyOfRange(ecg, 4 * RATE, 4 * RATE + raw.length), out, 4 * RATE);
    }

    @Test
    public void multiChannelSlotFiltersToo() {
        // The true argument takes the slot from the multichannel pool, and setFree(true, slot)
        // below must return it to that same pool.
        int slot = filters.getFreeObj(true, false);
        assertTrue(com.garvefen.multiecgdisplayfilter.EcgDisplayFilter.initEcgOptimization(1, slot));
        int[] ecg = SyntheticEcg.make(RATE, BPM, 7);
        float[] samples = new float[ecg.length];
        for (int i = 0; i < ecg.length; i++) {
            samples[i] = ecg[i];
        }

        // The whole 7 s goes in one call; the first 4 s of output are left out of the shape check
        // while the filter settles.
        float[] out = com.garvefen.multiecgdisplayfilter.EcgDisplayFilter.optimizeEcgSignal(samples, samples.length, slot);
        filters.setFree(true, slot);

        assertNotNull(out);
        assertEquals(samples.length, out.length);
        assertBaselineRemovedAndBeatsKept(Arrays.copyOfRange(ecg, 4 * RATE, ecg.length),
                Arrays.copyOfRange(out, 4 * RATE, out.length), 4 * RATE);
    }

    /** History views get every slot after the real-time one, the lowest first. */
    @Test
    public void historyViewsGetEverySlotAfterTheFirst() {
        int first = filters.getFreeObj(false);
        int second = filters.getFreeObj(false);
        filters.setFree(first);
        filters.setFree(second);

        // The first two history requests get 1 and 2 once both are free again, so slot 0 is never
        // handed out here.
        assertEquals(1, first);
        assertEquals(2, second);
    }

    @Test
    public void slotNotSetUpGivesNull() {
        filters.destory();
        filters.init();
        int slot = filters.getFreeObj(false);

        assertNull(FilterResource.handleBlockFilter(SyntheticEcg.make(RATE, BPM, 3), "test", filters.getNativeFilter(), slot));
        assertNull(com.garvefen.multiecgdisplayfilter.EcgDisplayFilter.optimizeEcgSignal(new float[RATE], RATE, filters.getFreeObj(true, false)));
        filters.setFree(slot);
    }

    @Test
    public void unknownFilterTypeFailsToInit() {
        // Type 9 is not a known filter type, so init fails for slot 1.
        assertFalse(EcgDisplayFilter.initEcgOptimization(9, 1, true, 3));
    }

    @Test
    public void nothingIsFilteredAfterDestory() {
        int slot = filters.getFreeObj(false);
        assertTrue(EcgDisplayFilter.initEcgOptimization(FilterResource.FILTER_TYPE_JKCARE_256, slot, false, 3));
        filters.destory();

        assertNull(FilterResource.handleBlockFilter(SyntheticEcg.make(RATE, BPM, 3), "test", filters.getNativeFilter(), slot));
        // init restores the singleton after destory for whichever test runs next.
        filters.init();
    }

    /**
     * Away from the beats, the filtered block swings less than half as far as the raw baseline; at
     * the beats, the spikes still stand at least half their height above it.
     */
    private static void assertBaselineRemovedAndBeatsKept(int[] raw, float[] out, int firstSample) {
        // Extremes are taken only over samples more than 0.1 × RATE, about 25.6 samples, from the
        // nearest beat, so the spikes cannot inflate either range.
        float rawMin = Float.MAX_VALUE, rawMax = -Float.MAX_VALUE, outMin = Float.MAX_VALUE, outMax = -Float.MAX_VALUE;
        for (int i = 0; i < raw.length; i++) {
            if (Math.abs(SyntheticEcg.distanceToBeat(firstSample + i, RATE, BPM)) > 0.1 * RATE) {
                rawMin = Math.min(rawMin, raw[i]);
                rawMax = Math.max(rawMax, raw[i]);
                outMin = Math.min(outMin, out[i]);
                outMax = Math.max(outMax, out[i]);
            }
        }
        // The filtered range away from the beats must be under half the raw range; for example, a
        // raw swing of 200 leaves at most 100.
        assertTrue("baseline left: " + (outMax - outMin) + " of " + (rawMax - rawMin), outMax - outMin < 0.5f * (rawMax - rawMin));
        for (int i = 0; i < raw.length; i++) {
            // Picks the sample within half a sample of each beat's centre, so each beat is checked
            // once.
            if (Math.abs(SyntheticEcg.distanceToBeat(firstSample + i, RATE, BPM)) < 0.5) {
                float top = out[i];
                // Takes the highest output from i − 3 to i + 3, seven samples, so a filter that
                // shifts the peak by a few samples still passes.
                for (int j = Math.max(0, i - 3); j < Math.min(out.length, i + 4); j++) {
                    top = Math.max(top, out[j]);
                }
                assertTrue("beat at " + i + ": " + top, top - outMax > 0.5f * SyntheticEcg.SPIKE);
            }
        }
    }
}
