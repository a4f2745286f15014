/*
 * Shows a network-check screen whose single button opens the system wireless settings and closes
 * this screen.
 */
package com.garvefen.hp.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;

public class NetSetingActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.netsettingactivity);
        findViewById(R.id.btn_settingnetwork).setOnClickListener(this);

        title().setTitle(R.string.checknetwork);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_settingnetwork) {
            // Finishing right after the launch means leaving settings returns to the screen before
            // this one.
            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            finish();
        }
    }
}
