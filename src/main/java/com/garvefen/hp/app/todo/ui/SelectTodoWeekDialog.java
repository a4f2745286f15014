/*
 * Shows a three-wheel picker for a weekly reminder (day of week, hour, minute) and reports the
 * chosen moment as epoch milliseconds. The wheels are preset from mTime when the dialog is first
 * created, and the day names are shared by every instance through a static list. On OK the
 * selection is applied to the current date and passed with the dialog to the listener. The dialog
 * itself only dismisses on cancel.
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

public class SelectTodoWeekDialog extends AlertDialog implements View.OnClickListener {
    private Context mContext;
    /**
     * Read only in onCreate through initTime, so setTime must be called before the dialog is first
     * shown to preset the wheels.
     */
    private long mTime = System.currentTimeMillis();
    private WheelView mWvWeek;
    private WheelView mWvHour;
    private WheelView mWvMinute;
    /**
     * Sunday comes first so that a list index equals Calendar.DAY_OF_WEEK minus one (SUNDAY is 1,
     * SATURDAY is 7).
     */
    private static final List<String> WEEKS = new ArrayList<>();
    private OnSelectValueListener mOnSelectValueListener;

    public SelectTodoWeekDialog(@NonNull Context context) {
        super(context, R.style.AppDialog);
        this.mContext = context;
        // week names need a context, so they are filled on first construction
        if (WEEKS.isEmpty()) {
            WEEKS.add(mContext.getString(R.string.every_sunday));
            WEEKS.add(mContext.getString(R.string.every_mondy));
            WEEKS.add(mContext.getString(R.string.every_tuesday));
            WEEKS.add(mContext.getString(R.string.every_wednesday));
            WEEKS.add(mContext.getString(R.string.every_thursday));
            WEEKS.add(mContext.getString(R.string.every_firday));
            WEEKS.add(mContext.getString(R.string.every_saturday));
        }
    }

    public SelectTodoWeekDialog setOnSelectValueListener(OnSelectValueListener listener) {
        this.mOnSelectValueListener = listener;
        return this;
    }

    public SelectTodoWeekDialog setTime(long time){
        this.mTime = time;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_select_todo);

        // initView must run first because initTime uses the wheel fields it assigns.
        initView();
        initTime();
    }

    private void initView() {
        mWvWeek = (WheelView) findViewById(R.id.wv_week);
        mWvHour = (WheelView) findViewById(R.id.wv_hour);
        mWvMinute = (WheelView) findViewById(R.id.wv_minute);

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

        mWvWeek.setData(WEEKS);
        // buildData(0, 23) yields 24 entries "00" to "23", so a wheel index equals the hour
        // itself; the minute wheel works the same way for 0 to 59.
        mWvHour.setData(buildData(0, 23));
        mWvMinute.setData(buildData(0, 59));

        int week = calendar.get(Calendar.DAY_OF_WEEK);
        // For example, a Wednesday gives DAY_OF_WEEK 4 and selects index 3, "every Wednesday".
        mWvWeek.setDefault(week - 1);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        mWvHour.setDefault(hour);

        int minute = calendar.get(Calendar.MINUTE);
        mWvMinute.setDefault(minute);
    }

    private void initWheelView(WheelView wheelView){
        wheelView.setSelectedFont(DensityUtils.dp2px(getContext(), 33));
        wheelView.setNormalFont(DensityUtils.dp2px(getContext(), 30));
    }

    /**
     * Both ends are inclusive, and each value is zero-padded to two digits using the default
     * locale's digits.
     */
    private List<String> buildData(int start, int end) {
        List<String> list = new ArrayList<>();
        for (int i = start; i <= end; i++) {
            list.add(String.format(Locale.getDefault(), "%02d", i));
        }
        return list;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                dismiss();
                break;
            case R.id.tv_ok:
                Calendar instance = Calendar.getInstance();
                // Starts from now, not from mTime; setting DAY_OF_WEEK stays in the current
                // calendar week, so the result can be earlier than the present moment.
                instance.setTimeInMillis(System.currentTimeMillis());
                // The +1 reverses the index mapping from initTime, e.g. index 1 becomes
                // DAY_OF_WEEK 2, Monday.
                instance.set(Calendar.DAY_OF_WEEK, mWvWeek.getSelected() + 1);
                instance.set(Calendar.HOUR_OF_DAY, mWvHour.getSelected());
                instance.set(Calendar.MINUTE, mWvMinute.getSelected());
                // Clearing seconds and milliseconds makes the result fall exactly on the chosen
                // minute.
                instance.set(Calendar.SECOND, 0);
                instance.set(Calendar.MILLISECOND, 0);
                // The dialog is not dismissed here; the listener receives it as its first
                // argument.
                mOnSelectValueListener.selected(this, instance.getTimeInMillis());
                break;
        }
    }

    public interface OnSelectValueListener {
        void selected(SelectTodoWeekDialog dialog, long time);
    }
}
