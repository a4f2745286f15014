/*
 * Lets the user create or edit one reminder, configured by a remind type and a repeat type passed
 * in the intent. initData reads an optional JSON-encoded NetTimerEntity and picks one of three
 * wheel layouts: full date and time, weekday plus time, or time of day only. It builds a WheelTime
 * over the chosen wheels, and initTitle then sets texts and visible fields for the remind type. On
 * save, getNetTimerEntity copies the text fields and the wheel selection into the shared entity,
 * validates them, and returns the entity as JSON with the edit position. Delete returns only the
 * position.
 */
package com.garvefen.hp.app.todo;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.contrarywind.view.WheelView;
import com.google.gson.Gson;
import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.HtmlUtils;
import com.garvefen.hp.view.wheeltime.ISelectTimeCallback;
import com.garvefen.hp.view.wheeltime.WheelTime;
import com.garvefen.hp.widget.HospitalRemindRemakeDialog;

import java.util.Calendar;
import java.util.Date;

/**
 * 编辑闹钟提醒
 */
public class MedicineRemindEditActivity extends BaseActivity implements WheelTime.DaySelectChangeListener, ISelectTimeCallback, WheelTime.AllSelectChangeListener, HospitalRemindRemakeDialog.OnTagClickListen {

    /**
     * Entity being edited. It is filled from the intent JSON or created empty at the end of
     * initData, and save overwrites its fields one by one.
     */
    private NetTimerEntity mNetTimeEntity;
    /**
     * Built for whichever layout initData picks. The getter used on save (getYearTimeStr,
     * getWeekTime or getDayTimeStr) must match that same layout.
     */
    private WheelTime mWheelTime;
    private DateUtils mDateUtils = new DateUtils();
    /**
     * Three wheel sets share this declaration: year/month/day/hour/min for the dated layout,
     * week/hour3/min3 for the weekly layout, and hour2/min2 for the daily layout.
     */
    private WheelView mWheelYear,
            mWheelMonth,
            mWheelDay,
            mWheelHour,
            mWheelMin,
            mWheelWeek,
            mWheelHour2,
            mWheelMinute2,
            mWheelHour3,
            mWheelMinute3;

    private LinearLayout mLlWheelYear;
    private LinearLayout mLlWheelWeek;
    private LinearLayout mLlWheelDay;
    private EditText mEtMedicine;
    private EditText mEtRemake;
    private EditText mEtHospital;
    private TextView mTvRemindTitle;
    private TextView mTvRemindContent;
    private int mRemindType;
    /**
     * Position of the entry in the caller's list, echoed back unchanged in both result intents. It
     * stays -1 when the caller passes none.
     */
    private int mEditPosition = -1;
    public static final String EXT_REMIND_TYPE = "ext_remind_type";
    /**
     * Tells the caller to remove the entry at ext_edit_position; save uses RESULT_OK instead.
     */
    public static final int RESULT_CODE_DEL = 0x35;
    private HospitalRemindRemakeDialog mChooseRemakeDailog;
    private TextView mTvTime;
    private TextView mTvDel;
    private LinearLayout mLlMedicine;
    private LinearLayout mLlHospital;
    /**
     * Repeat type from the intent: 0 selects the dated layout, 2 the weekly layout, and any other
     * value, including the default -1, the daily layout.
     */
    private int mRepeatType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medicine_remind_edit);

        // initView must run first, because initData and initTitle set text and visibility on the
        // views it looks up.
        initView();
        initData();
    }


    private void initView() {
        mWheelHour2 = findViewById(R.id.hour2);
        mWheelMinute2 = findViewById(R.id.min2);

        mWheelYear = findViewById(R.id.year);
        mWheelMonth = findViewById(R.id.month);
        mWheelDay = findViewById(R.id.day);
        mWheelHour = findViewById(R.id.hour);
        mWheelMin = findViewById(R.id.min);

        mWheelWeek = findViewById(R.id.week);
        mWheelHour3 = findViewById(R.id.hour3);
        mWheelMinute3 = findViewById(R.id.min3);

        mLlWheelYear = findViewById(R.id.ll_wheel_year);
        mLlWheelWeek = findViewById(R.id.ll_wheel_week);
        mLlWheelDay = findViewById(R.id.ll_wheel_day);

        mEtMedicine = findViewById(R.id.et_medicine_name);
        mEtRemake = findViewById(R.id.et_remark);
        mEtHospital = findViewById(R.id.et_hospital_name);

        mTvRemindTitle = findViewById(R.id.tv_medicine_title);
        mTvRemindContent = findViewById(R.id.tv_medicine_content);

        mLlMedicine = findViewById(R.id.ll_medicine);
        mLlHospital = findViewById(R.id.ll_hospital);
        mTvTime = findViewById(R.id.tv_time);

        mTvDel = findViewById(R.id.tv_delete);

        // These clicks arrive in this activity's onClick, which dispatches on the view id.
        findViewById(R.id.iv_medecine_clean).setOnClickListener(this);
        findViewById(R.id.iv_remake_clean).setOnClickListener(this);
        findViewById(R.id.tv_delete).setOnClickListener(this);
        findViewById(R.id.tv_save).setOnClickListener(this);
    }

    private void initData() {
        mEditPosition = getIntent().getIntExtra("ext_edit_position", -1);
        String timeJson = getIntent().getStringExtra("ext_timer_entity");
        // A missing or empty JSON extra means a new reminder; the fields then keep their layout
        // defaults.
        if (!TextUtils.isEmpty(timeJson)) {
            mNetTimeEntity = new Gson().fromJson(timeJson, NetTimerEntity.class);
            mEtRemake.setText(mNetTimeEntity.content);
            mEtMedicine.setText(mNetTimeEntity.medicine);
            mEtHospital.setText(mNetTimeEntity.hospital);
        }

        // Without this extra the screen behaves as a medicine reminder.
        mRemindType = getIntent().getIntExtra("ext_remind_type", MedicineRemindActivty.REMIND_TYPE_MEDICINE);
        // The default -0x01 equals -1, neither 0 nor 2. A call without this extra therefore gets
        // the daily layout, unless the remind type is hospital.
        mRepeatType = getIntent().getIntExtra("ext_repeat_type", -0x01);

        //住院陪护提醒或重复类型为0时使用年月日时分选择
        if (mRemindType == MedicineRemindActivty.REMIND_TYPE_HOSPITAL || mRepeatType == 0) {
            mLlWheelYear.setVisibility(View.VISIBLE);
            mLlWheelWeek.setVisibility(View.GONE);
            mLlWheelDay.setVisibility(View.GONE);


            mWheelTime = new WheelTime(17, 20);
            mWheelTime.setView(mWheelYear, mWheelMonth, mWheelDay, mWheelHour, mWheelMin);

            // The stored time string is parsed as yyyyMMddHHmm into milliseconds to preset the
            // wheels. With no entity the picker starts from its own default, and the delete button
            // reads as cancel, since nothing exists yet.
            if (mNetTimeEntity != null) {
                mWheelTime.setPicker(DateUtils.parse_yyyyMMddHHmm(mNetTimeEntity.time).getTime());
            } else {
                mWheelTime.setPicker();
                mTvDel.setText(R.string.cancel);
            }


            mWheelTime.setLabels();
            mWheelTime.setSelectChangeCallback(this);
            // Only hospital reminders listen to every wheel change, so onSelectChange refreshes
            // the notice text as the date moves.
            if (mRemindType == MedicineRemindActivty.REMIND_TYPE_HOSPITAL) {
                mWheelTime.setOnAllSelectChangeListener(this);
            }

        } else if (mRepeatType == 2) {
            mLlWheelYear.setVisibility(View.GONE);
            mLlWheelWeek.setVisibility(View.VISIBLE);
            mLlWheelDay.setVisibility(View.GONE);

            mWheelTime = new WheelTime(17, 24);
            // The time is set before setWeekTimeView builds the wheels. New entries start from the
            // current moment.
            if (mNetTimeEntity != null) {
                mWheelTime.setTime(DateUtils.parse_yyyyMMddHHmm(mNetTimeEntity.time).getTime());
            } else {
                mWheelTime.setTime(System.currentTimeMillis());
                mTvDel.setText(R.string.cancel);
            }
            mWheelTime.setWeekTimeView(true, mWheelWeek, mWheelHour3, mWheelMinute3, 24);
            mWheelTime.setSelectChangeCallback(this);
        } else {
            mLlWheelYear.setVisibility(View.GONE);
            mLlWheelDay.setVisibility(View.VISIBLE);

            mWheelTime = new WheelTime(17, 30);
            // Only the hour and minute wheels are used here. An existing entry contributes just
            // its hour and minute; its date part is ignored.
            mWheelTime.setDayTimeView(mWheelHour2, mWheelMinute2, 30);
            mWheelTime.setOnDaySelectChangeListener(this);

            if (mNetTimeEntity != null) {
                Date parse1 = DateUtils.parse_yyyyMMddHHmm(mNetTimeEntity.time);
                Calendar startCal = Calendar.getInstance();
                startCal.setTime(parse1);
                mWheelTime.setDayTime(startCal.get(Calendar.HOUR_OF_DAY), startCal.get(Calendar.MINUTE));
            } else {
                mTvDel.setText(R.string.cancel);
            }
        }

        // Guarantees a non-null entity, because getNetTimerEntity writes its fields without
        // checking.
        if (mNetTimeEntity == null) {
            mNetTimeEntity = new NetTimerEntity();

        }
        initTitle();
    }


    private void initTitle() {

        // ECG and BP set identical texts. Only hospital shows the hospital field and the time
        // label, and it turns the remark into a click-only field. Types not listed keep the layout
        // defaults.
        switch (mRemindType) {
            case MedicineRemindActivty.REMIND_TYPE_DEFULT:
                title().setTitle(R.string.custom_remind);
                mLlMedicine.setVisibility(View.GONE);
                mLlHospital.setVisibility(View.GONE);
                mTvTime.setVisibility(View.GONE);

                mTvRemindTitle.setText(R.string.remind_time);
                mTvRemindContent.setText(R.string.you_can_choose_interval_remind_time_and_everytime_time);
                mEtRemake.setHint(R.string.please_input_remake_info);
                break;
            case MedicineRemindActivty.REMIND_TYPE_ECG:
                title().setTitle(R.string.remind_time);
                mLlMedicine.setVisibility(View.GONE);
                mLlHospital.setVisibility(View.GONE);
                mTvTime.setVisibility(View.GONE);

                mTvRemindTitle.setText(R.string.choose_remind_time);
                mTvRemindContent.setText(R.string.please_choose_time_and_add_remake_arrive_time_will_show_in_watch);
                mEtRemake.setHint(R.string.please_input_remake_info);
                break;
            case MedicineRemindActivty.REMIND_TYPE_BP:
                title().setTitle(R.string.remind_time);
                mLlMedicine.setVisibility(View.GONE);
                mLlHospital.setVisibility(View.GONE);
                mTvTime.setVisibility(View.GONE);

                mTvRemindTitle.setText(R.string.choose_remind_time);
                mTvRemindContent.setText(R.string.please_choose_time_and_add_remake_arrive_time_will_show_in_watch);
                mEtRemake.setHint(R.string.please_input_remake_info);
                break;
            case MedicineRemindActivty.REMIND_TYPE_MEDICINE:
                title().setTitle(R.string.remind_time);
                mLlMedicine.setVisibility(View.VISIBLE);
                mLlHospital.setVisibility(View.GONE);
                mTvTime.setVisibility(View.GONE);

                mTvRemindTitle.setText(R.string.choose_remind_time);
                mTvRemindContent.setText(R.string.choose_time_and_medicine_arrive_time_will_show_in_watch);
                mEtRemake.setHint(R.string.you_can_input_remake_and_medicine);
                break;
            case MedicineRemindActivty.REMIND_TYPE_HOSPITAL:
                title().setTitle(R.string.hosipital_see_doctor_remind);
                mLlMedicine.setVisibility(View.GONE);
                mLlHospital.setVisibility(View.VISIBLE);
                mTvTime.setVisibility(View.VISIBLE);

                mTvRemindTitle.setText(R.string.hosipital_see_doctor_remind);
                HtmlUtils.setHtmlSourceToTextView(getString(R.string.hospital_remind_notice), mTvRemindContent);
                mEtRemake.setHint(R.string.please_input_remake_info);
                // With focus disabled the keyboard cannot edit the remark. Taps reach the
                // et_remark case in onClick, which opens the tag dialog instead.
                mEtRemake.setFocusable(false);
                mEtRemake.setFocusableInTouchMode(false);
                mEtRemake.setOnClickListener(this);
                break;
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_medecine_clean://清除药品名称
                mEtMedicine.setText("");
                break;
            case R.id.iv_remake_clean://清除备注
                mEtRemake.setText("");
                break;
            case R.id.tv_delete://删除闹钟
                // The delete result carries only the position, not the entity.
                Intent intent = new Intent();
                intent.putExtra("ext_edit_position", mEditPosition);
                setResult(RESULT_CODE_DEL, intent);
                finish();
                break;
            case R.id.tv_save://保存修改
                // A false result has already shown its own toast, so the screen stays open with no
                // result.
                if (getNetTimerEntity()) {
                    if (mRepeatType == 0 || mRemindType == MedicineRemindActivty.REMIND_TYPE_HOSPITAL) {
                        long time = DateUtils.parse_yyyyMMddHHmm(mNetTimeEntity.time).getTime();
                        // A one-shot reminder must lie strictly after now. For example, at
                        // 10:30:15 a choice of 10:30 parses to 10:30:00, which is not later, so it
                        // is rejected.
                        if (time <= System.currentTimeMillis()) {//判断时间是否不晚于当前时间
                            toast(R.string.please_choose_right_remind_time);
                            return;
                        }
                    }
                    Intent intentChange = new Intent();
                    intentChange.putExtra("ext_edit_position", mEditPosition);
                    intentChange.putExtra("ext_timer_entity", new Gson().toJson(mNetTimeEntity));
                    setResult(RESULT_OK, intentChange);
                    finish();
                }
                break;
            case R.id.et_remark://备注
                showChooseRemakeDialog();
                break;
        }
        // Runs after every case, even after finish(). The early return for a past time skips it.
        super.onClick(v);
    }


    private void showChooseRemakeDialog() {
        // The dialog is created once and reused, and its listener is attached only at creation.
        if (mChooseRemakeDailog == null) {
            mChooseRemakeDailog = new HospitalRemindRemakeDialog(this);
            mChooseRemakeDailog.setOnTagClickListen(this);
        }
        if (!mChooseRemakeDailog.isShowing()) {
            // Passes the current remark so the dialog can preselect the matching tag.
            mChooseRemakeDailog.setChooseRemake(mEtRemake.getText() == null ? "" : mEtRemake.getText().toString());
            mChooseRemakeDailog.show();
        }
    }

    /**
     * Despite the getter name, this writes the form and wheel values into mNetTimeEntity. It
     * returns false, after a toast, when the hospital date check fails.
     */
    private boolean getNetTimerEntity() {
        mNetTimeEntity.medicine = mEtMedicine.getText() == null ? "" : mEtMedicine.getText().toString();
        mNetTimeEntity.content = mEtRemake.getText() == null ? "" : mEtRemake.getText().toString();
        mNetTimeEntity.hospital = mEtHospital.getText() == null ? "" : mEtHospital.getText().toString();
        //住院陪护提醒或重复类型为0
        if (mRemindType == MedicineRemindActivty.REMIND_TYPE_HOSPITAL || mRepeatType == 0) {
            // Converts the selected wheel string to milliseconds, used only by the hospital check
            // below.
            long time = mDateUtils.formatLongDate(mWheelTime.getYearTimeStr(), 1);
            if (mRemindType == MedicineRemindActivty.REMIND_TYPE_HOSPITAL) {//住院陪护:校验所选时间对应的8点是否已过
                // From 20:00 onward the check calls getLast8Time with 2 instead of 1. In both
                // cases the result must be later than the current time, or the save is refused.
                if (mDateUtils.getHour(System.currentTimeMillis()) >= 20) {
                    if (DateUtils.getLast8Time(time, 2) - System.currentTimeMillis() <= 0) {
                        toast(getString(R.string.please_choose_right_time));
                        return false;
                    }
                } else {
                    if (DateUtils.getLast8Time(time, 1) - System.currentTimeMillis() <= 0) {
                        toast(R.string.please_choose_right_time);
                        return false;
                    }
                }
            }
            // Stored as the raw wheel string, which initData later parses back with
            // parse_yyyyMMddHHmm.
            mNetTimeEntity.time = mWheelTime.getYearTimeStr();
        } else if (mRepeatType == 2) {
            // The weekly selection comes back as milliseconds and is formatted into the same
            // yyyyMMddHHmm style string.
            mNetTimeEntity.time = DateUtils.format_yyyMMddHHmm(mWheelTime.getWeekTime());
        } else {
            // When editing, initData parses this string with parse_yyyyMMddHHmm and reads only its
            // hour and minute.
            mNetTimeEntity.time = mWheelTime.getDayTimeStr();
        }
        return true;
    }


    /**
     * Intentionally does nothing; the wheel values are read only when saving.
     */
    @Override
    public void onDaySelectChange(long time) {

    }

    /**
     * No action; the selection is read on save.
     */
    @Override
    public void onTimeSelectChanged() {

    }

    @Override
    public void onSelectChange(long date) {
        // Each wheel change inserts the formatted getLast8Time(date, 1) into the notice, so the
        // user sees the deadline tied to the chosen date.
        if (mRemindType == MedicineRemindActivty.REMIND_TYPE_HOSPITAL) {
            long end = DateUtils.getLast8Time(date, 1);
            String endDate = DateUtils.format_yyyMMddHHmm(end);
            HtmlUtils.setHtmlSourceToTextView(getString(R.string.hospital_remind_notice_date, endDate), mTvRemindContent);
        }
    }

    @Override
    public void onTagClick(String name) {
        // The chosen tag replaces the whole remark rather than being appended to it.
        mEtRemake.setText(name);
    }
}
