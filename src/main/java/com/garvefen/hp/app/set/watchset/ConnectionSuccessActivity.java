/*
 * Shows a confirmation screen with the Wi‑Fi name passed in the "ext_wifi_name" extra, and its
 * finish button closes the screen with RESULT_OK so the caller can tell the flow was completed.
 */
package com.garvefen.hp.app.set.watchset;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;

public class ConnectionSuccessActivity extends BaseActivity {

    private TextView mTvWifiName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_success);
        title().setTitle(R.string.wifi_set_title);
        mTvWifiName = (TextView) findViewById(R.id.tv_wifi_name);
        String wifiName = getIntent().getStringExtra("ext_wifi_name");
        mTvWifiName.setText(wifiName);

        findViewById(R.id.tv_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_OK is set only here, so leaving with the back key returns Android's
                // default cancelled result instead.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
