/*
 * Shows the save-data screen by inflating its layout and setting the title, with no other logic.
 */
package com.garvefen.hp.app.ecg;

import android.os.Bundle;

import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;

public class SaveECGInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.saveecginfo_ac_layout);
        title().setTitle(R.string.save_data);
    }
}
