/*
 * Gives binding clients the running service object: onBind always returns one LocalBinder, and its
 * getter hands back the enclosing instance, so a client in the same process can call the service
 * directly.
 */
package com.garvefen.hp;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * 供 SyncRemindService 绑定的空壳前台服务：绑定后借它 startForeground/stopForeground 以移除前台通知。
 */
public class BootstartService extends Service {

    private final LocalBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {

        /**
         * Returns the enclosing service instance itself, not a copy.
         */
        public BootstartService getSetvice() {
            return BootstartService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
