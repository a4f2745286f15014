/*
 * Moves an ECG record's start time string forward by two seconds in place, parsing and formatting
 * with the yyyy-MM-dd HH:mm:ss helpers in DateUtils.
 */
package com.garvefen.hp.utils;

import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.logger.XJKLog;

import java.util.Date;

public class DataFormatUtils {

    public static ECGInfo frameDataStartTimeSub6Sec(ECGInfo ecgInfo) {
        if (ecgInfo.startTime != null) {
            ecgInfo.startTime = frameDataStartTimeSub6Sec(ecgInfo.startTime);
        }
        return ecgInfo;
    }

    public static String frameDataStartTimeSub6Sec(String time) {
        try {
            Date d = DateUtils.parse_yyyyMMddHHmmss(time);

            // Adds 2000 ms, so a time ending in 12:34:01 becomes 12:34:03. An unparseable string
            // reaches this line as the current time, because the parser falls back to new Date().
            long startTime = d.getTime() + 1000 * 2;
            return DateUtils.format_yyyyMMddHHmmss(startTime);

        } catch (Exception e) {
            XJKLog.e("frameDataStartTimeSub6Sec", "e:", e);
        }
        // Fallback text is two seconds after the epoch, shown in the local time zone.
        return DateUtils.format_yyyyMMddHHmmss(1000L * 2);
    }
}
