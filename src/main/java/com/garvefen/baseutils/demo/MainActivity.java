/*
 * Demo start screen. On creation it shows the main layout and starts the two keeplive services.
 * The doTest click handler opens the gallery test screen.
 */
package com.garvefen.baseutils.demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garvefen.baseutils.R;
import com.garvefen.baseutils.demo.keeplive.Service1;
import com.garvefen.baseutils.demo.keeplive.Service2;

public class MainActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.utils_activity_main);

        startService(new Intent(this, Service1.class));
        startService(new Intent(this, Service2.class));

    }

    public void doTest(View v) {

        // Only the gallery test button leads anywhere; any other view passed here does nothing.
        if (v.getId() == R.id.btn_test_gallery) {
            startActivity(new Intent(this, TestGalleryViewActivity.class));
        }


    }
}
