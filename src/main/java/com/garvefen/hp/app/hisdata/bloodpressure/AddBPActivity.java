/*
 * Form screen that either adds a new blood-pressure reading or edits one passed in as JSON under
 * key_data; whether that extra is present decides which. onCreate fills the date and time labels
 * from the record or from the current time. Tapping either label opens a time picker that rewrites
 * both labels and the time field. On confirm the labels are combined and reformatted, both
 * pressures must be non-empty and non-zero, and the presenter is asked to add or update. Its
 * success callbacks return the record as JSON with RESULT_OK and close the screen.
 */
package com.garvefen.hp.app.hisdata.bloodpressure;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.http.bean.response.BPInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.widget.SelectTimeDialog;

import java.util.Date;

/**
 * 添加/更新血压
 */
public class AddBPActivity extends BaseActivity implements View.OnClickListener, AddBPView {

    private AddBPPresenter mPresenter;
    private DateUtils mDateUtils = new DateUtils();
    /**
     * Epoch millis last picked in the time dialog; it stays 0 until the user picks one, and it is
     * what the confirm step's date check reads rather than the labels.
     */
    private long time;
    private EditText mEtHighPressure;
    private EditText mEtLowPressure;
    private TextView tvYear;
    private TextView tvTime;
    /**
     * Non-null only in edit mode; confirm then changes it in place and sends it to update instead
     * of add.
     */
    private BPInfo mBpInfo;
    /**
     * A non-empty value hides the confirm button, so the form can be viewed but not saved.
     */
    private String mCheckUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_bp_new);
        // Shows the soft keyboard on entry so a pressure value can be typed straight away.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        mCheckUserId = getIntent().getStringExtra("mCheckUserId");

        findViewById(R.id.btn_ok).setOnClickListener(this);

        tvYear = findViewById(R.id.tv_year);
        tvTime = findViewById(R.id.tv_time);

        tvYear.setOnClickListener(this);
        tvTime.setOnClickListener(this);
        mEtHighPressure = findViewById(R.id.et_high_pressure);
        mEtLowPressure = findViewById(R.id.et_low_pressure);
        // Numeric keyboard for both fields, matching the Integer.parseInt calls made on confirm.
        mEtHighPressure.setInputType(InputType.TYPE_CLASS_NUMBER);
        mEtLowPressure.setInputType(InputType.TYPE_CLASS_NUMBER);
        String data = getIntent().getStringExtra("key_data");
        if (data != null) {
            title().setTitle(R.string.title_update_blood_pressure);
            // If parsing yields null, only a log entry is written; the update title stays, but
            // confirm then takes the add path because mBpInfo is null.
            mBpInfo = JsonUtils.fromJson(data, BPInfo.class);
            if (mBpInfo != null) {
                // The stored minute-precision time is split into a date label and an hour-minute
                // label, the same two labels confirm later joins back together.
                Date date = DateUtils.parse_yyyyMMddHHmm(mBpInfo.measureTime);
                tvYear.setText(DateUtils.format_yyyyMMdd(date));
                tvTime.setText(DateUtils.format_HHmm(date));
                String hightStr = String.valueOf(mBpInfo.highPressure);
                mEtHighPressure.setText(hightStr);
                // Cursor is placed after the existing value so typing continues from the end of
                // the number.
                mEtHighPressure.setSelection(hightStr.length());
                String lowStr = String.valueOf(mBpInfo.lowPressure);
                mEtLowPressure.setText(lowStr);
                mEtLowPressure.setSelection(lowStr.length());
            } else {
                XJKLog.e(TAG, "onCreate mBPInfo == null");
            }
        } else {
            title().setTitle(R.string.title_add_blood_pressure);
            tvYear.setText(DateUtils.format_yyyyMMdd(System.currentTimeMillis()));
            tvTime.setText(DateUtils.format_HHmm(System.currentTimeMillis()));
        }
        // Set from the mCheckUserId extra; the confirm button is hidden whenever it is non-empty.
        if(!StringUtils.isEmpty(mCheckUserId)) {
            findViewById(R.id.btn_ok).setVisibility(View.GONE);
        }
        // Attached to this screen as its view, so the presenter's success results arrive at
        // onAddSuccess and onUpdateSuccess.
        mPresenter = applyPresenter(new AddBPPresenter(this));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                String date = tvYear.getText().toString();
                String mTime = tvTime.getText().toString();
                // Date and time labels are joined with a space and parsed at minute precision,
                // then reformatted with seconds for the request, so the seconds part always comes
                // out as zero.
                String newDate = date + " " + mTime;
                Date mDate = DateUtils.parse_yyyyMMddHHmm(newDate);
                String format = DateUtils.format_yyyyMMddHHmmss(mDate);

                String hightStr = mEtHighPressure.getText().toString();
                String lowStr = mEtLowPressure.getText().toString();
                // Empty fields stop here with a toast, before Integer.parseInt would throw on an
                // empty string.
                if(TextUtils.isEmpty(hightStr) || TextUtils.isEmpty(lowStr)){
                    toast(getString(R.string.please_pefect_bp_data));
                    return;
                }
                int low = Integer.parseInt(lowStr);
                int high = Integer.parseInt(hightStr);
                // A zero reading is rejected by clearing the field and showing an inline error;
                // low is checked before high, so at most one error appears per tap.
                if(low == 0){
                    mEtLowPressure.setText("");
                    mEtLowPressure.setError(getString(R.string.low_pressure_inputerror));
                    return;
                }
                if(high == 0){
                    mEtHighPressure.setText("");
                    mEtHighPressure.setError(getString(R.string.hight_pressure_input_error));
                    return;
                }

                // The check uses the picker's time field; if isGreaterCurrent returns false, the
                // save is refused with a toast.
                if (!DateUtils.isGreaterCurrent(time)) {
                    toast(getString(R.string.choose_date_cannot_morethan_current));
                    return;
                }

                // Edit mode updates the passed-in record in place, so this same object is what
                // onUpdateSuccess later hands back.
                if (mBpInfo == null) {
                    mPresenter.addBloodPressure(format, low, high);
                } else {
                    mBpInfo.measureTime = format;
                    mBpInfo.highPressure = high;
                    mBpInfo.lowPressure = low;
                    mPresenter.updateBloodPressure(mBpInfo);
                }
                break;

            case R.id.tv_time:
            case R.id.tv_year:
                //选择年、选择时间
                String oDate = tvYear.getText().toString();
                String oTime = tvTime.getText().toString();
                String newOdd = oDate + " " + oTime;
                // The current labels seed the picker so it opens on the date already shown, not on
                // now.
                Date shownDate = DateUtils.parse_yyyyMMddHHmm(newOdd);

                SelectTimeDialog mTimeDialog = new SelectTimeDialog(this);
                mTimeDialog.setTime(shownDate.getTime())
                        .setListener((dialog, time) -> {
                            dialog.dismiss();
                            // 长整形格式化显示
                            AddBPActivity.this.time = time;
                            tvYear.setText(DateUtils.format_yyyyMMdd(time));
                            tvTime.setText(DateUtils.format_HHmm(time));
                        })
                        .show();
                break;

            default:
                break;

        }
    }

    @Override
    public void onAddSuccess(BPInfo bpInfo) {
        success(bpInfo);
    }

    @Override
    public void onUpdateSuccess(BPInfo bpInfo) {
        success(bpInfo);
    }

    /**
     * Both add and update end here: the record is returned as JSON under key_data with RESULT_OK,
     * and the screen closes.
     */
    private void success(BPInfo bpInfo) {
        Intent intent = new Intent();
        intent.putExtra("key_data", JsonUtils.toJson(bpInfo));
        setResult(RESULT_OK, intent);
        finish();
    }
}
