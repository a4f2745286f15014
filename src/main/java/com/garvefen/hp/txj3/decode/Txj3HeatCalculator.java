/*
 * Computes heart-rate statistics for ECG channels with the native CalcElectrodeHeartRate routine,
 * borrowing a slot from the ECGHrUtils pool for each channel. calculate merges the per-channel
 * results: the lowest nonzero minimum, the highest maximum, and the average rate of the second
 * channel when it is nonzero, else that of the first. Per-channel work turns raw samples into a
 * heart-rate array and reduces it to average, minimum, maximum and their indices, and can keep
 * each value as a detail.
 */
package com.garvefen.hp.txj3.decode;

import com.garvefen.calcelectrodeheartrate.CalcElectrodeHeartRate;
import com.garvefen.hp.Config;
import com.garvefen.hp.db.bean.Txj3HeatResult;
import com.garvefen.hp.ecghrobject.ECGHrUtils;
import com.garvefen.hp.filterobjects.FilterResource;
import com.garvefen.hp.logger.XJKLog;

import java.util.ArrayList;
import java.util.List;

public class Txj3HeatCalculator {
    private static final String TAG = "Txj3HeatCalculator";
    private final boolean needDetails;

    public Txj3HeatCalculator() {
        this(false);
    }

    public Txj3HeatCalculator(boolean needDetails) {
        this.needDetails = needDetails;
    }

    public Txj3HeatResult calculate(Txj3ConvertAble decoder) {
        return calculate(decoder, decoder.convertMulti(decoder.data));
    }

    public Txj3HeatResult calculate(BaseDecodeInfo baseInfo, int[][] datas) {
        Txj3HeatResult result = new Txj3HeatResult();
        if (needDetails) {
            result.setDetails(new ArrayList<List<Txj3HeatResult.ECGHeartDataDetail>>());
        }
        int num = 0;
        for (int[] data : datas) {
            Txj3HeatResult res = calculateHeart(baseInfo, data);
            // Channels whose minimum is 0 are ignored, so the merged minimum stays 0 only when no
            // channel has a nonzero minimum.
            if (res.getMinHeartRate() != 0 && (result.getMinHeartRate() == 0 || res.getMinHeartRate() < result.getMinHeartRate())) {
                result.setMinHeartRate(res.getMinHeartRate());
                result.setMinTime(res.getMinTime());
            }
            if (res.getMaxHeartRate() > result.getMaxHeartRate()) {
                result.setMaxHeartRate(res.getMaxHeartRate());
                result.setMaxTime(res.getMaxTime());
            }
            if (res.getHeartRate() != 0) {
                // A nonzero rate from the second channel overwrites the first; later channels
                // never set the average.
                if (num == 0) {//默认以通道1心率为主
                    result.setHeartRate(res.getHeartRate());
                }
                if (num == 1) {
                    result.setHeartRate(res.getHeartRate());
                }
            }
            if (needDetails && res.getDetails() != null) {
                // Only the first detail list of each channel result is added, giving one list per
                // channel.
                result.getDetails().add(res.getDetails().get(0));
            }
            num++;
        }
        return result;
    }

    public Txj3HeatResult calculateHeart(BaseDecodeInfo baseInfo, int[] data) {
        // With no free slot the result is built from an empty array, so every value is 0.
        int ecgHrFilterId = ECGHrUtils.getInstance().getFreeObj(false);
        if (ecgHrFilterId == -1) {
            XJKLog.e(TAG, "心率计算资源不足，无法继续处理！");
            return calculateHeart(new int[0]);
        }
        try {
            int hardVer = baseInfo.getHardVer();
            if (hardVer == 0) {
                // A hardware version of 0 is derived from the gain instead.
                hardVer = FilterResource.getHardVerByMagnification(baseInfo.getGain());
            }
            CalcElectrodeHeartRate.initOpNative(ecgHrFilterId, (int) baseInfo.getfEcgSample(), hardVer);
            int[] hrEcgArr = CalcElectrodeHeartRate.CalcEcgHr(ecgHrFilterId, data, data.length);
            return calculateHeart(hrEcgArr);
        } finally {
            // The slot is returned even if the native call throws.
            ECGHrUtils.getInstance().setFree(ecgHrFilterId);
        }
    }

    private Txj3HeatResult calculateHeart(int[] hrEcgArr) {
        int total = hrEcgArr.length;
        double denominator = 0;
        int avg = 0, max = 0, maxIndex = 0, min = 0, minIndex = 0;
        List<Txj3HeatResult.ECGHeartDataDetail> details = null;
        if (needDetails) {
            details = new ArrayList<>();
        }
        for (int i = 0; i < hrEcgArr.length; i++) {
            int hr = hrEcgArr[i];
            // 999 values are left out of every statistic and out of the details.
            if (hr == 999) {//跳过999，不计入总数
                total--;
                continue;
            }
            // The maximum ignores values above 300 and the minimum ignores values of 0 or below,
            // but those values still go into the details.
            if (hr > max && hr < 301) {
                max = hr;
                maxIndex = i;
            }
            if ((min == 0 || hr < min) && hr > 0) {
                min = hr;
                minIndex = i;
            }
            if (details != null) {
                Txj3HeatResult.ECGHeartDataDetail detail = new Txj3HeatResult.ECGHeartDataDetail();
                detail.heartRate = hr;
                detail.index = i;
                details.add(detail);
            }
            // The average is harmonic: the count of values in 1..300 divided by the sum of their
            // reciprocals. Example [60, 999, 120]: total 2, denominator 1/60 + 1/120 = 0.025,
            // average 80.
            if (hr > 0 && hr <= 300) {
                denominator += (1.0 / hr);
            } else {
                total--;
            }
        }
        if (denominator != 0) {
            avg = Math.round((float) (total / denominator));
        }
        Txj3HeatResult result = new Txj3HeatResult();
        result.setHeartRate(avg);
        result.setMinHeartRate(min);
        result.setMaxHeartRate(max);
        // Times are indices into the heart-rate array, not sample positions.
        result.setMinTime(minIndex);
        result.setMaxTime(maxIndex);
        if (details != null) {
            result.setDetails(new ArrayList<List<Txj3HeatResult.ECGHeartDataDetail>>());
            result.getDetails().add(details);
        }
        if (!Config.isRelease()) {
            XJKLog.e(TAG, "心率计算结果：" + avg + "," + min + "," + max);
        }
        return result;
    }
}
