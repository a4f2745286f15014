package com.garvefen.baseutils.demo.keeplive;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that takes no action; the demo only starts it.
 */
public class Service2 extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
