/*
 * Application subclass that adds nothing beyond the default start-up.
 */
package com.garvefen.baseutils.demo;

import android.app.Application;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
