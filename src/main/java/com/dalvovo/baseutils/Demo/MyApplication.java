/*
 * Application subclass whose onCreate runs only the default startup.
 */
package com.dalvovo.baseutils.Demo;

import android.app.Application;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

    }


}
