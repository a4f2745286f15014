/*
 * Shows the completion screen opened after a successful transfer; its finish button only closes
 * it, and the update screen has already finished itself.
 */
package com.garvefen.hp.app.activity;

import android.os.Bundle;
import android.view.View;

import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;

public class TXJUpdateSucActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_txj_update_suc);
        title().setTitle("文件传输完成");
        findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
