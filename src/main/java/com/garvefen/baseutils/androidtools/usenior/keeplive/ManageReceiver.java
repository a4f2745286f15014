package com.garvefen.baseutils.androidtools.usenior.keeplive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * @Description 管理进程
 */

public class ManageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Starts ManageService for any broadcast delivered here, whatever its action.
        context.startService(new Intent(context, ManageService.class));
    }
}
