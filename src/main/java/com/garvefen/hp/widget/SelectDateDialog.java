/*
 * Shows a bottom-aligned, full-width date picker with year, month and day wheels and reports the
 * chosen date as a millisecond timestamp. setDate splits a timestamp into year, month (1 to 12)
 * and day, which initView uses to pick the starting row of each wheel. All wheel rows are
 * zero-padded strings from cover(), and buildDate parses the current rows back into the three
 * fields. When the year or month wheel stops, the day wheel is rebuilt for that month's length. OK
 * reports the date to the listener and Cancel cancels the dialog.
 */
package com.garvefen.hp.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.view.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class SelectDateDialog extends AlertDialog {
    private int year;
    private int month;
    private int day;
    private String mTitle;
    private OnSelectValueListener mOnSelectValueListener;

    private WheelView mWvYear, mWvMonth, mWvDay;

    public SelectDateDialog setOnSelectValueListener(OnSelectValueListener listener) {
        this.mOnSelectValueListener = listener;
        return this;
    }

    public SelectDateDialog setTitle(String title) {
        mTitle = title;
        return this;
    }

    public SelectDateDialog setDate(long timestamp) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp);
        year = c.get(Calendar.YEAR);
        // Calendar months start at 0, so one is added here and subtracted again when the result is
        // built.
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);
        return this;
    }

    public SelectDateDialog(Context context) {
        super(context, R.style.AppDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = getContext().getResources().getDisplayMetrics().widthPixels;
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        getWindow().setAttributes(lp);
        setContentView(R.layout.dialog_select_date);
        initView();
    }

    private void initView() {
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(mTitle);
        mWvYear = findViewById(R.id.wv_year);
        mWvMonth = findViewById(R.id.wv_month);
        mWvDay = findViewById(R.id.wv_day);

        // Years run from 1900 to the current year as four-digit strings, so a preset year outside
        // that range is not found by indexOf.
        List<String> yearList = buildData(1900, Calendar.getInstance().get(Calendar.YEAR), 4);
        mWvYear.setData(yearList);
        mWvYear.setDefault(yearList.indexOf(cover(year, 4)));
        // Only the year and month wheels get this listener, because only they change how many days
        // the month has.
        mWvYear.setOnSelectListener(mOnSelectListener);

        List<String> monthList = buildData(1, 12, 2);
        mWvMonth.setData(monthList);
        mWvMonth.setDefault(monthList.indexOf(cover(month, 2)));
        mWvMonth.setOnSelectListener(mOnSelectListener);

        List<String> dayList = buildDay(year, month);
        mWvDay.setData(dayList);
        mWvDay.setDefault(dayList.indexOf(cover(day, 2)));

        initWheelView(mWvYear);
        initWheelView(mWvMonth);
        initWheelView(mWvDay);

        findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buildDate()) {
                    // Calendar.getInstance() starts at the current moment, so hour, minute and
                    // second of the result are those of the click time.
                    Calendar c = Calendar.getInstance();
                    c.set(Calendar.YEAR, year);
                    c.set(Calendar.MONTH, month - 1);
                    c.set(Calendar.DAY_OF_MONTH, day);
                    mOnSelectValueListener.selected(SelectDateDialog.this, c.getTimeInMillis());
                }
            }
        });

        findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    private void initWheelView(WheelView view) {
        view.setSelectedFont(DensityUtils.dp2px(getContext(), 33));
        view.setNormalFont(DensityUtils.dp2px(getContext(), 30));
    }

    /**
     * Leap years give February 29 days: 2024 and 2000 qualify, 1900 does not (divisible by 100 but
     * not by 400).
     */
    private List<String> buildDay(int year, int month) {
        int days = 31;
        switch (month) {
            case 2: {
                days = year % 4 == 0 && (year % 100 != 0 || year % 400 == 0) ? 29 : 28;
            }
            break;
            case 4:
            case 6:
            case 9:
            case 11: {
                days = 30;
            }
            break;
        }
        return buildData(1, days, 2);
    }

    private List<String> buildData(int startValue, int endValue, int count) {
        List<String> value = new ArrayList<>();
        for (int index = startValue; index <= endValue; index++) {
            value.add(cover(index, count));
        }
        return value;
    }

    private WheelView.OnSelectListener mOnSelectListener = new WheelView.OnSelectListener() {
        @Override
        public void endSelect(int id, String text) {
            if (buildDate()) {
                int index = mWvDay.getSelected();
                List<String> dayList = buildDay(year, month);
                mWvDay.setData(dayList);
                // day still holds the day chosen before the rebuild; e.g. 31 January moved to
                // February 2023 gives 28 rows, 28 < 31, so the last row, day 28, is chosen,
                // otherwise the old row index is kept.
                mWvDay.setDefault(dayList.size() < day ? dayList.size() - 1 : index);
            }
        }

        @Override
        public void selecting(int id, String text) {

        }
    };

    private String cover(int value, int count) {
        // Builds a format such as "%02d", so cover(7, 2) gives "07" and cover(1990, 4) gives
        // "1990".
        return String.format(Locale.getDefault(), "%0" + count + "d", value);
    }

    /**
     * Any parse failure returns false, and the caller then skips both the day rebuild and the OK
     * callback.
     */
    private boolean buildDate() {
        try {
            year = Integer.parseInt(mWvYear.getSelectedText());
            month = Integer.parseInt(mWvMonth.getSelectedText());
            day = Integer.parseInt(mWvDay.getSelectedText());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public interface OnSelectValueListener {
        /**
         * 选中日期回调
         *
         * @param dialog    当前Dialog
         * @param timestamp 选中日期时间戳
         */
        void selected(SelectDateDialog dialog, long timestamp);
    }
}
