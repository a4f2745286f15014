/*
 * Receives RongCloud push notification callbacks and only logs them. Each of the two handlers
 * writes one info line and returns false. Neither reads the context or the
 * PushNotificationMessage, so every message gets the same result.
 */
package com.garvefen.hp.im.receiver;

import android.content.Context;

import com.garvefen.hp.logger.XJKLog;

import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

public class SealNotificationReceiver extends PushMessageReceiver {
    public static final String TAG = SealNotificationReceiver.class.getSimpleName();

    @Override
    public boolean onNotificationMessageArrived(Context context, PushNotificationMessage pushNotificationMessage) {
        XJKLog.i(TAG, "收到融云通知");
        return false;
    }

    @Override
    public boolean onNotificationMessageClicked(Context context, PushNotificationMessage pushNotificationMessage) {
        XJKLog.i(TAG, "收到融云通知点击事件");
        return false;
    }
}
