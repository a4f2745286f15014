/*
 * Runs as a short-lived foreground service that fetches the signed-in user's timer-clock reminder
 * list through a RemindPresenter, sends the result to the watch and then stops itself.
 * startRemindService packs an action code into the intent, and onStartCommand uses it to decide
 * whether a query is needed. The presenter answers through the RemindViewApi callbacks below,
 * which stop the service on success, empty result, deletion result or exhausted retries. The
 * static isSetRemindOkInPhone flag is shared across service instances and records whether the last
 * query result was applied. mRetryTimes bounds how often onError re-queries after one start.
 */
package com.garvefen.hp.app.todo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import com.garvefen.hp.BootstartService;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.entity.RemindAlarm;
import com.garvefen.hp.entity.RemindInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.NetworkUtils;

import java.util.ArrayList;

/**
 * Explain: 后台线程服务有限时间内保活
 */
public class SyncRemindService extends Service implements RemindViewApi {
    /**
     * Doubles as the notification channel id and channel name used by both notification builders
     * below.
     */
    private static final String TAG = "SyncRemindService";

    public static final int ACTION_ADD = 0;
    public static final int ACTION_UPDATE = 1;
    public static final int ACTION_DELETE = 2;
    public static final int ACTION_WATCH_BIND = 3;
    public static final int ACTION_NET_AVIABLE = 4;
    public static final int ACTION_PUSH_MESSAGE = 5;
    /**
     * Also the default that onStartCommand reads when the intent has no "action" extra, so such a
     * start is handled like a full sync.
     */
    public static final int ACTION_INIT_SYNC = -1;
    public static final int ACTION_QUERY = 6;

    /**
     * On Android O and later a service started with startForegroundService must call
     * startForeground soon afterwards, which onStartCommand does first on those versions.
     */
    public static void startRemindService(Context context, int action) {
        XJKLog.d(TAG, "action = " + action);
        Intent intent = new Intent(context, SyncRemindService.class);
        intent.putExtra("action", action);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    private PendingIntent mPendingIntent;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The presenter gets this service as its view, so query and delete results come back
        // through the callback methods of this class.
        mRemindPresenter = new RemindPresenter(this);
    }

    /**
     * Static, so the value outlives one service instance. It is cleared when a change-type action
     * arrives and set once a query result has been handed to RemindManager.
     */
    private static boolean isSetRemindOkInPhone;
    private RemindPresenter mRemindPresenter;
    /**
     * Reset to 0 on each non-null start. With MAX_RETRY at 3, one start makes at most four
     * queries: the first one and three retries from onError.
     */
    private int mRetryTimes = 0;
    private final int MAX_RETRY = 3;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        XJKLog.i(TAG, "onStartCommand");
        boolean needSync = false;
        // The channel and startForeground run before the intent is examined, so even a start that
        // stops at once has met the foreground requirement.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(TAG,
                    TAG, NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);//设置提示灯
            channel.setLightColor(Color.RED);//设置提示灯颜色
            channel.setShowBadge(true);//显示角标
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            //设置锁屏可见
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            //把通道添加到notificationmanager
            manager.createNotificationChannel(channel);

            Notification.Builder builder = new Notification.Builder(this, TAG);
            builder.setSmallIcon(R.mipmap.ic_launcher_application);
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(getString(R.string.device_sync_dataing));
            startForeground(1, builder.build());
        }
        // With START_STICKY the system may restart the service with a null intent; there is no
        // action to act on then, so it only stops.
        if (intent != null) {
            mRetryTimes = 0;
            int action = intent.getIntExtra("action", -1);
            XJKLog.i(TAG, "onStartCommand action：" + action);
            switch (action) {
                case ACTION_INIT_SYNC:
                case ACTION_ADD:
                case ACTION_UPDATE:
                case ACTION_DELETE:
                case ACTION_WATCH_BIND:
                    // A local change, a watch bind or an initial sync means the phone-side state
                    // is stale, so the flag is cleared and a query is forced.
                    isSetRemindOkInPhone = false;
                    needSync = true;
                    break;
                case ACTION_NET_AVIABLE:
                    // A network-available start queries only if the network works and the last
                    // result was not applied. For example, a sync that failed offline leaves the
                    // flag false, and this case then fetches again.
                    if (NetworkUtils.isWork() && !isSetRemindOkInPhone) {
                        needSync = true;
                    }
                    break;
                // Falls through into the query case. Both cases, and any action value not listed,
                // leave needSync false, so the service stops below.
                case ACTION_PUSH_MESSAGE:
                    needSync = false;
                case ACTION_QUERY:
                    needSync = false;
                    break;
            }
            if (needSync) {
                // Without a stored user id there is nothing to query, so the service ends without
                // calling the presenter.
                if (TextUtils.isEmpty(SharedUtils.getString("key_user_id"))) {
                    stopSelf();
                } else {
                    // Passes the arguments 0 and 200; onError repeats this same call on a retry.
                    mRemindPresenter.queryTimerClockList(SharedUtils.getString("key_user_id"), 0, 200);
                }
            } else {
                XJKLog.d(TAG, "no need sync stopSelf");
                stopSelf();
            }
        } else {
            XJKLog.d(TAG, "intent == null stopSelf");
            stopSelf();
        }
        // Asks the system to recreate the service after it is killed; that restart arrives with a
        // null intent and stops at the check above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        XJKLog.i(TAG, "onDestroy");
        // Passing true also removes the foreground notification when the service is destroyed.
        stopForeground(true);
        super.onDestroy();
    }


    /**
     * This callback and the other empty ones belong to the view contract and have nothing to show
     * in a service with no UI.
     */
    @Override
    public void showLoading(String msg, boolean f) {

    }

    @Override
    public void onLoad() {

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void clearData() {

    }

    @Override
    public void onLoadError() {

    }

    @Override
    public void onData(int tag, Object data) {

    }

    @Override
    public void onFinished(boolean more) {

    }


    @Override
    public void queryTimerClockListSuccess(ArrayList<TimerClockInfo> timerClockInfoList) {
        XJKLog.i(TAG, "queryTimerClockListSuccess");
        // The presenter splits the fetched list into reminder infos, an alarm map and an
        // invalidRemind string naming entries to remove.
        RemindManager.RemindAlarmInfo remindAlarmInfo = mRemindPresenter.getRemindAlarmInfo(timerClockInfoList);
        // RemindManager sets the reminders on the phone and sends all of them to the watch in one
        // call.
        RemindManager.getInstance(this).setAndSendAllToWatch(remindAlarmInfo.remindInfos,
                remindAlarmInfo.alarmMap);
        // When invalid entries exist, a delete is requested and the service stays alive until
        // deleteTimerClockSuccess or deleteTimerClockFailed stops it. Otherwise it stops at the
        // check below.
        if (!TextUtils.isEmpty(remindAlarmInfo.invalidRemind)) {
            mRemindPresenter.deleteTimerClock(remindAlarmInfo.invalidRemind);
        }
        // Set before the delete finishes, so a later network-available start will not query again
        // even if the delete fails.
        isSetRemindOkInPhone = true;
        if (TextUtils.isEmpty(remindAlarmInfo.invalidRemind)) {
            stopSelf();
        }
    }

    @Override
    public void queryTimerClockListFailed() {
        // Neither stops nor retries; re-querying happens only in onError.
        XJKLog.i(TAG, "queryTimerClockListFailed");
    }

    @Override
    public void setTimerClockFailed() {

    }

    @Override
    public void updateTimerClockInfoSuccess(RemindInfo remindInfo, ArrayList<RemindAlarm> alarm) {

    }

    @Override
    public void updateTimerClockInfoFailed() {

    }

    @Override
    public void createTimerClockSuccess(RemindInfo remindInfo, ArrayList<RemindAlarm> alarm) {

    }

    /**
     * The delete is the last step of a sync, so the service ends whether it succeeds or fails.
     */
    @Override
    public void deleteTimerClockSuccess() {
        stopSelf();
    }

    @Override
    public void deleteTimerClockFailed() {
        stopSelf();
    }

    @Override
    public void showLoading(String msg) {
    }

    @Override
    public void dismissLoading() {
    }

    @Override
    public void showLoading() {
    }

    /**
     * An empty list leaves nothing to send. The service stops without setting
     * isSetRemindOkInPhone, so the next network-available start queries again.
     */
    @Override
    public void onEmpty(boolean f) {
        stopSelf();
    }

    @Override
    public void onError() {
        XJKLog.i(TAG, "onError");
        // For example, after three errors mRetryTimes is 3, and the fourth error reaches stopSelf.
        if (mRetryTimes < MAX_RETRY) {
            mRetryTimes++;
            XJKLog.i(TAG, "onError 重试次数 " + mRetryTimes);
            // Reads the user id again rather than reusing the value checked in onStartCommand.
            mRemindPresenter.queryTimerClockList(SharedUtils.getString("key_user_id"), 0, 200);
        } else {
            stopSelf();
        }
    }

    @Override
    public void showLoading(boolean b) {
    }

    @Override
    public void showToastDialog(String str, DialogInterface.OnClickListener results) {
    }

    @Override
    public void toast(String str) {
    }

    @Override
    public void toast(int str_id) {
    }

    @Override
    public void showErrorDialog(int code) {
    }

    @Override
    public void showErrorDialog(int code, String msg) {
    }

    /**
     * The view contract's finish maps to ending the service.
     */
    @Override
    public void finish() {
        stopSelf();
    }

    private final int SERVICE_NOTIFICATION_ID = -66666659;
    /**
     * Kept as a field so onServiceConnected can unbind this same connection and then clear it.
     */
    private SyncServiceConnection mConnection;

    /**
     * Once bound to BootstartService, it puts this service in the foreground, blocks the callback
     * thread for one second, and gives the bound service a foreground notification with the same
     * id 1. It then removes that notification and unbinds.
     */
    private class SyncServiceConnection implements ServiceConnection {

        @RequiresApi(api = Build.VERSION_CODES.O)
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            XJKLog.d(TAG, " My Service connected");
            // Only works if BootstartService returns its LocalBinder from onBind; any other binder
            // fails this cast.
            final Service bootStartService = ((BootstartService.LocalBinder) arg1).getSetvice();
            startForeground(1, getNotification());
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            XJKLog
                    .d(TAG, "bootStartService.startForeground");
            bootStartService.startForeground(1,
                    getNotification());
            bootStartService.stopForeground(true);
            // Clearing the field makes the next setNotification create a fresh connection instead
            // of reusing an unbound one.
            unbindService(mConnection);
            mConnection = null;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            XJKLog.d(TAG, "My service disConnection");
        }
    }

    /**
     * Binds with BIND_AUTO_CREATE, so BootstartService is created if it is not running. An
     * existing connection object is reused.
     */
    private void setNotification() {
        if (mConnection == null) {
            mConnection = new SyncServiceConnection();
        }
        Intent intent = new Intent(SyncRemindService.this, BootstartService.class);
        bindService(intent, mConnection, Service.BIND_AUTO_CREATE);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private Notification getNotification() {
        NotificationChannel channel = new NotificationChannel(
                TAG, TAG, NotificationManager.IMPORTANCE_HIGH);

        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        channel.setShowBadge(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        NotificationManager manager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
        Notification.Builder builder = new Notification.Builder(this, TAG);
        builder.setSmallIcon(R.mipmap.ic_launcher_application);
        return builder.build();
    }
}
