package com.dalvovo.baseutils.AndroidTools.uSenior.KeepLive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

public class ManageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any received broadcast starts ManageService; the intent action is not checked.
        // From O on a background app may not startService; ManageService calls startForeground in onCreate.
        ContextCompat.startForegroundService(context, new Intent(context, ManageService.class));
    }
}
