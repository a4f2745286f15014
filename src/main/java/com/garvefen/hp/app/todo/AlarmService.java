/*
 * Runs each time a reminder alarm fires. It reads the reminder and its alarm from the start intent
 * as JSON, shows a high priority notification if the reminder is enabled and still registered,
 * posts the reminder on EventBus, and reschedules itself for the next daily or weekly occurrence.
 * A 20 second delayed message then makes AlarmHandler stop any ringing and stop the service.
 * remindAlarm and mRemindInfo are overwritten on each start, so the latest alarm wins. stop() is
 * the one place that releases the player, the vibrator and the dialog.
 */
package com.garvefen.hp.app.todo;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.WindowManager;

import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.account.LoginActivity;
import com.garvefen.hp.controller.ActivityController;
import com.garvefen.hp.entity.RemindAlarm;
import com.garvefen.hp.entity.RemindInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.AlarmManagerCompact;
import com.garvefen.hp.utils.JsonUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;

/**
 * 提醒服务(也就是闹钟服务), 显示通知
 */
public class AlarmService extends Service {


    private static final String TAG = "AlarmService";
    /**
     * 闹钟数据所在的键
     */
    public static final String ALARMINFO_DATA = "alarminfo_data";
    public static final String TODO_DATA = "todo_data";
    /**
     * Set from the start intent; setNext copies both back into the next intent so the chain of
     * alarms keeps its data.
     */
    RemindAlarm remindAlarm;
    private Vibrator vibrator;
    private AlarmHandler mAlarmHandler;
    private RemindInfo mRemindInfo;
    /**
     * Delay after which AlarmHandler stops everything and ends the service.
     */
    private static final long TIME_OUT = 20 * 1000;
    private AlertDialog mDialog;
    private MediaPlayer mMediaPlayer;
    /**
     * Static counter that gives each notification a new id so earlier ones are not replaced while
     * the process lives; it starts again from 0 in a new process.
     */
    private static int notifyId = 0;
    NotificationManager mNotificationManager;
    @Override
    public void onCreate() {
        // The handler is created on the main thread here, so its delayed messages run there.
        mAlarmHandler = new AlarmHandler(this);
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        XJKLog.i(TAG, "onStartCommand");
        //系统异常退出后会传入一个空的intent,此时返回不需要重启
        if (intent == null) {
            return START_NOT_STICKY;
        }
        Bundle extras = intent.getExtras();
        // Without extras there is no reminder to parse, so the start is ignored.
        if (extras == null) {
            return START_NOT_STICKY;
        }
        // Both extras are required, because start and setNext read fields of the parsed objects
        // directly.
        remindAlarm = JsonUtils.fromJson(extras.getString(ALARMINFO_DATA), RemindAlarm.class);
        mRemindInfo = JsonUtils.fromJson(extras.getString(TODO_DATA), RemindInfo.class);
        // Silences anything left from an earlier alarm before this one is handled.
        stop();
        start();
        setNext();
        // Posted after start, which clears message 0, so this timeout survives and ends the
        // service 20 seconds later; START_STICKY asks the system to restart the service if it is
        // killed, and that restart arrives with the null intent handled above.
        mAlarmHandler.sendEmptyMessageDelayed(0, TIME_OUT);
        return START_STICKY;
    }

    private void setNext() {
        Intent intent = new Intent(AlarmService.this, AlarmService.class);
        intent.putExtra(AlarmService.ALARMINFO_DATA, JsonUtils.toJson(remindAlarm));
        intent.putExtra(AlarmService.TODO_DATA, JsonUtils.toJson(mRemindInfo));
        // Using tId as the request code with FLAG_UPDATE_CURRENT reuses this reminder's pending
        // intent with fresh extras, so the reminder does not gain a second alarm.
        PendingIntent pi = PendingIntent.getService(AlarmService.this, remindAlarm.tId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManagerCompact alarmManager = new AlarmManagerCompact(AlarmService.this);
        // Type 1 repeats daily and type 2 weekly; any other type gets no next alarm, so it fires
        // only once.
        if (mRemindInfo.type == 1) {
            long date = remindAlarm.date;
            // Moves the time forward in whole days until it is not in the past, keeping the time
            // of day; e.g. a date 2.5 days ago becomes now plus half a day. remindAlarm.date
            // itself is left unchanged.
            while (date - System.currentTimeMillis() < 0)
                date += AlarmManager.INTERVAL_DAY;
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, date, pi);
        } else if (mRemindInfo.type == 2) {
            // Weekly case: a date 10 days ago is pushed forward 14 days, to 4 days from now.
            long date = remindAlarm.date;
            while (date - System.currentTimeMillis() < 0)
                date += AlarmManager.INTERVAL_DAY * 7;
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, date, pi);
        }
    }

    private void start() {
        // Notifies only for an enabled reminder that RemindManager still lists for this alarm; the
        // EventBus post happens in every case.
        if (1 == mRemindInfo.enable) {
            if (RemindManager.getInstance(this).checkAlarmExist(mRemindInfo, remindAlarm)) {
                sendNotification(getString(R.string.plan_and_remind), mRemindInfo.title);
            }
        }
        EventBus.getDefault().post(mRemindInfo);
        // Clears any earlier pending timeout; onStartCommand posts a new one afterwards.
        mAlarmHandler.removeMessages(0);
        stop();
    }

    private void playMedia() {
        // Uses the reminder's ring file when it exists, otherwise the bundled beep; the player
        // loops until stop() releases it.
        File f = new File(mRemindInfo.ringName);
        if (f.exists()) {
            mMediaPlayer = new MediaPlayer();
            try {
                mMediaPlayer.setDataSource(mRemindInfo.ringName);
                mMediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            mMediaPlayer = MediaPlayer.create(this, R.raw.beep);
        }
        mMediaPlayer.setLooping(true);
        mMediaPlayer.start();


    }

    private void sendNotification(String tickerText, String contentTitle) {
        // Starts SyncRemindService with argument 1 before notifying.
        SyncRemindService.startRemindService(this, 1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 当sdk大于等于26的时候我们使用channel去显示通知
            Intent intent = new Intent();
            // With no stored user id, tapping the notification leads to login, unless the login
            // screen is already current, in which case the intent gets no target class; with a
            // user id it opens RemindActivity.
            if (TextUtils.isEmpty(SharedUtils.getString("key_user_id"))) {
                if (!(ActivityController.getInstance().currentActivity() instanceof LoginActivity)) {
                    intent.setClass(this, LoginActivity.class);
                }
            } else {
                intent.setClass(this, RemindActivity.class);
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            String channelDescription = getString(R.string.come_from_plan_and_remind_advice_open);
            // Creating a channel with an id that already exists does not change its importance,
            // sound or vibration, so changes to these settings reach only a channel that does not
            // exist yet.
            NotificationChannel channel = new NotificationChannel("com.garvefen.hp.high", channelDescription, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(channelDescription);
            channel.enableLights(true);
            AudioAttributes notificationChannelAudioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), notificationChannelAudioAttributes);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            // In the platform's vibration pattern format the first value is the delay before
            // vibrating, and the on and off durations then alternate.
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mNotificationManager.createNotificationChannel(channel);
            final Notification channelNotification = new Notification.Builder(this, "com.garvefen.hp.high")
                    .setSmallIcon(R.mipmap.ic_launcher_application)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                            R.mipmap.ic_launcher_application))
                    .setContentTitle(contentTitle)
                    .setContentText(tickerText)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .build();
            mNotificationManager.notify(++notifyId, channelNotification);
        } else {
            sendNotification24(tickerText, contentTitle);
        }
    }

    /**
     * sdk低于26的时候，我们使用兼容模式进行消息提示
     */
    private void sendNotification24(String tickerText, String contentTitle) {
        Intent intent = new Intent();
        if (TextUtils.isEmpty(SharedUtils.getString("key_user_id"))) {
            if (!(ActivityController.getInstance().currentActivity() instanceof LoginActivity)) {
                intent.setClass(this, LoginActivity.class);
            }
        } else {
            intent.setClass(this, RemindActivity.class);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // Below O there is no channel, so sound, vibration, lights and priority are set on the
        // notification itself; the channel id string is ignored on those versions.
        Notification mNotification = new NotificationCompat.Builder(this, "4")
                .setSmallIcon(R.mipmap.ic_launcher_application)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                        R.mipmap.ic_launcher_application))
                .setContentTitle(contentTitle)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentText(tickerText)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(android.app.Notification.PRIORITY_MAX)
                .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                .setLights(Color.RED, 1000, 1000)
                .build();
        // 递增通知id, 避免覆盖之前的通知
        mNotificationManager.notify(++notifyId, mNotification);
    }


    private void stop() {
        // The player is released but its reference is kept, so a later call reaches stop() on a
        // released player; the catch absorbs the IllegalStateException this can raise.
        try {
            if (null != mMediaPlayer) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // The null checks let stop() run even when nothing was started.
        if (null != vibrator) {
            vibrator.cancel();
        }
        if (null != mDialog && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    private void showDialog() {
        // The dialog is built on the application context, so showing it from a service needs a
        // system window type; on O and later that is the overlay type, which requires the
        // draw-over-other-apps permission.
        mDialog = new AlertDialog.Builder(XJKApplication.getInstance(), R.style.AppDialog)
                .setTitle(mRemindInfo.title)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //清除消息，让震铃，对话框都停止下来
                        mAlarmHandler.removeMessages(0);
                        stop();
                    }
                }).create();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mDialog.getWindow().setType((WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY));
        } else {
            mDialog.getWindow().setType((WindowManager.LayoutParams.TYPE_TOAST));
        }
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();

    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; a bind attempt throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        XJKLog.i(TAG, "onDestroy");
        // Ensures ringing and the dialog stop if the system destroys the service early.
        stop();
        super.onDestroy();
    }

    /**
     * Holds the service weakly so a pending timeout does not keep a destroyed service reachable;
     * once the service has been collected, the message does nothing.
     */
    private static class AlarmHandler extends Handler {
        private final WeakReference<AlarmService> mReference;

        AlarmHandler(AlarmService alarmService) {
            mReference = new WeakReference<>(alarmService);
        }

        @Override
        public void handleMessage(Message msg) {
            if (null != mReference.get()) {
                mReference.get().stop();
                mReference.get().stopSelf();
            }
        }
    }
}
