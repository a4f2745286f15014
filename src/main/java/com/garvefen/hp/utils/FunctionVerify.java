/*
 * Logs summary statistics of timing samples for debugging. Each static method skips a fixed number
 * of leading entries, walks the rest of a List<Long>, and writes counts, max, min and average
 * through XJKLog under the "Debug_ecg" tag. The single-thread variant looks at every sample. The
 * multi-thread variant takes the largest value of each run of five samples and summarises those,
 * and compare prints two lists side by side. Lists no longer than the skip index produce no
 * output, and the methods share no state.
 */
package com.garvefen.hp.utils;

import com.garvefen.hp.logger.XJKLog;

import java.util.List;

/**
 * 用于验证相关workflow
 */
public final class FunctionVerify {
    static FunctionVerify mInstance = null;
    /**
     * Number of leading samples calcSingleThreadStatistic skips; a list needs more than 180
     * entries to be processed at all.
     */
    private static final Integer VALID_INDEX = 180;
    /**
     * Leading samples skipped by calcMutiThreadStatistic and compare; lists of 890 entries or
     * fewer are ignored.
     */
    private static final Integer VALID_INDEX_MUTIL_THREAD = 890;
    private FunctionVerify() {

    }
    public static FunctionVerify getInstance() {
        if (mInstance == null) {
            mInstance = new FunctionVerify();
        }
        return mInstance;
    }

    public static void calcSingleThreadStatistic(List<Long> dataList, String tag) {
        if (dataList == null || dataList.size() <= VALID_INDEX) {
            return;
        }

        Long max = 0L;
        Long min = dataList.get(VALID_INDEX);
        Long totalNum = 0L;
        Long itemNum = 0L;
        // Scans from index 180 up to, but not including, the last ten entries. With 200 samples it
        // reads indices 180 to 189, so itemNum is 10. With 181 to 190 samples nothing is read: max
        // stays 0, min keeps element 180 and the average divisor falls back to 1.
        for (int i = VALID_INDEX; i < dataList.size() - 10; ++i) {
            Long item = dataList.get(i);
            // Only the tag "timerLast" logs individual samples, and only those of 70 or more.
            if (!"drawTimeDiffList".equals(tag) && !"executeTimeList".equals(tag)) {
                if ("timerLast".equals(tag) && item >= 70) {
                    XJKLog.e("Debug_ecg", tag + "seq: " + i + " num: " + item);
                }
            }
            if (item > max) {
                max = item;
            }
            if (item < min) {
                min = item;
            }
            totalNum += item;
            itemNum += 1;
        }
        XJKLog.e("Debug_ecg", tag + " itemNum: " + itemNum
                + " max: " + max
                + " min: " + min
                + " avg: " + totalNum / (itemNum == 0 ? 1 : itemNum));
    }

    public static void calcMutiThreadStatistic(List<Long> dataList, String tag) {
        if (dataList == null || dataList.size() <= VALID_INDEX_MUTIL_THREAD) {
            return;
        }

        Long max = 0L;
        Long min = Long.MAX_VALUE;
        Long totalNum = 0L;
        Long itemNum = 0L;
        Long groupNum = 0L;
        // Steps in groups of five while i stays below size - 50. With 950 samples, i takes 890 and
        // 895, giving two groups and ten items. Max, min and average are taken over each group's
        // largest value, not over single samples.
        for (int i = VALID_INDEX_MUTIL_THREAD; i < dataList.size() - 50; i += 5) {
            Long item = dataList.get(i);
            Long groupItem = item;
            for (int j = 0; j < 5; j++) {
                if (i + j > dataList.size() - 1) {
                    break;
                }
                item = dataList.get(i + j);
                XJKLog.e("Debug_ecg", tag + "seq: " + i + " num: " + item);
                if (item > groupItem) {
                    groupItem = item;
                }
                itemNum += 1;

            }
            if (min > groupItem) {
                min = groupItem;
            }
            if (groupItem > max) {
                max = groupItem;
            }
            groupNum += 1;
            totalNum += groupItem;
        }
        // With 891 to 940 samples no group is formed, so nothing is logged and the division by
        // groupNum never happens.
        if (groupNum != 0) {
            XJKLog.e("Debug_ecg", tag + " itemNum: " + itemNum
                    + " groupNum: " + groupNum
                    + " max: " + max
                    + " min: " + min
                    + " avg: " + totalNum / groupNum);
        }
    }

    public static void compare(List<Long> drawTimeList, List<Long> executeTimeList) {
        if (drawTimeList == null || drawTimeList.size() <= VALID_INDEX_MUTIL_THREAD) {
            return;
        }
        // An exception thrown while reading either list is caught and printed, which ends the
        // remaining output.
        try {

            for (int i = VALID_INDEX_MUTIL_THREAD; i < drawTimeList.size(); ++i) {
                XJKLog.e("Debug_ecg", "drawDiff：" + String.valueOf(drawTimeList.get(i))
                        + " execute:" + String.valueOf(executeTimeList.get(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
