// Stand-in for the JPush SDK: only the members this app calls, written from its callers.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

/**
 * 推送事件的回调基类，子类覆盖需要的回调。基类的回调什么也不做。
 * 没有推送连接，SDK 不会发来广播，这些回调只在被直接调用时运行。
 */
public abstract class JPushMessageReceiver extends BroadcastReceiver {

    /**
     * The empty body never passes an Intent on to the callbacks below. The JPush SDK's receiver
     * instead routes its broadcasts to them.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // 没有推送连接：不会收到推送 SDK 的广播
    }

    public void onRegister(Context context, String registrationId) {
    }

    public void onConnected(Context context, boolean isConnected) {
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }

    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onMessage(Context context, CustomMessage customMessage) {
    }

    public void onInAppMessageArrived(Context context, NotificationMessage message) {
    }

    public void onInAppMessageClick(Context context, NotificationMessage message) {
    }
}
