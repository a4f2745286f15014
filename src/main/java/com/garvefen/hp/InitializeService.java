/*
 * Runs the app's start-up initialization on an IntentService worker thread instead of the caller's
 * thread. init sends one intent with the INIT action, as a foreground start from Android O on.
 * onHandleIntent then posts the foreground notification that such a start requires and, for that
 * action only, calls performInit. performInit sets up utilities, controllers and the IM manager in
 * a fixed order and relaxes the VM policy. It then starts a separate thread that registers or
 * stops push, waits five seconds, and starts message and reminder syncing.
 */
package com.garvefen.hp;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.garvefen.baseutils.androidtools.uother.CheckProgress;
import com.garvefen.hp.app.main.update.WatchUpgradeManager;
import com.garvefen.hp.app.todo.SyncRemindService;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.controller.FileController;
import com.garvefen.hp.controller.SensorControllerEX;
import com.garvefen.hp.controller.UserController;
import com.garvefen.hp.im.RYIMManager;
import com.garvefen.hp.im.db.SyncMsgsToServerTimerTask;
import com.garvefen.hp.jpush.JPushController;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.utils.Utils;

/**
 * Performs application initialization in a background service.
 */
public class InitializeService extends IntentService {

    // initial
    private static final String ACTION_INIT_WHEN_APP_CREATE = "com.action.INIT";
    private final int SERVICE_NOTIFICATION_ID = -66666659;

    public InitializeService() {
        super("InitializeService");
    }


    public InitializeService(String name) {
        super(name);
    }

    /**
     * Starts this service to perform initialize the application. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void init(Context context) {
        Intent intent = new Intent(context, InitializeService.class);
        intent.setAction(ACTION_INIT_WHEN_APP_CREATE);
        XJKLog.d("InitializeService", "Service INIT");
        // From Android O on, startForegroundService obliges the service to call startForeground
        // soon after it starts, which onHandleIntent does before any other work.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(intent);
            XJKLog.d("InitializeService", "startService(intent)");
        } else {
            context.startForegroundService(intent);
            XJKLog.d("InitializeService", "startForegroundService(intent)");
        }
        XJKLog.d("InitializeService", "Service INIT");
    }

    @Override
    public void onCreate() {
        // super.onCreate starts the worker thread that onHandleIntent runs on, so it must stay.
        super.onCreate();
        XJKLog.d("InitializeServiceZpw", "onCreate");


    }

    @Override
    public void onStart(@Nullable Intent intent, int startId) {
        // IntentService queues the intent inside super.onStart, so without this call no work would
        // reach onHandleIntent.
        super.onStart(intent, startId);
        XJKLog.d("InitializeServiceZpw", "onstart");

    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        XJKLog.d("InitializeServiceZpw", "onHandleIntent");

        // The channel and foreground notification are set up for every handled intent, ahead of
        // the action check; creating a channel whose ID already exists still leaves a single
        // channel with that ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            /*
             * 大于8.0 创建通道
             */
            String NOTIFICATION_CHANNEL_ID = "InitializeService";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "InitializeService", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
            Notification.Builder builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
            builder.setSmallIcon(R.mipmap.ic_launcher_application);//设置小图标
            startForeground(1, builder.build());  //开启前台服务
        }
        XJKLog.i("InitializeServiceZpw", "init="+CheckProgress.getProgressName(getApplication()));
        if (intent != null) {
            final String action = intent.getAction();
            // An intent with any other action, or none, gets only the notification and no
            // initialization.
            if (ACTION_INIT_WHEN_APP_CREATE.equals(action)) {
                performInit();
            }
        }
    }

    /**
     * Initial the application in a background thread
     * Handle action INIT in the provided background thread.
     */
    private void performInit() {
        // Runs on the worker thread, so the calls below finish one after another and hold back any
        // queued intent until performInit returns.
        XJKLog.i("InitializeServiceZpw", "thread=" + Thread.currentThread().getName() + "   startTime=" + System.currentTimeMillis());
        Utils.init(getApplicationContext());
        FileController.getInstance().init();
        WatchUpgradeManager.getInstance().init();
        BTController.getInstance().init();
        SensorControllerEX.getInstance().init();
        UserController.getInstance().init();
        initController();
        /*
         * 校验当前的Uri权限
         * */
        checkFileUriPermission();
        // Push setup and syncing run on their own thread so the five-second wait does not block
        // the worker thread; this thread keeps running after onHandleIntent returns and the
        // service stops.
        Thread update = new Thread(() -> {
            /*
             * 注册极光推送功能
             * */
            if (!TextUtils.isEmpty(SharedUtils.getString("key_phone"))) {
                JPushController.getInstance().init(SharedUtils.getString("key_user_id"));
            } else {
                JPushInterface.stopPush(XJKApplication.getInstance());
            }
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            /**
             * 开启消息同步到服务器
             */
            SyncMsgsToServerTimerTask.startSync();
            /*
             * 开启同步提醒到服务器
             * */
            SyncRemindService.startRemindService(XJKApplication.getInstance().getApplicationContext(), -1);

        });
        update.start();

        // The end time covers only the synchronous steps; the update thread started above may
        // still be running.
        XJKLog.i("InitializeServiceZpw", "thread=" + Thread.currentThread().getName() + "   endTime  =" + System.currentTimeMillis());
        // Read with false as the default, so it stays false until that preference key has been
        // saved.
        XJKApplication.syncTimeFromPhone = SharedUtils.getBoolean("key_sync_time_of_phone",false);
    }

    /**
     * 初始化IM管理器
     */
    private void initController() {
        String id = SharedUtils.getString("key_user_id");
        String pwdEncode256 = SharedUtils.getString("pwd256");
        // IM setup runs only when both the user id and the pwd256 value are stored; otherwise it
        // is skipped, with no retry from this service.
        if (!StringUtils.isEmpty(id) && !StringUtils.isEmpty(pwdEncode256)) {
            Utils.init(getApplicationContext());
            RYIMManager.getManager().init(id, pwdEncode256);
        }
    }


    /*
     * 重置VM策略，使文件Uri不再被检测
     * */
    private void checkFileUriPermission() {
        // A VmPolicy built with no options detects nothing, so this drops every VM check set
        // earlier, not only file URI exposure; level 24 is Android N.
        if (Build.VERSION.SDK_INT >= 24) {
            StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder().build();
            StrictMode.setVmPolicy(vmPolicy);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        XJKLog.d("InitializeServiceZpw", "ondestroy");
    }
}
