/*
 * Acts as a pass-through screen: on creation it immediately opens the file picker, and when the
 * picker returns it either opens the chosen recording in the ECG viewer or shows a toast, then
 * closes itself.
 */
package com.garvefen.hp.app.hisdata.ecgrecord;

import android.content.Intent;
import android.os.Bundle;

import com.mivatec.lororutil.view.ViewUtil;
import com.garvefen.hp.R;
import com.garvefen.hp.app.ecg.TXJ3ECGActivity;
import com.garvefen.hp.app.file.SelectFileActivity;
import com.garvefen.hp.base.BaseActivity;

public class Time24HourActivity extends BaseActivity {

    /**
     * Request code that onActivityResult matches to recognise the picker's reply.
     */
    private final int REQUEST_CODE_FILE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time24_hour);
        initView();
    }

    private void initView() {
        ViewUtil.find(this);
        title().setTitle(R.string.title_time_24);
        startActivityForResult(new Intent(this, SelectFileActivity.class).putExtra("type", 0), REQUEST_CODE_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_FILE) {
            if (resultCode == RESULT_OK) {
                String filePath = data.getStringExtra("path");
                // Only these three extensions are opened in the viewer; matching is by suffix and
                // is case-sensitive.
                if (filePath.endsWith(".tx3all") || filePath.endsWith(".tx3mrk") || filePath.endsWith(".tx3ecg")) {
                    startActivity(new Intent(this, TXJ3ECGActivity.class).putExtra("filePath", filePath));
                } else {
                    toast("不支持的类型");
                }
            }
            // Runs whether the picker returned OK or was cancelled, so this screen does not remain
            // once the picker closes.
            finish();
        }
    }

}
