/*
 * Turns time strings into Date objects using a caller-given pattern, and returns null when the
 * text doesn't match.
 */
package com.garvefen.hp.ble;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期解析
 */
public class DateUtil {

    private DateUtil() {
    }

    /**
     * 按 format 解析时间字符串
     *
     * @return 解析失败时为 null
     */
    public static Date getDateByFormat(String time, String format) {
        try {
            // Each call builds a new formatter because SimpleDateFormat is not thread-safe. It
            // parses in the default locale and time zone.
            return new SimpleDateFormat(format, Locale.getDefault()).parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
