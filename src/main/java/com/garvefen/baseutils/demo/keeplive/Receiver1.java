/*
 * Broadcast receiver whose onReceive ignores every broadcast, using neither context nor intent.
 */
package com.garvefen.baseutils.demo.keeplive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Receiver1 extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
