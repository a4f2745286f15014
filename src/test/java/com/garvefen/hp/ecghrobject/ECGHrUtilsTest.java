/*
 * Drives ECGHrUtils.calculateEcgHr with SyntheticEcg signals, through a slot taken from the
 * singleton's pool with getFreeObj and handed back with setFree. Each slot must first be set up
 * with CalcElectrodeHeartRate.initOpNative(slot, sampling rate, 3), or the call gives null.
 * values() drops the 999 entries, and assertRatesNear then needs at least 10 remaining rates, each
 * within 2 of 75.
 */
package com.garvefen.hp.ecghrobject;

import com.garvefen.calcelectrodeheartrate.CalcElectrodeHeartRate;
import com.garvefen.ecgdisplayfilter.EcgDisplayFilter;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.SyntheticEcg;
import com.garvefen.hp.filterobjects.FilterResource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Heart rate through ECGHrUtils as the ECG screens use it: one value per sample, 999 where there
 * is none.
 */
@RunWith(RobolectricTestRunner.class)
public class ECGHrUtilsTest {

    private ECGHrUtils hrUtils;

    @Before
    public void setUp() {
        // The singleton outlives each test, so init runs before every test; some tests also
        // destory it.
        hrUtils = ECGHrUtils.getInstance();
        hrUtils.init();
    }

    @Test
    public void rawEventsGiveTheRate() {
        int id = hrUtils.getFreeObj(false);
        // Sets the slot up for 256 samples per second; it must match the rate passed to
        // SyntheticEcg.make.
        CalcElectrodeHeartRate.initOpNative(id, 256, 3);
        int[] ecg = SyntheticEcg.make(256, 75, 12);

        // Real-time events of 100 samples, as RealECGActivity passes them.
        List<Integer> rates = new ArrayList<>();
        // Pieces of 100 samples, clamped by Math.min, so the last piece may be shorter. The rate
        // must carry across pieces inside the native slot.
        for (int start = 0; start < ecg.length; start += 100) {
            int[] event = Arrays.copyOfRange(ecg, start, Math.min(start + 100, ecg.length));
            int[] hr = ECGHrUtils.calculateEcgHr(event, "test", hrUtils.getNativeEcgHr(), id);
            // There is one heart-rate value per input sample, including 999 where no rate is known
            // yet.
            assertEquals(event.length, hr.length);
            rates.addAll(values(hr));
        }
        hrUtils.setFree(id);

        assertRatesNear(75, rates, 10);
    }

    /** A returning user's start (the guide was seen) sets up the filter and heart-rate objects the blocks go through. */
    @Test
    public void afterAReturningStartFilteredBlocksGiveTheRate() {
        FilterResource filters = FilterResource.getInstance();
        // Both singletons are destroyed and onCreate runs again with key_guide set. This makes the
        // app's own start-up for a returning user build the filter and heart-rate objects again.
        filters.destory();
        hrUtils.destory();
        SharedUtils.putBoolean("key_guide", true);
        RuntimeEnvironment.getApplication().onCreate();
        int slot = filters.getFreeObj(false);
        // The filter slot is set up for the 512-per-second JKWEAR type with the same true flag and
        // 3 as the real-time screens. The heart-rate slot below uses the same rate.
        assertTrue(EcgDisplayFilter.initEcgOptimization(FilterResource.FILTER_TYPE_JKWEAR_512, slot, true, 3));
        int id = hrUtils.getFreeObj(false);
        CalcElectrodeHeartRate.initOpNative(id, 512, 3);
        int[] ecg = SyntheticEcg.make(512, 75, 13);

        // A 4 s block, then 3 s blocks, filtered and then passed on as floats.
        List<Integer> rates = new ArrayList<>();
        // The first block is 4 × 512 = 2048 samples and the later blocks are 1536. Four blocks of
        // 4 + 3 + 3 + 3 seconds add up to the 13 passed to make, so copyOfRange never pads a block
        // with zeros.
        for (int start = 0, len = 4 * 512; start < ecg.length; start += len, len = 3 * 512) {
            int[] block = Arrays.copyOfRange(ecg, start, start + len);
            float[] filtered = FilterResource.handleBlockFilter(block, "test", filters.getNativeFilter(), slot);
            // The filter's float output goes straight into the float[] form of calculateEcgHr, as
            // the screens pass it on.
            int[] hr = ECGHrUtils.calculateEcgHr(filtered, "test", hrUtils.getNativeEcgHr(), id);
            assertEquals(filtered.length, hr.length);
            rates.addAll(values(hr));
        }
        filters.setFree(slot);
        hrUtils.setFree(id);

        assertRatesNear(75, rates, 10);
    }

    @Test
    public void flatLineHasNoRate() {
        int id = hrUtils.getFreeObj(false);
        CalcElectrodeHeartRate.initOpNative(id, 256, 3);

        // 10 s of zero samples, 2560 at 256 per second: the result must exist and hold only 999.
        int[] hr = ECGHrUtils.calculateEcgHr(new int[10 * 256], "test", hrUtils.getNativeEcgHr(), id);
        hrUtils.setFree(id);

        assertNotNull(hr);
        assertTrue(values(hr).isEmpty());
    }

    @Test
    public void slotNotSetUpGivesNull() {
        // Destroy followed by init leaves the slot handed out below without initOpNative, which is
        // the case under test.
        hrUtils.destory();
        hrUtils.init();
        int id = hrUtils.getFreeObj(false);

        assertNull(ECGHrUtils.calculateEcgHr(SyntheticEcg.make(256, 75, 3), "test", hrUtils.getNativeEcgHr(), id));
        hrUtils.setFree(id);
    }

    /**
     * 999 marks a sample with no rate, so only real rates are kept.
     */
    private static List<Integer> values(int[] hr) {
        List<Integer> rates = new ArrayList<>();
        for (int v : hr) {
            if (v != 999) {
                rates.add(v);
            }
        }
        return rates;
    }

    private static void assertRatesNear(int bpm, List<Integer> rates, int atLeast) {
        assertTrue("rates: " + rates, rates.size() >= atLeast);
        for (int rate : rates) {
            // Every kept rate must be within 2 bpm; a single outlier fails the test and prints all
            // the rates.
            assertTrue("rates: " + rates, Math.abs(rate - bpm) <= 2);
        }
    }
}
