package com.garvefen.baseutils.androidtools.usenior.keeplive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

/**
 * @Description 管理进程
 */

public class ManageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Starts ManageService for any broadcast delivered here, whatever its action.
        // From O on a background app may not startService; ManageService calls startForeground in onCreate.
        ContextCompat.startForegroundService(context, new Intent(context, ManageService.class));
    }
}
