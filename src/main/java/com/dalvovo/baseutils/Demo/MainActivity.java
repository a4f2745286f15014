/*
 * Demo screen that starts two services as soon as it is created and opens the gallery test screen
 * when its button is pressed.
 */
package com.dalvovo.baseutils.Demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalvovo.baseutils.Demo.KeepLive.Service1;
import com.dalvovo.baseutils.Demo.KeepLive.Service2;
import com.dalvovo.baseutils.R;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.utils_activity_main);


        startService(new Intent(this, Service1.class));
        startService(new Intent(this, Service2.class));
    }

    /**
     * Takes a View so it can serve as a click handler; only the gallery button's id does anything,
     * and other ids are ignored.
     */
    public void doTest(View view) {
        if(view.getId() == R.id.btn_test_gallery) {
            Intent intent = new Intent(this, TestGalleryViewActivity.class);
            startActivity(intent);
        }
    }
}
