/*
 * Converts between millisecond times and "yyyy-MM-dd HH:mm:ss" text, using the default locale and
 * time zone, and formats the difference of two times as a Chinese duration. String inputs go
 * through string2Millis, and a -1 result there makes getFitTimeSpan(String, ...) return an empty
 * string. The long variant splits the span over the day-to-millisecond units in UNIT_MILLIS and
 * UNIT_NAMES, which must keep the same length and order.
 */
package com.garvefen.hp.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具。默认格式 yyyy-MM-dd HH:mm:ss（与服务器、心电记录的时间字符串一致）。
 */
public class TimeUtils {

    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * 时长单位：天、小时、分钟、秒、毫秒
     */
    private static final long[] UNIT_MILLIS = {86400000L, 3600000L, 60000L, 1000L, 1L};
    private static final String[] UNIT_NAMES = {"天", "小时", "分钟", "秒", "毫秒"};

    private TimeUtils() {
    }

    private static DateFormat defaultFormat() {
        // A new formatter is made on every call because SimpleDateFormat keeps parse state and
        // cannot be shared between threads.
        return new SimpleDateFormat(DEFAULT_PATTERN, Locale.getDefault());
    }

    /**
     * @return 默认格式时间的毫秒值；null 或无法解析时为 -1
     */
    public static long string2Millis(String time) {
        if (time == null) {
            return -1;
        }
        try {
            // parse(String) reads only a leading match, so any text after a valid time is ignored.
            return defaultFormat().parse(time).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    public static String millis2String(long millis) {
        return defaultFormat().format(new Date(millis));
    }

    public static String millis2String(long millis, DateFormat format) {
        return format.format(new Date(millis));
    }

    /**
     * 两个默认格式时间之差的可读形式，见 getFitTimeSpan(long, long, int)；任一时间为 null 或无法解析时为空串
     */
    public static String getFitTimeSpan(String time1, String time0, int precision) {
        long millis1 = string2Millis(time1);
        long millis0 = string2Millis(time0);
        if (millis1 == -1 || millis0 == -1) {
            return "";
        }
        return getFitTimeSpan(millis1, millis0, precision);
    }

    /**
     * time1 - time0 的可读形式，从天开始最多取 precision 个单位（天、小时、分钟、秒、毫秒），跳过为 0 的单位。
     * 如 30 秒为 "30秒"，1 小时 2 分 5 秒为 "1小时2分钟5秒"；负差值加 "-"。
     * 差值为 0 或不足所取的最小单位时为 "0" 加最小单位，如 "0毫秒"。
     */
    public static String getFitTimeSpan(long time1, long time0, int precision) {
        long span = time1 - time0;
        // precision counts units from days onward whether or not they are zero, and is clamped to
        // 1..5. With precision 3, a 30-second span tests days, hours and minutes, finds all three
        // zero, and returns "0分钟".
        int units = Math.min(Math.max(precision, 1), UNIT_MILLIS.length);
        StringBuilder sb = new StringBuilder();
        if (span < 0) {
            sb.append('-');
            span = -span;
        }
        boolean any = false;
        for (int i = 0; i < units; i++) {
            long value = span / UNIT_MILLIS[i];
            // Example: 3,725,000 ms with precision 4 gives 1 hour, then 2 minutes from the
            // remaining 125,000 ms, then 5 seconds, i.e. "1小时2分钟5秒".
            span -= value * UNIT_MILLIS[i];
            if (value > 0) {
                sb.append(value).append(UNIT_NAMES[i]);
                any = true;
            }
        }
        if (!any) {
            // The minus sign is dropped here, so a span of -1 ms with precision 4 also yields
            // "0秒".
            return "0" + UNIT_NAMES[units - 1];
        }
        return sb.toString();
    }
}
