/*
 * Validates a device number typed by hand and, if its prefix maps to a known device type, wraps it
 * as QR-code JSON and posts it on the EventBus before closing. The scanning screen can then treat
 * it like a scanned code. The optional device-type extra only changes the input hint.
 */
package com.garvefen.hp.app.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.entity.QRCode;
import com.garvefen.hp.event.InputWatchNumEvent;
import com.garvefen.hp.logger.XJKLog;

import org.greenrobot.eventbus.EventBus;

/**
 * 扫不了码时手动输入设备编号。编号不能识别时提示；识别后以 InputWatchNumEvent 发给扫码页
 * （内容是 type 为 4（手动输入）、data 为编号的二维码 JSON，扫码页按扫到的码同样处理），本页关闭。
 * extra deviceType 为要绑定的设备类型，只用于输入提示。
 */
public class InputWatchNumActivity extends BaseActivity {
    private EditText mEtWatchNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_watch_num);
        initView();
    }

    private void initView() {
        title().setTitle(R.string.input_num);
        mEtWatchNum = findViewById(R.id.et_watch_num);
        // Without the extra the default is XJK_DEVICE_UNDEFINE, and the layout's own hint is kept.
        int deviceType = getIntent().getIntExtra(DEVICE_TYPE_DATA, XJKDevice.XJK_DEVICE_UNDEFINE);
        if (deviceType != XJKDevice.XJK_DEVICE_UNDEFINE) {
            mEtWatchNum.setHint(getString(R.string.input_device_num_hint, XJKDevice.getNameByDeviceType(deviceType)));
        }
        findViewById(R.id.iv_clear).setOnClickListener(this);
        findViewById(R.id.tv_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_clear:
                mEtWatchNum.setText("");
                break;
            case R.id.tv_submit:
                submit();
                break;
        }
    }

    /**
     * Empty input and unrecognised numbers each stop with a toast and leave the page open. Only a
     * number whose type lookup succeeds is posted. For example, " ab12 " becomes "AB12" before the
     * lookup.
     */
    private void submit() {
        // 编号前缀区分大小写，统一转成大写
        String watchNum = mEtWatchNum.getText().toString().trim().toUpperCase();
        if (TextUtils.isEmpty(watchNum)) {
            toast(R.string.device_no_cannot_be_null);
            return;
        }
        if (XJKDevice.getDeviceTypeById(watchNum) == XJKDevice.XJK_DEVICE_UNDEFINE) {
            toast(R.string.add_device_invalid_number);
            return;
        }
        QRCode qrCode = new QRCode();
        qrCode.type = QRCode.TYPE_WATCH_INPUT;
        qrCode.data = watchNum;
        String json = new Gson().toJson(qrCode);
        XJKLog.i(TAG, "手动输入设备编号：" + json);
        // The number leaves this page only through this event; no result is set for the caller
        // before finish().
        EventBus.getDefault().post(new InputWatchNumEvent(json));
        finish();
    }
}
