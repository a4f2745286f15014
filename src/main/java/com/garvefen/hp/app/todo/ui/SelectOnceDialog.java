/*
 * Picks one date and time, to the minute, in a dialog with a year-month header, prev and next
 * month buttons, and day, hour and minute wheels. onCreate seeds mCalendar and the wheels from
 * mTime, so setTime has to be called before the dialog is shown; if it is not, mTime is 0 and the
 * calendar starts at the epoch. Month navigation moves mCalendar and rebuilds the day wheel. OK
 * copies the wheel values into mCalendar and passes the millis to the listener without dismissing;
 * the listener gets the dialog to close it.
 */
package com.garvefen.hp.app.todo.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.view.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Explain: 选择单次限制
 */
public class SelectOnceDialog extends AlertDialog implements View.OnClickListener {
    private WheelView mWvDay;
    private WheelView mWvHour;
    private WheelView mWvMinute;
    /**
     * Holds the year and month on display. The day, hour and minute are read from the wheels only
     * on navigation and on OK.
     */
    private Calendar mCalendar;
    private OnSelectValueListener mListener;
    private TextView mTvDate;
    private TextView mTvPre;
    private long mTime;    //时间戳

    public SelectOnceDialog setListener(OnSelectValueListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * Read only in onCreate, so a call after the dialog has been created has no effect on the
     * wheels.
     */
    public SelectOnceDialog setTime(long time) {
        mTime = time;
        return this;
    }

    public SelectOnceDialog(@NonNull Context context) {
        super(context, R.style.AppDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_time);
        initView();
        initTime();
    }

    private void initView() {
        mTvDate = findViewById(R.id.tv_date);
        mTvPre = findViewById(R.id.tv_pre);
        mWvDay = findViewById(R.id.wv_day);
        mWvHour = findViewById(R.id.wv_hour);
        mWvMinute = findViewById(R.id.wv_minute);
        initWheelView(mWvDay);
        initWheelView(mWvHour);
        initWheelView(mWvMinute);

        mTvPre.setOnClickListener(this);
        findViewById(R.id.tv_next).setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_ok).setOnClickListener(this);
    }

    private void initTime() {
        mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(mTime);
        // Builds the day list for the starting month before the hour and minute wheels are filled.
        refreshDate();

        List<String> hour = buildData(0, 23);
        mWvHour.setData(hour);
        int currentHour = mCalendar.get(Calendar.HOUR_OF_DAY);
        mWvHour.setDefault(currentHour);

        List<String> minute = buildData(0, 59);
        mWvMinute.setData(minute);
        int minuteHour = mCalendar.get(Calendar.MINUTE);
        mWvMinute.setDefault(minuteHour);
    }


    /**
     * Calendar.MONTH is zero-based, so January 2024 is formatted as month 1. Prev is hidden while
     * the shown month is the current month, which stops stepping back from it; INVISIBLE keeps its
     * layout space so the header does not shift.
     */
    private void refreshDate() {
        int year = mCalendar.get(Calendar.YEAR);
        int month = mCalendar.get(Calendar.MONTH);
        Calendar currentCalendar = Calendar.getInstance();
        mTvDate.setText(String.format(Locale.getDefault(), getContext().getString(R.string.format_year_month), year, month + 1));

        int day = mCalendar.get(Calendar.DAY_OF_MONTH);
        // Holds the length of the shown month, so February in a leap year gives a 29-item day
        // list.
        int minDay = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (year == currentCalendar.get(Calendar.YEAR) && month == currentCalendar.get(Calendar.MONTH)) {
            mTvPre.setVisibility(View.INVISIBLE);
        } else {
            mTvPre.setVisibility(View.VISIBLE);
        }
        List<String> dayList = buildData(1, minDay);
        mWvDay.setData(dayList);
        // Wheel indexes are zero-based while days start at 1, so day 15 selects index 14. min
        // keeps the index inside the rebuilt list.
        mWvDay.setDefault(Math.min(day, minDay) - 1);
    }


    private void initWheelView(WheelView view) {
        view.setSelectedFont(DensityUtils.dp2px(getContext(), 33));
        view.setNormalFont(DensityUtils.dp2px(getContext(), 30));
    }


    /**
     * Builds an inclusive, zero-padded range: (0, 23) gives "00" to "23", 24 items, so for hours
     * and minutes the index equals the value.
     */
    private List<String> buildData(int start, int end) {
        List<String> data = new ArrayList<>();
        for (int i = start; i <= end; i++) {
            String s = String.format(Locale.getDefault(), "%02d", i);
            data.add(s);
        }
        return data;
    }

    /**
     * Keeps the day chosen on the wheel but clamps it to the new month's length. Example: day 31
     * selected and moving to April gives 30. It must run before refreshDate, which replaces the
     * day list.
     */
    private void dayOffset() {
        int selectDay = mWvDay.getSelected() + 1;
        int actualMaximumDay = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        selectDay = selectDay > actualMaximumDay ? actualMaximumDay : selectDay;
        mCalendar.set(Calendar.DAY_OF_MONTH, selectDay);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_pre:
                mCalendar.add(Calendar.MONTH, -1);
                dayOffset();
                refreshDate();
                break;
            case R.id.tv_next:
                mCalendar.add(Calendar.MONTH, 1);
                dayOffset();
                refreshDate();
                break;
            case R.id.tv_ok:
                // Seconds and milliseconds are zeroed, so the result is on an exact minute
                // boundary.
                mCalendar.set(Calendar.DAY_OF_MONTH, mWvDay.getSelected() + 1);
                mCalendar.set(Calendar.HOUR_OF_DAY, mWvHour.getSelected());
                mCalendar.set(Calendar.MINUTE, mWvMinute.getSelected());
                mCalendar.set(Calendar.SECOND, 0);
                mCalendar.set(Calendar.MILLISECOND, 0);

                // The dialog stays open here; only cancel dismisses it.
                mListener.selected(this, mCalendar.getTimeInMillis());
                break;
            case R.id.tv_cancel:
                dismiss();
                break;
        }
    }


    public interface OnSelectValueListener {
        void selected(SelectOnceDialog dialog, long time);
    }
}
