/*
 * Receives alarm broadcasts and acts on their integer "id" extra. The watch-upgrade id starts a
 * phone-driven upgrade. The disconnect id posts a NoDataDisconnectBTEvent, and the system-info id
 * posts a TXJGetSysInfo event. The static helpers arm and cancel one-shot exact alarms aimed back
 * at this receiver, and an alarm fires only once unless it is armed again. Each set/cancel pair
 * must build a matching PendingIntent (same action, component and request code) so that cancel can
 * find the alarm that set registered.
 */
package com.garvefen.hp.app.main;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvefen.hp.app.main.update.WatchUpgradeManager;
import com.garvefen.hp.event.NoDataDisconnectBTEvent;
import com.garvefen.hp.event.TXJGetSysInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.txj.ble.TxjSendCommand;
import com.garvefen.hp.utils.AlarmManagerCompact;

import org.greenrobot.eventbus.EventBus;

public class AlarmBroadCastReceiver extends BroadcastReceiver {
    private final String TAG = "AlarmBroadCastReceiver";

    //手表升级定时器
    public static final int TIME_ALARM_ID = -1;
    //APP后台运行超过两分钟定时器断开蓝牙
    public static final int TIME_ALARM_ID_DISCONNECT_BT = -2;

    //轮询贴心集系统信息
    public static final int TIME_ALARM_ID_TXJ_INFO = -3;

    /**
     * Delay for the disconnect alarm: 1000 * 60 * 2 = 120000 ms, two minutes from when it is
     * armed.
     */
    private static int TIME = 1000 * 60 * 2;

   @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without an "id" extra reads as 0, which matches no case and is ignored.
        int alarmId = intent.getIntExtra("id", 0);
        switch (alarmId) {
            case TIME_ALARM_ID:
                XJKLog.i("手表升级", "通知手表升级后，APP运行超过时间窗口");
                WatchUpgradeManager.setUpgradeViaPhoneAndStart(true, true, null);
                break;
            case TIME_ALARM_ID_DISCONNECT_BT:
                XJKLog.i(TAG, "APP后台运行超过2分钟无数据传输");
                EventBus.getDefault().post(new NoDataDisconnectBTEvent());
                break;
           case TIME_ALARM_ID_TXJ_INFO:
               XJKLog.i(TAG, "轮询贴心集时间到");
               EventBus.getDefault().post(new TXJGetSysInfo());
               break;
            default:
                break;
        }
    }

    /**
     * 重置断开定时器
     */
    public static void resetDisconnectTime(Context context) {
        // Cancel and then set, so each call restarts the full two-minute countdown from now.
        cancelDisconnect(context);
        setDisconnect(context);
    }

    /**
     * 取消定时器
     */
    public static void cancelDisconnect(Context context) {
        AlarmManagerCompact alarmManagerCompact = new AlarmManagerCompact(
                context);
        // PendingIntent matching compares action, component and request code but not extras, so
        // these must equal the ones in setDisconnect or the cancel misses the live alarm.
        Intent tempIntent = new Intent("disconnect_bt_no_data");
        tempIntent.setClass(context,
                AlarmBroadCastReceiver.class);
        tempIntent.putExtra("id", TIME_ALARM_ID_DISCONNECT_BT);
        // Flags 0 returns the existing PendingIntent if one matches, which is what cancel needs.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                TIME_ALARM_ID_DISCONNECT_BT, tempIntent, 0);
        alarmManagerCompact.cancel(pendingIntent);
    }

    /**
     * 开启断开定时器
     */
    public static void setDisconnect(Context context) {
        AlarmManagerCompact alarmManagerCompact = new AlarmManagerCompact(
                context);
        Intent tempIntent = new Intent("disconnect_bt_no_data");
        tempIntent.setClass(context,
                AlarmBroadCastReceiver.class);
        tempIntent.putExtra("id", TIME_ALARM_ID_DISCONNECT_BT);
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and refreshes its extras, so the
        // "id" stays current.
        PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context,
                TIME_ALARM_ID_DISCONNECT_BT, tempIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP counts in wall-clock time and wakes the device. setExact asks for delivery at
        // the exact time instead of a batched one.
        alarmManagerCompact.setExact(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + TIME, pendingIntent2);
    }

    /**
     * 取消贴心集信息定时器
     */
    public static void cancelTxjSysInfoTimer(Context context) {
        AlarmManagerCompact alarmManagerCompact = new AlarmManagerCompact(
                context);
        // The action, class and request code must match setTxjSysInfoTimer for the cancel to take
        // effect.
        Intent tempIntent = new Intent("time_alarm_id_txj_info");
        tempIntent.setClass(context,
                AlarmBroadCastReceiver.class);
        tempIntent.putExtra("id", TIME_ALARM_ID_TXJ_INFO);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                TIME_ALARM_ID_TXJ_INFO, tempIntent, 0);
        alarmManagerCompact.cancel(pendingIntent);
    }

    /**
     * 开启贴心集信息定时器
     */
    public static void setTxjSysInfoTimer(Context context) {
        AlarmManagerCompact alarmManagerCompact = new AlarmManagerCompact(
                context);
        Intent tempIntent = new Intent("time_alarm_id_txj_info");
        tempIntent.setClass(context,
                AlarmBroadCastReceiver.class);
        tempIntent.putExtra("id", TIME_ALARM_ID_TXJ_INFO);
        PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context,
                TIME_ALARM_ID_TXJ_INFO, tempIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // The delay comes from TxjSendCommand.TIME_GET_TXJ_SYSINFO. Like the disconnect alarm, it
        // fires once and is not rescheduled here.
        alarmManagerCompact.setExact(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + TxjSendCommand.TIME_GET_TXJ_SYSINFO, pendingIntent2);
    }
}
