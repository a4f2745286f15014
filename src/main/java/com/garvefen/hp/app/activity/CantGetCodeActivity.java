/*
 * Displays the activity_cant_get_code layout and adds no behaviour beyond what BaseActivity
 * provides.
 */
package com.garvefen.hp.app.activity;

import android.os.Bundle;

import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;

public class CantGetCodeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cant_get_code);
    }
}
