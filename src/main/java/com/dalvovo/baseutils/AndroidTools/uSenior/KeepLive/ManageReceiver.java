package com.dalvovo.baseutils.AndroidTools.uSenior.KeepLive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ManageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any received broadcast starts ManageService; the intent action is not checked.
        context.startService(new Intent(context, ManageService.class));
    }
}
