/*
 * Picks a daily reminder time with hour and minute wheels, next to a week wheel that has only an
 * "everyday" entry. The hour and minute wheels start from mTime, which defaults to the moment the
 * dialog object is created and can be replaced with setTime before the dialog is shown. OK reports
 * today's date with the chosen hour and minute, and ignores both the date part of mTime and the
 * week wheel. Cancel dismisses, and OK leaves closing to the listener.
 */
package com.garvefen.hp.app.todo.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.garvefen.hp.R;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.view.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Explain: 选择星期，小时，分钟
 */
public class SelectTodoDayDialog extends AlertDialog implements View.OnClickListener {
    private WheelView mWvHour;
    private WheelView mWvWeek;
    private WheelView mWvMinute;
    private OnSelectValueListener mOnSelectValueListener;
    /**
     * Only the hour and minute of this value are used, and only to preset the wheels.
     */
    private long mTime = System.currentTimeMillis();    //默认为时间戳
    private Context mContext;

    public SelectTodoDayDialog(@NonNull Context context) {
        super(context, R.style.AppDialog);
        mContext = context;
    }

    public SelectTodoDayDialog setOnSelectValueListener(OnSelectValueListener onSelectValueListener) {
        mOnSelectValueListener = onSelectValueListener;
        return this;
    }

    /**
     * Read once in onCreate, so it must be called before the dialog is shown.
     */
    public SelectTodoDayDialog setTime(long time) {
        mTime = time;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_todo);
        initView();
        initTime();
    }

    private void initView() {
        mWvWeek = findViewById(R.id.wv_week);
        mWvHour = findViewById(R.id.wv_hour);
        mWvMinute = findViewById(R.id.wv_minute);
        // The week wheel uses smaller fonts than the 33/30 dp of the hour and minute wheels.
        mWvWeek.setSelectedFont(DensityUtils.dp2px(getContext(), 20));
        mWvWeek.setNormalFont(DensityUtils.dp2px(getContext(), 18));
        initWheelView(mWvHour);
        initWheelView(mWvMinute);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_ok).setOnClickListener(this);
    }

    private void initTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mTime);
        List<String> week = new ArrayList<>();
        // A single entry means the selection is always "everyday", so onClick never reads this
        // wheel.
        week.add(mContext.getString(R.string.everyday));
        mWvWeek.setData(week);
        List<String> hourList = buildData(0, 23);
        mWvHour.setData(hourList);
        List<String> minuteList = buildData(0, 59);
        mWvMinute.setData(minuteList);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // The hour list starts at 0, so the hour value is also its wheel index; the same holds for
        // minutes.
        mWvHour.setDefault(hour);
        int minute = calendar.get(Calendar.MINUTE);
        mWvMinute.setDefault(minute);
    }


    private void initWheelView(WheelView view) {
        view.setSelectedFont(DensityUtils.dp2px(getContext(), 33));
        view.setNormalFont(DensityUtils.dp2px(getContext(), 30));
    }


    /**
     * Inclusive and zero-padded: (0, 59) gives "00" to "59", 60 items.
     */
    private List<String> buildData(int start, int end) {
        List<String> data = new ArrayList<>();
        for (int i = start; i <= end; i++) {
            String s = String.format(Locale.getDefault(), "%02d", i);
            data.add(s);
        }
        return data;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                dismiss();
                break;
            case R.id.tv_ok:
                Calendar calendar = Calendar.getInstance();
                // Starts from the current time, not mTime. Choosing 07:30 gives today at
                // 07:30:00.000, even if that time has already passed today.
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.set(Calendar.HOUR_OF_DAY, mWvHour.getSelected());
                calendar.set(Calendar.MINUTE, mWvMinute.getSelected());
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                // The dialog is not dismissed here; the listener receives it in order to close it.
                mOnSelectValueListener.selected(this, calendar.getTimeInMillis());
                break;
        }

    }


    public interface OnSelectValueListener {
        void selected(SelectTodoDayDialog dialog, long time);
    }
}
