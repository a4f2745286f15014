/*
 * Presents a six-wheel date and time picker, from year down to second, driven by a WheelTime
 * helper, and returns the picked instant through OnConfirmClickListen. Initial values given
 * through the setters are stored and applied when initView builds the wheels in onCreate; if the
 * wheels already exist, they are applied at once. WheelTime reports each change to onSelectChange,
 * which keeps the latest instant in mChooseTime. On confirm, that instant is checked against the
 * optional start time before it is passed on.
 */
package com.garvefen.hp.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.contrarywind.view.WheelView;
import com.garvefen.hp.R;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.ToastUtils;
import com.garvefen.hp.view.wheeltime.WheelTime;

public class ChooseTime24hDialog extends AlertDialog implements WheelTime.AllSelectChangeListener,
        View.OnClickListener {
    OnConfirmClickListen mConfirmClickListen;
    private static final String TAG = ChooseTime24hDialog.class.getSimpleName();
    private WheelView mWheelYear;
    private WheelView mWheelMonth;
    private WheelView mWheelDay;
    private WheelView mWheelHour;
    private WheelView mWheelMin;
    private WheelView mWheelSs;
    private WheelTime mWheelTime;
    /**
     * Latest instant reported through onSelectChange; it stays at 0 until a change is reported.
     */
    private long mChooseTime;
    private String mLastChooseTime = "";
    private long mPickTimeLong = 0;
    /**
     * Lower bound set by setStartTime; 0 means no bound is checked on confirm.
     */
    private long mStartTime = 0;
    private boolean isAdd = true;
    private Context mContext;

    public ChooseTime24hDialog(Context context) {
        super(context, R.style.AppDialog);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_24h_file_choose_time);
        initView();
    }

    private void initView() {
        mWheelYear = (WheelView) findViewById(R.id.year);
        mWheelMonth = (WheelView) findViewById(R.id.month);
        mWheelDay = (WheelView) findViewById(R.id.day);
        mWheelHour = (WheelView) findViewById(R.id.hour);
        mWheelMin = (WheelView) findViewById(R.id.min);
        mWheelSs = (WheelView) findViewById(R.id.second);

        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_sure).setOnClickListener(this);
        mWheelTime = new WheelTime(17, 20);
        mWheelTime.setView(mWheelYear, mWheelMonth, mWheelDay, mWheelHour, mWheelMin, mWheelSs);
        mWheelTime.setPicker();
        mWheelTime.setLabels();
        mWheelTime.setOnAllSelectChangeListener(this);

        // A string selection takes priority over a millisecond one when both were set. With
        // neither, the wheels keep the state the plain setPicker call gave them.
        if (!TextUtils.isEmpty(mLastChooseTime)) {
            mWheelTime.setPicker(DateUtils.parse_yyyyMMddHHmm(mLastChooseTime).getTime());
        } else if (mPickTimeLong > 0) {
            if (isAdd) {
                mWheelTime.setPicker(mPickTimeLong);
            } else {
                mWheelTime.setPickerNoAdd(mPickTimeLong);
            }

        }
    }

    /**
     * An empty or null string is ignored and leaves any earlier bound in place.
     */
    public void setStartTime(String startTime) {
        if (!TextUtils.isEmpty(startTime)) {
            mStartTime = DateUtils.parse_yyyyMMddHHmm(startTime).getTime();
        }
    }

    /**
     * Before onCreate this only stores the value for initView. Afterwards it also moves the wheels
     * at once when the string is not empty.
     */
    public void setSelectTime(String selectTime) {
        mLastChooseTime = selectTime;
        if (mWheelTime != null && !TextUtils.isEmpty(selectTime)) {
            mWheelTime.setPicker(DateUtils.parse_yyyyMMddHHmm(selectTime).getTime());
        }
    }

    /**
     * isAdd is read during this call, so setIsAdd must come first for the value to go through
     * setPickerNoAdd. A time of 0 or below is stored but not applied.
     */
    public void setSelectTime(long time) {
        mPickTimeLong = time;
        if (mWheelTime != null && time > 0) {
            if (isAdd) {
                mWheelTime.setPicker(mPickTimeLong);
            } else {
                mWheelTime.setPickerNoAdd(mPickTimeLong);
            }
        }
    }

    public void setIsAdd(boolean isAdd) {
        this.isAdd = isAdd;
    }

    @Override
    public void onSelectChange(long time) {
        XJKLog.d(TAG, "TIME = " + DateUtils.getTimeString(time, 1));
        mChooseTime = time;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                dismiss();
                break;
            case R.id.tv_sure:
                if (mConfirmClickListen != null) {
                    // A time earlier than the start bound keeps the dialog open and shows a toast.
                    // With no listener set, the dialog closes without this check.
                    if (mStartTime > 0 && mChooseTime < mStartTime) {
                        ToastUtils.show(mContext, "请选择正确的时间");
                        return;
                    }
                    mConfirmClickListen.onConfirm(true, mChooseTime);
                }
                dismiss();
                break;
        }
    }

    public void setConfirmClickListen(OnConfirmClickListen onConfirmClickListen) {
        mConfirmClickListen = onConfirmClickListen;
    }

    public interface OnConfirmClickListen {
        void onConfirm(boolean isConfirm, long time);
    }

}
