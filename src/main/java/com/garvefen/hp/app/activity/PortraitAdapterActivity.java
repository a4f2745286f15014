/*
 * Sets its layout, then finishes in onResume, so it shows only briefly before returning to the
 * screen beneath.
 */
package com.garvefen.hp.app.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.garvefen.hp.R;

public class PortraitAdapterActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_portrait_adapter);
    }
    @Override
    protected void onResume() {
        super.onResume();
        finish();
    }
}
