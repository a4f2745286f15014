package com.garvefen.hp.app.main;

import android.app.Activity;

import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.utils.ActivityLifecycleCallbacksAdapter;

class MainActivity$4$2 extends ActivityLifecycleCallbacksAdapter {
    final MainActivity$4 listener;
    final Runnable runnable;

    MainActivity$4$2(MainActivity$4 listener, Runnable runnable) {
        super();
        this.listener = listener;
        this.runnable = runnable;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity == listener.mainActivity) {
            this.runnable.run();
            XJKApplication.getInstance()
                    .unregisterActivityLifecycleCallbacks(this);
        }
    }
}
