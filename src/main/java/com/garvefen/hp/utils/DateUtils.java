/*
 * Formats and parses date-time strings and epoch-millisecond timestamps in fixed patterns, and
 * adds day-boundary, age and duration helpers, all in the default locale and time zone. The static
 * SimpleDateFormat constants serve only as templates. Each format_ and parse_ method calls
 * getLocalFormat, which clones a template once per thread and caches the clone in that thread's
 * map under a string key, so no formatter is shared between threads. The other methods build a
 * fresh formatter per call or work on a Calendar. The three cached parse helpers return the
 * current time on failure, formatDate returns null, and parseTime throws.
 */
package com.garvefen.hp.utils;

import android.support.annotation.IntRange;

import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DateUtils {
    private static final SimpleDateFormat YYYY_MM_YY = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private static final SimpleDateFormat YYYY_MM_DD_HH_MM_SS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private static final SimpleDateFormat YYYY_MM_DD_HH_MM = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    /**
     * The pattern is read from a string resource while the class loads, so
     * XJKApplication.getInstance() must already return a live instance when DateUtils is first
     * used.
     */
    private static final SimpleDateFormat CH_YYYY_MM_DD_HH_MM = new SimpleDateFormat(XJKApplication.getInstance().getString(R.string.CH_YYYY_MM_DD_HH_MM), Locale.getDefault());
    private static final SimpleDateFormat HH_MM = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private static final SimpleDateFormat CHMMDD = new SimpleDateFormat(XJKApplication.getInstance().getString(R.string.ch_mm_dd), Locale.getDefault());
    private static final SimpleDateFormat HH_MM_SS = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    private static final SimpleDateFormat HHMMSS = new SimpleDateFormat("HHmmss", Locale.getDefault());
    /**
     * The year is followed directly by hour, minute and second, with no month or day, so 12:34:01
     * in year Y prints as Y then 123401.
     */
    private static final SimpleDateFormat YYYYHHMMSS = new SimpleDateFormat("yyyyHHmmss", Locale.getDefault());
    private static final SimpleDateFormat YYYYMMDDHHMMSS = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
    private static final SimpleDateFormat MM_DD = new SimpleDateFormat("MM-dd", Locale.getDefault());


    /**
     * Each thread holds its own map from key to cloned formatter. The map is never cleared, so
     * clones live as long as the thread.
     */
    private static final ThreadLocal<Map<String, SimpleDateFormat>> SIMPLE_DATE_FORMAT_THREAD_LOCAL = new ThreadLocal<>();

    /**
     * 2020-09-05 19:47
     */
    public static String format_yyyMMddHHmm(Object obj) {
        SimpleDateFormat local = getLocalFormat("YYYY_MM_DD_HH_MM", YYYY_MM_DD_HH_MM);
        // format(Object) accepts a Date or a Number read as epoch milliseconds. Any other type
        // throws IllegalArgumentException, as it does in every format_ helper here.
        return local.format(obj);
    }

    public static Date parse_yyyyMMddHHmm(String obj) {
        try {
            SimpleDateFormat local = getLocalFormat("YYYY_MM_DD_HH_MM", YYYY_MM_DD_HH_MM);
            // parse(String) reads from the start and may ignore trailing text, so a string ending
            // in 19:47:30 parses as 19:47.
            return local.parse(obj);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A failed parse yields the current time, so callers cannot tell bad input from "now".
        return new Date();
    }

    /**
     * @return 15:44:08
     */
    public static String format_HHmmss(Object obj) {
        SimpleDateFormat local = getLocalFormat("HH_MM_SS", HH_MM_SS);
        return local.format(obj);
    }

    /**
     * Unlike its neighbours this is an instance method, so callers need a DateUtils object.
     */
    public String format_HHmmss_nosign(Object obj) {
        SimpleDateFormat local = getLocalFormat("HHMMSS", HHMMSS);
        return local.format(obj);
    }

    public static String format_YYYYHHMMSS(Object obj) {
        SimpleDateFormat local = getLocalFormat("YYYYHHMMSS", YYYYHHMMSS);
        return local.format(obj);
    }


    public static String format_YYYYMMDDHHMMSS(Object obj) {
        SimpleDateFormat local = getLocalFormat("YYYYMMDDHHMMSS", YYYYMMDDHHMMSS);
        return local.format(obj);
    }

    /**
     * @return 15:44
     */
    public static String format_HHmm(Object obj) {
        SimpleDateFormat local = getLocalFormat("HH_MM", HH_MM);
        return local.format(obj);
    }

    public static String format_CHMMdd(Object obj) {
        SimpleDateFormat local = getLocalFormat("CHMMDD", CHMMDD);
        return local.format(obj);
    }

    public static Date parse_yyyyMMddHHmmss(String obj) {
        try {
            SimpleDateFormat local = getLocalFormat("YYYY_MM_DD_HH_MM_SS", YYYY_MM_DD_HH_MM_SS);
            return local.parse(obj);
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Date();
    }

    /**
     * yyyy-MM-dd HH:mm:ss
     *
     * @return 2020-01-13 12:34:01
     */
    public static String format_yyyyMMddHHmmss(Object obj) {
        SimpleDateFormat local = getLocalFormat("YYYY_MM_DD_HH_MM_SS", YYYY_MM_DD_HH_MM_SS);
        return local.format(obj);
    }

    public static String format_ch_yyyyMMddHHmm(Object obj) {
        SimpleDateFormat local = getLocalFormat("CH_YYYY_MM_DD_HH_MM", CH_YYYY_MM_DD_HH_MM);
        return local.format(obj);
    }


    public static Date parse_yyyyMMdd(String obj) {
        try {
            SimpleDateFormat local = getLocalFormat("YYYY_MM_YY", YYYY_MM_YY);
            return local.parse(obj);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return new Date();
    }

    public static String format_yyyyMMdd(Object obj) {
        SimpleDateFormat local = getLocalFormat("YYYY_MM_YY", YYYY_MM_YY);
        return local.format(obj);
    }


    public static String format_MMdd(Object obj) {
        SimpleDateFormat local = getLocalFormat("MM_DD", MM_DD);
        return local.format(obj);
    }

    public String secToTime(long times) {
        // Durations under one second return the zero-seconds resource string.
        if (times < 1000) {
            return XJKApplication.getInstance().getString(R.string.zero_seconds);
        }
        StringBuilder builder = new StringBuilder();
        // Integer division drops the milliseconds. For example, 3,725,400 ms becomes 3725 s, which
        // gives 1 hour, 2 minutes and 5 seconds.
        times = times/1000;
        long hour = times / 3600;
        long munite = times % 3600 / 60;
        long second = times % 60;

        if (hour > 0) {
            builder.append(hour)
                    .append(XJKApplication.getInstance().getString(R.string.hour));
        }

        if (munite > 0) {
            builder.append(munite)
                    .append(XJKApplication.getInstance().getString(R.string.minute));
        }

        // Hours and minutes are left out when they are zero, but seconds are always appended, so
        // 3,600,000 ms gives one hour followed by 0 seconds.
        return builder.append(second)
                .append(XJKApplication.getInstance().getString(R.string.time_second))
                .toString();
    }

    public boolean isToday(long time) {
        boolean b = false;
        Calendar c = Calendar.getInstance();
        int currentYear = c.get(Calendar.YEAR);
        int currentDay_In_Year = c.get(Calendar.DAY_OF_YEAR);

        // The current year and day-of-year are read before this call overwrites the calendar with
        // the given time.
        c.setTimeInMillis(time);
        int timeYear = c.get(Calendar.YEAR);
        int timeDay_In_Year = c.get(Calendar.DAY_OF_YEAR);

        if (currentYear == timeYear && currentDay_In_Year == timeDay_In_Year) {
            b = true;
        }
        return b;
    }

    public boolean isYesterday(long time) {
        boolean b = false;
        Calendar c = Calendar.getInstance();
        int currentYear = c.get(Calendar.YEAR);
        int currentDay_In_Year = c.get(Calendar.DAY_OF_YEAR);
        c.setTimeInMillis(time);
        // Moves the given time forward one day and checks whether it lands on today. Calendar.add
        // carries the day into the next year, so the last day of a year counts as yesterday on the
        // first day of the next.
        c.add(Calendar.DATE, 1);
        int yesterdayYear = c.get(Calendar.YEAR);
        int yesterdayDay_In_Year = c.get(Calendar.DAY_OF_YEAR);
        if (currentYear == yesterdayYear && currentDay_In_Year == yesterdayDay_In_Year) {
            b = true;
        }
        return b;
    }

    /**
     * @return 0-23
     */
    public int getHour(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return c.get(Calendar.HOUR_OF_DAY);
    }

    public long getDayMillis(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        c.set(year, month, day, 0, 0, 0);
        // set(year, month, day, h, m, s) leaves the millisecond field alone, so this clearing is
        // needed to reach exact local midnight.
        c.set(Calendar.MILLISECOND, 0);

        return c.getTimeInMillis();
    }


    /**
     * Example: with a time at 09:15 and an interval of 1, the result is 20:00:00 on the previous
     * calendar day, keeping the input's milliseconds. A negative interval moves forward instead.
     */
    public static long getLast8Time(long time, int dateNumIntervalFromNowDate) {
        Calendar c = Calendar.getInstance();
        // Steps back whole 24-hour blocks, then sets 20:00:00 local on the resulting day.
        // Milliseconds are kept.
        c.setTimeInMillis(time - 1000L * 60 * 60 * 24 * dateNumIntervalFromNowDate);

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        c.set(year, month, day, 20, 0, 0);

        return c.getTimeInMillis();
    }

    public static Date parseTime(String stringDate) throws ParseException {
        // Builds a new formatter on each call and, unlike parse_yyyyMMdd, passes ParseException on
        // to the caller.
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return parser.parse(stringDate);
    }


    public static String getAge(Date birthDay) throws Exception {
        Calendar cal = Calendar.getInstance();
        // A birthday later than now is rejected with IllegalArgumentException.
        if (cal.getTime().before(birthDay)) {
            throw new IllegalArgumentException(
                    "Current time is before the birthday.");
        }
        int yearNow = cal.get(Calendar.YEAR);
        int monthNow = cal.get(Calendar.MONTH);
        int dayOfMonthNow = cal.get(Calendar.DAY_OF_MONTH);
        cal.setTime(birthDay);

        int yearBirth = cal.get(Calendar.YEAR);
        int monthBirth = cal.get(Calendar.MONTH);
        int dayOfMonthBirth = cal.get(Calendar.DAY_OF_MONTH);

        int age = yearNow - yearBirth;


        // One year comes off when the birth month is still ahead, or when it is this month and the
        // birth day is still ahead. With a year difference of 24, the same month, today on day 10
        // and the birthday on day 11, the result is "23".
        if (monthNow <= monthBirth) {
            if (monthNow == monthBirth) {
                if (dayOfMonthNow < dayOfMonthBirth) {
                    age--;
                }
            } else {
                age--;
            }
        }
        return String.valueOf(age);
    }

    /**
     * 大于临界时间返回true
     *
     * @param millis
     */
    public static boolean isGreaterCurrent(long millis) {
        // True when millis is now or earlier. now − 1 gives true, and now + 1 gives false.
        return System.currentTimeMillis() - millis >= 0 ? true : false;
    }


    public Date formatDate(String dateStr, int type) {
        String template = "yyyy-MM-dd HH:mm:ss";
        // Only type 1 selects the minute pattern, and every other value parses with seconds.
        switch (type) {
            case 1:
                template = "yyyy-MM-dd HH:mm";
                break;
            case 2:
                template = "yyyy-MM-dd HH:mm:ss";
                break;
            default:
                break;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(template, Locale.getDefault());
        Date date = null;
        try {
            date = sdf.parse(dateStr);
        } catch (ParseException e) {
            e.getStackTrace();
        }
        // Null when the string does not parse.
        return date;
    }

    public long formatLongDate(String dateStr, int type) {
        // dateStr must parse, because the Date returned by formatDate is dereferenced directly.
        return formatDate(dateStr, type).getTime();
    }

    /**
     * 获取时间
     *
     * @param time       毫秒数
     * @param formatType formatType 1 格式: yyyy-MM-dd HH:mm:ss
     *                   formatType 2 格式: yyyy-MM-dd
     *                   formatType 3 格式: R.string.ch_yyyy_mm_dd
     *                   formatType 4 格式: yyyy-MM-dd HH:mm
     */
    public static String getTimeString(long time, @IntRange(from = 1, to = 10) int formatType) {
        Date date = new Date(time);
        // An unknown formatType keeps this seconds pattern. The @IntRange bound is checked by lint
        // only, not at run time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        switch (formatType) {
            case 1:
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                break;
            case 2:
                sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                break;
            case 3:
                sdf = new SimpleDateFormat(XJKApplication.getInstance().getString(R.string.ch_yyyy_mm_dd), Locale.getDefault());
                break;
            case 4:
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                break;
            case 5:
                sdf = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault());
                break;
            case 6:
                sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                break;
            case 7:
                sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                break;
            case 8:
                sdf = new SimpleDateFormat("MM月dd日 HH:mm", Locale.getDefault());
                break;
            case 9:
                sdf = new SimpleDateFormat("MM-dd", Locale.getDefault());
                break;
            case 10:
                sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.getDefault());
                break;
            default:
                break;
        }
        return sdf.format(date);
    }

    /**
     * 防止多线程取值安全问题
     */
    private static SimpleDateFormat getLocalFormat(String key, SimpleDateFormat simpleDateFormat) {
        // Creates this thread's map on first use. The capacity of 16 is only an initial size.
        Map<String, SimpleDateFormat> map = SIMPLE_DATE_FORMAT_THREAD_LOCAL.get();
        if (map == null) {
            map = new HashMap<>(16);
            SIMPLE_DATE_FORMAT_THREAD_LOCAL.set(map);
        }
        SimpleDateFormat format = map.get(key);
        // The key, not the template, identifies the cache entry. A key must always be passed with
        // the same template, or the first clone made for it is returned.
        if (format == null) {
            format = (SimpleDateFormat) simpleDateFormat.clone();
            map.put(key, format);
        }
        return format;
    }
}
