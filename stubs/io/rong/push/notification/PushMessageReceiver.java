// Stand-in for the RongCloud IM SDK: only the members this app calls, written from its callers.
package io.rong.push.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * IM 推送通知的接收基类。返回 true 表示应用自己处理，false 交给 SDK。
 * 这里没有推送通道，SDK 不会发来广播。
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // 没有推送通道：不会收到 IM 推送广播
    }

    public abstract boolean onNotificationMessageArrived(Context context, PushNotificationMessage message);

    public abstract boolean onNotificationMessageClicked(Context context, PushNotificationMessage message);
}
