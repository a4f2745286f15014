/*
 * Joins groups of WheelView instances into a time picker and turns the selected wheel indices back
 * into milliseconds or yyyy-MM-dd HH:mm strings. Three separate wheel sets are held: a
 * year-to-second set bound by setView and filled by setPicker, a weekday/hour/minute set, and an
 * hour/minute set. The weekday and hour/minute sets are filled as soon as they are bound. Every
 * wheel holds zero-padded strings from buildData, so a selected index maps back to a value by
 * adding the list's start: startYear for years, 1 for days and 0 for the other wheels. The getters
 * read the bound wheels, so binding must come first. Each time a wheel stops, the shared
 * ISelectTimeCallback is notified, followed by the listener for that set.
 */
package com.garvefen.hp.view.wheeltime;

import android.view.View;

import com.contrarywind.listener.OnItemSelectedListener;
import com.contrarywind.view.WheelView;
import com.garvefen.hp.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 时间滚轮组合：把几只滚轮绑成一个时间选择器，有三种用法
 * <ul>
 * <li>年月日时分（秒）：setView + setPicker，结果用 getYearTimeStr / AllSelectChangeListener 取</li>
 * <li>每周（或每天）某时某分：setWeekTimeView，结果用 getWeekTime / getWeekTimeStr 取</li>
 * <li>每天某时某分：setDayTimeView，结果用 getDayTimeStr 取</li>
 * </ul>
 * 字符串结果的格式均为 yyyy-MM-dd HH:mm，与 DateUtils.parse_yyyyMMddHHmm 对应。
 */
public class WheelTime {

    /**
     * 年滚轮向前、向后各覆盖的年数
     */
    private static final int YEAR_SPAN = 10;
    /**
     * Used by all three string getters through format(), so changing it changes every string they
     * return.
     */
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm";

    /**
     * 文字对齐方式（Gravity 值，调用方均传 Gravity.CENTER = 17；滚轮本身总是居中绘制）
     */
    private final int gravity;
    /**
     * 滚轮字号（sp）
     */
    private final int textSize;

    /**
     * The year-to-second set bound by setView. wvYear also marks whether this set is bound,
     * because loadYearTime and setLabels return early when it is null.
     */
    private WheelView wvYear;
    private WheelView wvMonth;
    private WheelView wvDay;
    private WheelView wvHours;
    private WheelView wvMinutes;
    private WheelView wvSeconds;

    /**
     * Bound by setWeekTimeView. isWeek decides whether getWeekTime reads wvWeek or ignores it.
     */
    private WheelView wvWeek;
    private WheelView wvWeekHour;
    private WheelView wvWeekMinute;
    private boolean isWeek;

    /**
     * The hour and minute wheels bound by setDayTimeView. They are separate from the week set and
     * are read by getDayTime.
     */
    private WheelView wvDayHour;
    private WheelView wvDayMinute;

    /**
     * The year shown at index 0 of the year wheel. The selected year is startYear + index, so this
     * value must change together with mYears in loadYearTime.
     */
    private int startYear;
    private List<String> mYears = new ArrayList<>();
    /**
     * The day list currently installed in wvDay. refreshDays compares its size with the month
     * length and skips the rebuild when the two match.
     */
    private List<String> mDays = new ArrayList<>();
    /**
     * setTime 传入的时间，0 表示未设置（使用当前时间）
     */
    private long mTime;

    /**
     * Shared by all three sets. It is notified on every stop and receives no value.
     */
    private ISelectTimeCallback mSelectChangeCallback;
    private AllSelectChangeListener mAllSelectChangeListener;
    private WeekSelectChangeListener mWeekSelectChangeListener;
    private DaySelectChangeListener mDaySelectChangeListener;

    public WheelTime(int gravity, int textSize) {
        this.gravity = gravity;
        this.textSize = textSize;
    }

    /**
     * 设置初始时间（毫秒），在 setPicker()、setWeekTimeView、setDayTimeView 时使用
     */
    public void setTime(long time) {
        this.mTime = time;
    }

    /**
     * Any mTime of 0 or below, including the unset default, falls back to the current clock.
     */
    private long getInitTime() {
        return mTime > 0 ? mTime : System.currentTimeMillis();
    }

    public void setView(WheelView year, WheelView month, WheelView day, WheelView hour, WheelView minute) {
        setView(year, month, day, hour, minute, null);
    }

    /**
     * 绑定年、月、日、时、分、秒滚轮；second 可为 null
     */
    public void setView(WheelView year, WheelView month, WheelView day, WheelView hour, WheelView minute,
                        WheelView second) {
        wvYear = year;
        wvMonth = month;
        wvDay = day;
        wvHours = hour;
        wvMinutes = minute;
        wvSeconds = second;
        // Year and month changes rebuild the day wheel before notifying, so listeners read a day
        // that exists in the new month.
        OnItemSelectedListener dateListener = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                // 年或月变了，日的天数可能随之变化
                refreshDays();
                notifyYearTimeChanged();
            }
        };
        OnItemSelectedListener timeListener = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                notifyYearTimeChanged();
            }
        };
        wvYear.setOnItemSelectedListener(dateListener);
        wvMonth.setOnItemSelectedListener(dateListener);
        wvDay.setOnItemSelectedListener(timeListener);
        wvHours.setOnItemSelectedListener(timeListener);
        wvMinutes.setOnItemSelectedListener(timeListener);
        if (wvSeconds != null) {
            wvSeconds.setOnItemSelectedListener(timeListener);
        }
    }

    /**
     * 用 setTime 的时间（未设置时为当前时间）填充滚轮，年份包含今后 10 年
     */
    public void setPicker() {
        setPicker(getInitTime());
    }

    /**
     * 用指定时间填充滚轮，年份从 10 年前到今后 10 年
     */
    public void setPicker(long time) {
        loadYearTime(time, true);
    }

    /**
     * 用指定时间填充滚轮，年份只到今年（不加未来的年份），用于只能选过去时间的场合
     */
    public void setPickerNoAdd(long time) {
        loadYearTime(time, false);
    }

    /**
     * Example: a time in 2015, with the current year 2024 and addFutureYears true, gives startYear
     * 2005 and endYear 2034. That is 30 entries, with the year at index 10.
     */
    private void loadYearTime(long time, boolean addFutureYears) {
        // Does nothing until setView has been called.
        if (wvYear == null) {
            return;
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        int year = c.get(Calendar.YEAR);
        // The range is built from both the given year and the current year, so both always fall
        // inside the list.
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        startYear = Math.min(year, thisYear) - YEAR_SPAN;
        int endYear = Math.max(year, thisYear) + (addFutureYears ? YEAR_SPAN : 0);
        mYears = buildData(startYear, endYear, 4);

        // Only the year wheel is non-cyclic, so it stops at the ends of the range while the other
        // wheels wrap around.
        setupWheel(wvYear, mYears, year - startYear, false);
        // The month wheel holds 01 to 12 and Calendar.MONTH is 0-based, so the month value is used
        // directly as the index.
        setupWheel(wvMonth, buildData(1, 12, 2), c.get(Calendar.MONTH), true);
        // The day count comes from the given month, for example 29 for February 2024. The day of
        // month minus 1 is the index.
        mDays = buildData(1, c.getActualMaximum(Calendar.DAY_OF_MONTH), 2);
        setupWheel(wvDay, mDays, c.get(Calendar.DAY_OF_MONTH) - 1, true);
        setupWheel(wvHours, buildData(0, 23, 2), c.get(Calendar.HOUR_OF_DAY), true);
        setupWheel(wvMinutes, buildData(0, 59, 2), c.get(Calendar.MINUTE), true);
        if (wvSeconds != null) {
            setupWheel(wvSeconds, buildData(0, 59, 2), c.get(Calendar.SECOND), true);
        }
        // Notifies listeners once with the newly loaded time.
        notifyYearTimeChanged();
    }

    /**
     * 给年月日时分（秒）滚轮加上单位
     */
    public void setLabels() {
        if (wvYear == null) {
            return;
        }
        wvYear.setLabel(wvYear.getContext().getString(R.string.pickerview_year));
        wvMonth.setLabel(wvMonth.getContext().getString(R.string.pickerview_month));
        wvDay.setLabel(wvDay.getContext().getString(R.string.pickerview_day));
        wvHours.setLabel(wvHours.getContext().getString(R.string.pickerview_hours));
        wvMinutes.setLabel(wvMinutes.getContext().getString(R.string.pickerview_minutes));
        if (wvSeconds != null) {
            wvSeconds.setLabel(wvSeconds.getContext().getString(R.string.pickerview_seconds));
        }
    }

    public void setSelectChangeCallback(ISelectTimeCallback callback) {
        this.mSelectChangeCallback = callback;
    }

    /**
     * 设置后立即回调一次当前显示的时间，之后每次滚动停止都会回调
     */
    public void setOnAllSelectChangeListener(AllSelectChangeListener listener) {
        this.mAllSelectChangeListener = listener;
        // The immediate callback is skipped until loadYearTime has filled mYears, because
        // getYearTime reads the loaded wheels.
        if (listener != null && wvYear != null && !mYears.isEmpty()) {
            listener.onSelectChange(getYearTime());
        }
    }

    /**
     * 年月日滚轮当前选中的时间（毫秒），没有秒滚轮时秒为 0
     */
    private long getYearTime() {
        Calendar c = Calendar.getInstance();
        // clear() drops the current clock's fields, so fields that are never set, such as
        // MILLISECOND, are 0.
        c.clear();
        int year = startYear + wvYear.getCurrentItem();
        int month = wvMonth.getCurrentItem();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        // Day 1 is set first so that getActualMaximum reports the length of the target month. The
        // day is then clamped: index 30 (day 31) in April becomes day 30.
        c.set(Calendar.DAY_OF_MONTH, 1);
        int maxDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        c.set(Calendar.DAY_OF_MONTH, Math.min(wvDay.getCurrentItem() + 1, maxDay));
        c.set(Calendar.HOUR_OF_DAY, wvHours.getCurrentItem());
        c.set(Calendar.MINUTE, wvMinutes.getCurrentItem());
        c.set(Calendar.SECOND, wvSeconds == null ? 0 : wvSeconds.getCurrentItem());
        return c.getTimeInMillis();
    }

    /**
     * @return yyyy-MM-dd HH:mm
     */
    public String getYearTimeStr() {
        return format(getYearTime());
    }

    /**
     * 年或月变化后重建日滚轮，原来的日超出新月份天数时选最后一天
     */
    private void refreshDays() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(Calendar.YEAR, startYear + wvYear.getCurrentItem());
        c.set(Calendar.MONTH, wvMonth.getCurrentItem());
        c.set(Calendar.DAY_OF_MONTH, 1);
        int maxDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        // A matching length means the day list is already correct, so the wheel and its selection
        // are left as they are.
        if (maxDay == mDays.size()) {
            return;
        }
        // The clamp is taken before the adapter swap, because setAdapter returns the wheel to item
        // 0. For example, day 31 moving to February 2023 picks index 27, the 28th.
        int dayIndex = Math.min(wvDay.getCurrentItem(), maxDay - 1);
        mDays = buildData(1, maxDay, 2);
        wvDay.setAdapter(new ArrayWheelAdapter<>(mDays));
        wvDay.setCurrentItem(dayIndex);
    }

    /**
     * Notifies the shared callback first, then builds a fresh time for the all-select listener.
     */
    private void notifyYearTimeChanged() {
        if (mSelectChangeCallback != null) {
            mSelectChangeCallback.onTimeSelectChanged();
        }
        if (mAllSelectChangeListener != null) {
            mAllSelectChangeListener.onSelectChange(getYearTime());
        }
    }

    /**
     * 每周 / 每天重复的时间选择
     *
     * @param isWeek   true：星期 + 时 + 分；false：只有时 + 分，星期滚轮隐藏
     * @param textSize 滚轮字号（sp）
     */
    public void setWeekTimeView(boolean isWeek, WheelView week, WheelView hour, WheelView minute, int textSize) {
        // Unlike setView, this fills the wheels at once from getInitTime, so setTime must be
        // called before it to take effect.
        this.isWeek = isWeek;
        wvWeek = week;
        wvWeekHour = hour;
        wvWeekMinute = minute;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(getInitTime());
        if (isWeek) {
            wvWeek.setVisibility(View.VISIBLE);
            // 周一在前：周一 = 0 … 周日 = 6
            int weekIndex = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            // For example, Calendar SUNDAY (1) gives (1 + 5) % 7 = 6, and MONDAY (2) gives 0.
            setupWheel(wvWeek, buildWeekNames(), weekIndex, true);
            // Applied after setupWheel, so the textSize parameter replaces the constructor's size
            // for this wheel.
            wvWeek.setTextSize(textSize);
        } else {
            // week must not be null in daily mode either, because it is hidden here and still
            // given the listener below.
            wvWeek.setVisibility(View.GONE);
        }
        setupWheel(wvWeekHour, buildData(0, 23, 2), c.get(Calendar.HOUR_OF_DAY), true);
        wvWeekHour.setTextSize(textSize);
        setupWheel(wvWeekMinute, buildData(0, 59, 2), c.get(Calendar.MINUTE), true);
        wvWeekMinute.setTextSize(textSize);

        OnItemSelectedListener listener = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                if (mSelectChangeCallback != null) {
                    mSelectChangeCallback.onTimeSelectChanged();
                }
                if (mWeekSelectChangeListener != null) {
                    mWeekSelectChangeListener.onWeekSelectChange(getWeekTime());
                }
            }
        };
        wvWeek.setOnItemSelectedListener(listener);
        wvWeekHour.setOnItemSelectedListener(listener);
        wvWeekMinute.setOnItemSelectedListener(listener);
    }

    public void setOnWeekSelectChangeListener(WeekSelectChangeListener listener) {
        this.mWeekSelectChangeListener = listener;
    }

    /**
     * 选中的星期（每天模式不看星期）和时分最近一次出现的时间（毫秒），不早于当前分钟
     */
    public long getWeekTime() {
        // Starts from today's date, not from any stored time. The selected hour and minute are
        // placed on today, then moved forward to the next matching day.
        Calendar now = Calendar.getInstance();
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, wvWeekHour.getCurrentItem());
        c.set(Calendar.MINUTE, wvWeekMinute.getCurrentItem());
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // now is also cut to the minute, so a selection equal to the current minute is not before
        // now and stays on today.
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        if (isWeek) {
            // 周一 = 0 … 周日 = 6 换回 Calendar.DAY_OF_WEEK（周日 = 1）
            int dayOfWeek = (wvWeek.getCurrentItem() + 1) % 7 + 1;
            // diff is the number of days forward to the chosen weekday, from 0 to 6. With today
            // Wednesday (4) and Monday (2) chosen, (2 - 4 + 7) % 7 = 5.
            int diff = (dayOfWeek - c.get(Calendar.DAY_OF_WEEK) + 7) % 7;
            c.add(Calendar.DAY_OF_MONTH, diff);
            // If the chosen weekday is today but the time has already passed, the next occurrence
            // is a week later.
            if (c.before(now)) {
                c.add(Calendar.DAY_OF_MONTH, 7);
            }
        } else if (c.before(now)) {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return c.getTimeInMillis();
    }

    /**
     * @return getWeekTime() 的 yyyy-MM-dd HH:mm 形式
     */
    public String getWeekTimeStr() {
        return format(getWeekTime());
    }

    /**
     * 每天重复的时分选择
     *
     * @param textSize 滚轮字号（sp）
     */
    public void setDayTimeView(WheelView hour, WheelView minute, int textSize) {
        // Filled at once from getInitTime, like setWeekTimeView, and given its own listener that
        // reports getDayTime.
        wvDayHour = hour;
        wvDayMinute = minute;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(getInitTime());
        setupWheel(wvDayHour, buildData(0, 23, 2), c.get(Calendar.HOUR_OF_DAY), true);
        wvDayHour.setTextSize(textSize);
        setupWheel(wvDayMinute, buildData(0, 59, 2), c.get(Calendar.MINUTE), true);
        wvDayMinute.setTextSize(textSize);
        OnItemSelectedListener listener = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                if (mSelectChangeCallback != null) {
                    mSelectChangeCallback.onTimeSelectChanged();
                }
                if (mDaySelectChangeListener != null) {
                    mDaySelectChangeListener.onDaySelectChange(getDayTime());
                }
            }
        };
        wvDayHour.setOnItemSelectedListener(listener);
        wvDayMinute.setOnItemSelectedListener(listener);
    }

    /**
     * 设置每天模式的时、分
     */
    public void setDayTime(int hour, int minute) {
        // Does nothing before setDayTimeView. Out-of-range values are clamped, so hour 25 becomes
        // 23 and minute -5 becomes 0.
        if (wvDayHour == null) {
            return;
        }
        wvDayHour.setCurrentItem(Math.max(0, Math.min(23, hour)));
        wvDayMinute.setCurrentItem(Math.max(0, Math.min(59, minute)));
    }

    public void setOnDaySelectChangeListener(DaySelectChangeListener listener) {
        this.mDaySelectChangeListener = listener;
    }

    /**
     * 今天的日期加上选中的时分（毫秒）
     */
    private long getDayTime() {
        // Unlike getWeekTime, a time that has already passed today is not moved to tomorrow.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, wvDayHour.getCurrentItem());
        c.set(Calendar.MINUTE, wvDayMinute.getCurrentItem());
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * @return 今天的日期加上选中的时分，yyyy-MM-dd HH:mm
     */
    public String getDayTimeStr() {
        return format(getDayTime());
    }

    /**
     * 设置数据和选中项；先设数据再选中，因为换适配器会回到第 0 项
     */
    private void setupWheel(WheelView wheel, List<String> data, int index, boolean cyclic) {
        wheel.setAdapter(new ArrayWheelAdapter<>(data));
        wheel.setTextSize(textSize);
        wheel.setCyclic(cyclic);
        // The index is clamped into 0 to size-1, so an out-of-range initial index selects the
        // nearer end of the list.
        wheel.setCurrentItem(Math.max(0, Math.min(data.size() - 1, index)));
    }

    /**
     * 周一到周日的名称（按系统语言）
     */
    private static List<String> buildWeekNames() {
        // getWeekdays is indexed by the Calendar day constants with element 0 unused. The loop
        // therefore maps i = 0 to index 2 (Monday) and i = 6 to index 1 (Sunday).
        String[] weekdays = new DateFormatSymbols(Locale.getDefault()).getWeekdays();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            // Calendar.MONDAY = 2 … SATURDAY = 7，SUNDAY = 1
            names.add(weekdays[(i + 1) % 7 + 1]);
        }
        return names;
    }

    /**
     * 生成 start..end（含两端）的补零字符串，如 buildData(1, 3, 2) 为 01、02、03
     */
    private static List<String> buildData(int start, int end, int digits) {
        List<String> list = new ArrayList<>();
        for (int i = start; i <= end; i++) {
            // The pattern is %04d for years and %02d for the other wheels. The default locale
            // decides which digit characters are used.
            list.add(String.format(Locale.getDefault(), "%0" + digits + "d", i));
        }
        return list;
    }

    private static String format(long time) {
        // Formats in the default time zone, so the string matches the local wall-clock fields the
        // wheels were built from.
        return new SimpleDateFormat(TIME_FORMAT, Locale.getDefault()).format(time);
    }

    /**
     * 年月日时分（秒）滚轮停止滚动时回调选中的时间（毫秒）
     */
    public interface AllSelectChangeListener {
        void onSelectChange(long time);
    }

    /**
     * 每周 / 每天模式滚轮停止时回调 getWeekTime()
     */
    public interface WeekSelectChangeListener {
        void onWeekSelectChange(long time);
    }

    /**
     * 每天模式滚轮停止时回调今天加上选中时分的时间
     */
    public interface DaySelectChangeListener {
        void onDaySelectChange(long time);
    }
}
