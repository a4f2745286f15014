/*
 * Wraps the system AlarmManager so callers can schedule and cancel alarms without checking for a
 * missing service or the API level. When getSystemService yields null, every call returns
 * silently, and isAble lets callers detect that case beforehand.
 */
package com.garvefen.hp.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AlarmManagerCompact {
    private final AlarmManager alarmManager;
    public AlarmManagerCompact(@NonNull Context context) {
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public boolean isAble(){
        return this.alarmManager != null;
    }

    /**
     * Picks the most exact call the running platform offers. From M it uses
     * setExactAndAllowWhileIdle, which can also fire while the device idles. From KitKat it uses
     * setExact, and on older releases plain set, which delivered exactly there.
     */
    public void setExact(@AlarmType int type, long triggerAtMillis, PendingIntent operation){
        if (this.alarmManager == null){
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.alarmManager.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.alarmManager.setExact(type, triggerAtMillis, operation);
        } else {
            this.alarmManager.set(type, triggerAtMillis, operation);
        }
    }

    public void cancel(PendingIntent operation){
        if (this.alarmManager == null){
            return;
        }

        this.alarmManager.cancel(operation);
    }

    /**
     * Passes the window straight through, so the system may deliver at any point from
     * windowStartMillis to windowStartMillis + windowLengthMillis.
     */
    public void setWindow(@AlarmType int type, long windowStartMillis, long windowLengthMillis,
                          PendingIntent operation) {
        if (this.alarmManager == null){
            return;
        }

        this.alarmManager.setWindow(type, windowStartMillis, windowLengthMillis, operation);
    }

    /**
     * Source-retention marker for the type parameters; it is dropped at compile time and restricts
     * no values at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AlarmType {}
}
