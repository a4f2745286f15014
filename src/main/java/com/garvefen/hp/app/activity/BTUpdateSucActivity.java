/*
 * Shows a fixed completion screen with a title and one button. The button only finishes the
 * activity and sets no result.
 */
package com.garvefen.hp.app.activity;

import android.os.Bundle;
import android.view.View;

import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;

/**
 * 手表蓝牙升级完成页（BTUpdateActivity 发完全部升级文件后打开）。完成按钮只关闭本页。
 */
public class BTUpdateSucActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt_update_suc);
        title().setTitle(R.string.bt_update_success_title);
        findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
