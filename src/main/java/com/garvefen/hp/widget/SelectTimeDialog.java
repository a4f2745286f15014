/*
 * Lets the user pick a date and time, starting from a given time in milliseconds. It has a day
 * wheel, buttons to step the month, and hour and minute wheels. mCalendar holds the working date:
 * initTime loads it from mTime, the previous and next buttons move it by one month, and
 * refreshDate rebuilds the day wheel for that month. OK writes the three wheel selections into
 * mCalendar and passes its milliseconds to the listener. When the shown month is the current one,
 * the next button is hidden and the day wheel stops at today.
 */
package com.garvefen.hp.widget;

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
 * 选择时间对话框
 */
public class SelectTimeDialog extends AlertDialog implements View.OnClickListener {
    private OnSelectValueListener mListener;

    /**
     * This value is read only once, in initTime, so setTime must be called before the dialog is
     * first shown.
     */
    private long mTime = System.currentTimeMillis();//当前时间

    private TextView mTvDate;
    private TextView mTvNext;
    private WheelView mWvDay;
    private WheelView mWvHour;
    private WheelView mWvMinute;
    private Calendar mCalendar;

    public SelectTimeDialog setListener(OnSelectValueListener listener) {
        mListener = listener;
        return this;
    }

    public SelectTimeDialog setTime(long time) {
        mTime = time;
        return this;
    }

    public SelectTimeDialog(@NonNull Context context) {
        super(context,R.style.AppDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_select_time);
        initView();
        // initView must run first, since initTime and refreshDate fill the wheels it looks up.
        initTime();
    }

    private void initView() {
       mTvDate =  (TextView)findViewById(R.id.tv_date);
       mTvNext =  (TextView)findViewById(R.id.tv_next);
       mWvDay = (WheelView) findViewById(R.id.wv_day);
       mWvHour = (WheelView) findViewById(R.id.wv_hour);
       mWvMinute = (WheelView) findViewById(R.id.wv_minute);

       initWheelView(mWvDay);
       initWheelView(mWvHour);
       initWheelView(mWvMinute);

       mTvNext.setOnClickListener(this);
       findViewById(R.id.tv_pre).setOnClickListener(this);
       findViewById(R.id.tv_cancel).setOnClickListener(this);
       findViewById(R.id.tv_ok).setOnClickListener(this);
    }

    private void initTime(){
        mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(mTime);

        refreshDate();

        List<String> hs = buildData(0,23);
        mWvHour.setData(hs);
        // The hour and minute lists start at 0, so each wheel index equals the hour or minute
        // value.
        mWvHour.setDefault(mCalendar.get(Calendar.HOUR_OF_DAY));

        List<String> ms = buildData(0,59);
        mWvMinute.setData(ms);
        mWvMinute.setDefault(mCalendar.get(Calendar.MINUTE));
    }

    private void refreshDate(){
        int year= mCalendar.get(Calendar.YEAR);
        int month =mCalendar.get(Calendar.MONTH);
        Calendar today = Calendar.getInstance();

        // Calendar.MONTH is zero-based, hence month + 1 in the heading.
        mTvDate.setText(String.format(Locale.getDefault(), getContext().getString(R.string.format_year_month),year,month+1));
        int day = mCalendar.get(Calendar.DAY_OF_MONTH);
        int maxDay = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Example: if today is 15 March and the shown month is March of the same year, the day
        // list is 1 to 15 and the next button is hidden.
        if (year == today.get(Calendar.YEAR) && month== today.get(Calendar.MONTH)){
            mTvNext.setVisibility(View.INVISIBLE);
            maxDay = today.get(Calendar.DAY_OF_MONTH);
        }
        else{
            mTvNext.setVisibility(View.VISIBLE);
        }

        List<String> ds = buildData(1,maxDay);
        mWvDay.setData(ds);
        // A day past the cap lands on the cap: day 20 with maxDay 15 selects index 14, the 15th.
        mWvDay.setDefault(Math.min(day,maxDay) - 1);
    }

    private void initWheelView(WheelView wheelView) {
        wheelView.setSelectedFont(DensityUtils.dp2px(getContext(), 33f));
        wheelView.setNormalFont(DensityUtils.dp2px(getContext(), 30f));
    }

    private List<String> buildData(int start, int end) {
        List<String> list = new ArrayList<>();
        for (int i = start; i <= end; i++) {
            // Labels are zero-padded, so 7 becomes "07".
            list.add(String.format(Locale.getDefault(),"%02d",i));
        }
        return list;
    }

    /**
     * Reapplies the wheel's chosen day after a month step, clamped to the new month. For example,
     * the 31st moved into February becomes the 28th or 29th.
     */
    private void dayOffset(){
        int day = mWvDay.getSelected() + 1;
        int maxDay = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (day> maxDay) day = maxDay;
        mCalendar.set(Calendar.DAY_OF_MONTH,day);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_pre:
                // add changes the month first; dayOffset then replaces the day with the wheel's
                // previous choice.
                mCalendar.add(Calendar.MONTH,-1);
                dayOffset();
                refreshDate();
                break;
            case R.id.tv_next:
                mCalendar.add(Calendar.MONTH,1);
                dayOffset();
                refreshDate();
                break;
            case R.id.tv_cancel:
                dismiss();
                break;
            case R.id.tv_ok:
                // Only the day, hour and minute are replaced, so seconds and milliseconds stay as
                // they were in mTime. The dialog is not dismissed here.
                mCalendar.set(Calendar.DAY_OF_MONTH,mWvDay.getSelected() + 1);
                mCalendar.set(Calendar.HOUR_OF_DAY,mWvHour.getSelected());
                mCalendar.set(Calendar.MINUTE,mWvMinute.getSelected());
                // The listener must be set before OK is tapped.
                mListener.selected(this, mCalendar.getTimeInMillis());
                break;
        }
    }

    public interface OnSelectValueListener {
        void selected(SelectTimeDialog dialog, long time);
    }

}
