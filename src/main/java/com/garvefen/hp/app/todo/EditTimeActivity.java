/*
 * Shows wheel pickers for choosing a reminder time and lets the user add a one-line remark, then
 * returns both to the caller. The ext_time_choose_type extra picks the wheel layout: 0 gives a
 * full date and time, 2 gives weekly repetition, and any other value gives daily repetition. On
 * confirm, the time in milliseconds and its display string are read from WheelTime and returned in
 * the result. The remark, the list position and the edit flag are returned with them, so the
 * caller can tell which entry to create or update.
 */
package com.garvefen.hp.app.todo;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.contrarywind.view.WheelView;
import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.view.wheeltime.ISelectTimeCallback;
import com.garvefen.hp.view.wheeltime.WheelTime;

import java.util.ArrayList;
import java.util.Date;

public class EditTimeActivity extends BaseActivity implements ISelectTimeCallback, WheelTime.WeekSelectChangeListener{

    private DateUtils mDateUtils = new DateUtils();
    private WheelTime mWheelTime;
    private WheelView wvYear;
    private WheelView wvMonth;
    private WheelView wvDay;
    private WheelView wvHours;
    private WheelView wvMinutes;
    private WheelView wvWeek;
    private WheelView wvHour2;
    private WheelView wvMinutes2;
    private EditText mEtRemark;
    private ArrayList<String> mHourList;
    private ArrayList<String> mMinList;
    private ArrayList<String> mWeekList;

    /**
     * Picker mode from the caller; 0 when the extra is missing.
     */
    private int type;         //传入的类型
    /**
     * Starting time handed to WheelTime; 0 when the extra is missing.
     */
    private long mTime;       //传入的时间
    /**
     * Not used here; passed back unchanged in the result.
     */
    private boolean isEdit;   //是否需要编辑
    /**
     * Defaults to -1 when absent and is passed back unchanged, so the caller can find the entry it
     * was editing.
     */
    private int mCurrentPosition;   //当前时间的位置
    private String mRemark;   //备注

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_time);
        type = getIntent().getIntExtra("ext_time_choose_type", 0);
        mTime = getIntent().getLongExtra("ext_select_time", 0);
        isEdit = getIntent().getBooleanExtra("ext_is_edit", false);
        mCurrentPosition = getIntent().getIntExtra("ext_current_position", -1);
        mRemark = getIntent().getStringExtra("ext_remark");
        initView();
    }

    private void initView() {
        title().setTitle(getString(R.string.choose_time));
        wvYear = findViewById(R.id.year);
        wvMonth = findViewById(R.id.month);
        wvDay = findViewById(R.id.day);
        wvHours = findViewById(R.id.hour);
        wvMinutes = findViewById(R.id.min);
        wvWeek = findViewById(R.id.week);
        wvHour2 = findViewById(R.id.hour2);
        wvMinutes2 = findViewById(R.id.min2);
        mEtRemark = findViewById(R.id.et_remark);
        findViewById(R.id.tv_confirm).setOnClickListener(this);
        findViewById(R.id.iv_clear).setOnClickListener(this);
        //显示备注
        if(!TextUtils.isEmpty(mRemark)) {
            mEtRemark.setText(mRemark);
            mEtRemark.setSelection(mRemark.length());
        }
        // Enter key events that arrive with a KeyEvent are consumed, so the single-line remark
        // gets no newline. Editor actions sent without an event (event null) fall through to
        // default handling.
        mEtRemark.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // 拦截回车键
                    return true;
                }
                return false;
            }
        });
        //生成时间选择
        mWheelTime = new WheelTime(17, 20);
        // The start time is passed before either picker mode is set up, so both modes receive it.
        mWheelTime.setTime(mTime);
        if(type == 0){
            //一次性提醒
            mWheelTime.setView(wvYear, wvMonth, wvDay, wvHours, wvMinutes);
            // Only the one-time mode builds date wheels and registers the time-change callback;
            // the repeating modes below register the week listener instead.
            mWheelTime.setPicker();
            //设置标签
            mWheelTime.setLabels();
            //增加回调
            mWheelTime.setSelectChangeCallback(this);
        }
        else if(type == 2) {
            //每周重复
            mWheelTime.setWeekTimeView(true, wvWeek, wvHour2, wvMinutes2, 24);
            // The true flag passed above is the only difference between weekly mode and the daily
            // branch below, which passes false with the same wheels.
            mWheelTime.setOnWeekSelectChangeListener(this);
        }
        else {
            //每天重复
            mWheelTime.setWeekTimeView(false, wvWeek, wvHour2, wvMinutes2, 24);
            mWheelTime.setOnWeekSelectChangeListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_confirm:
                //确定按钮
                String remark = mEtRemark.getText().toString();
                long time;
                String timeStr;
                // The one-time mode gets its milliseconds by parsing the string read from the date
                // wheels. The repeating modes take the string and the milliseconds from the picker
                // as two separate values.
                if(type == 0) {
                    timeStr = mWheelTime.getYearTimeStr();
                    time = DateUtils.parse_yyyyMMddHHmm(timeStr).getTime();
                }
                else {
                    timeStr = mWheelTime.getWeekTimeStr();
                    time = mWheelTime.getWeekTime();
                }
                Intent intent = new Intent();
                intent.putExtra("ext_select_time", time);
                intent.putExtra("ext_select_time_str", timeStr);
                // Position, remark and edit flag are all returned with the time so the caller can
                // apply the result to the right entry.
                intent.putExtra("ext_current_position", mCurrentPosition);
                intent.putExtra("ext_remark", remark);
                intent.putExtra("ext_is_edit", isEdit);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.iv_clear:
                //清除按钮
                mEtRemark.setText("");
                // Clearing affects only the remark; the wheels keep their current values.
                break;
        }
    }

    @Override
    public void onTimeSelectChanged() {

    }

    @Override
    public void onWeekSelectChange(long time) {
        Date date = new Date(time);
    }
}
