/*
 * Handles decoded scans: getDoctorCode turns the scanned text into a doctor code or null. Null
 * shows an alert and calls rePeat. A code goes to DoctorInfoActivity as the addDoctor extra, then
 * this screen finishes with RESULT_OK.
 */
package com.garvefen.hp.app.activity;

import android.content.Intent;
import android.text.TextUtils;

import com.google.zxing.Result;
import com.garvefen.hp.R;
import com.garvefen.hp.app.medical.DoctorInfoActivity;
import com.garvefen.hp.logger.XJKLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫医生二维码添加医生（我的医生页）。认得两种码：微信二维码链接，以及 type 为 4、data 为医生码的 JSON。
 * 扫到后把码交给 DoctorInfoActivity（addDoctor）去查询和添加医生，本页关闭；其他码提示格式不正确并继续扫描。
 */
public class DoctorQRScannerBaseActivity extends QRScannerBaseActivity {

    @Override
    protected void initView() {
        super.initView();
        title().setTitle(R.string.add_doc);
    }

    @Override
    public synchronized void handleDecode(Result rawResult) {
        XJKLog.i(TAG, "---------------- result = " + rawResult);
        String doctorCode = getDoctorCode(rawResult.getText());
        if (TextUtils.isEmpty(doctorCode)) {
            showAlert(getString(R.string.qr_code_incorrect_format), null);
            rePeat();
            return;
        }
        // Runs only for a recognised code, so unrecognised scans give no beep or vibration.
        playBeepSoundAndVibrate();
        Intent intent = new Intent(this, DoctorInfoActivity.class);
        intent.putExtra("addDoctor", doctorCode);
        startActivity(intent);
        setResult(RESULT_OK, new Intent()); // 我的医生页回来时刷新列表
        finish();
    }

    /**
     * 微信链接原样返回，JSON 码返回 data；不是医生码时返回 null
     */
    private String getDoctorCode(String text) {
        if (text == null) {
            return null;
        }
        // Case-sensitive prefix match: a link with another scheme or host falls through to the
        // JSON parse, fails it, and yields null.
        if (text.startsWith("http://weixin.qq.com/q/")) {
            return text;
        }
        try {
            JSONObject obj = new JSONObject(text);
            // getInt and getString throw JSONException for a missing key, and so does the
            // constructor for non-JSON text; all of these end in the catch and return null. A type
            // other than 4 returns null as well.
            if (obj.getInt("type") == 4) {
                return obj.getString("data");
            }
        } catch (JSONException e) {
            XJKLog.i(TAG, "不是医生二维码：" + e.getLocalizedMessage());
        }
        return null;
    }
}
