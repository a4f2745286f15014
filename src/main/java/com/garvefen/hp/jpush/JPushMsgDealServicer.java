/*
 * Shows pushed notifications itself on Android Q and above and turns taps on them into click
 * events, using two passes of the same service. PushReceiver starts it with PushMsgInfo JSON whose
 * action is msg_action_recive. That pass rewrites the action to msg_action_click, posts the
 * notification through startForeground and detaches it. Tapping the notification restarts the
 * service with the rewritten JSON, and that pass parses the extras and posts a TYPE_CLICK_VIEW
 * PushMsgEvent on EventBus. Below Q every start only stops the service.
 */
package com.garvefen.hp.jpush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.jpush.event.PushMsgEvent;
import com.garvefen.hp.logger.XJKLog;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class JPushMsgDealServicer extends Service {
    private static final String TAG = JPushMsgDealServicer.class.getSimpleName();
    private static final String NOTIFICATION_TICKER = "jpushmsg_deal_ticker";
    private static final int NOTIFICATION_ID = 10066;
    private static final String NOTIFICATION_CHANNEL_ID = "10066";
    private static final String NOTIFICATION_CHANNEL_NAME = "jpushmsg_deal_service";
    private static final String NOTIFICATION_CHANNEL_DESC = "jpushmsg_deal_service_desc";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String msgContent = intent.getStringExtra("msgContent");
            if (!TextUtils.isEmpty(msgContent)) {
                PushMsgInfo pushMsgInfo = new Gson().fromJson(msgContent, PushMsgInfo.class);
                // Any action other than msg_action_recive is handled as a tap, not only
                // msg_action_click.
                if (pushMsgInfo.getAction().equals("msg_action_recive")) {
                    pushMsgInfo.setAction("msg_action_click");
                    notification(pushMsgInfo);
                    // Detached, the notification stays shown after the stopSelf below.
                    stopForeground(STOP_FOREGROUND_DETACH);
                } else {
                    String title = pushMsgInfo.getTitle();
                    String content = pushMsgInfo.getContent();
                    XJKLog.d(TAG, "通知点击 title = " + title + " content = " + content);

                    String extra = pushMsgInfo.getExtra();
                    // Defaults differ from PushReceiver: msgType starts at -1, and a failed parse
                    // still posts the event, with sId empty and msgType -1.
                    int msgType = -1;
                    String sId = "";
                    try {
                        // A null or malformed extra makes the constructor throw and lands in the
                        // catch. With valid JSON, a missing informType gives 0 and a missing iid
                        // gives an empty string.
                        JSONObject object = new JSONObject(extra);
                        msgType = object.optInt("informType");
                        sId = object.optString("iid");
                    } catch (Exception e) {
                        XJKLog.i(TAG, "Unexpected: extras is not a valid json" + e);
                        sId = "";
                    }
                    EventBus.getDefault().post(new PushMsgEvent(PushReceiver.TYPE_CLICK_VIEW, sId, null, content, extra, msgType));
                }
            }
        }
        // Called on every start, including right after the first pass has detached its notification.
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void notification(PushMsgInfo pushMsgInfo) {
        Context context = getBaseContext();
        Intent pushIntent = new Intent(XJKApplication.getInstance(), JPushMsgDealServicer.class);
        pushIntent.putExtra("msgContent", new Gson().toJson(pushMsgInfo));
        // Request code 0 and the same target class are used for every message; FLAG_UPDATE_CURRENT gives the
        // shared PendingIntent this message's extras.
        PendingIntent pintent = PendingIntent.getService(XJKApplication.getInstance(), 0, pushIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_application))
                .setSmallIcon(R.mipmap.ic_launcher_application)
                .setContentTitle(pushMsgInfo.getTitle())
                .setContentText(pushMsgInfo.getContent())
                .setTicker(NOTIFICATION_TICKER)
                .setContentIntent(pintent);
        Notification notification = builder.build();

        NotificationChannel mChannel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                NOTIFICATION_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT);
        mChannel.setDescription(NOTIFICATION_CHANNEL_DESC);
        NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel whose ID already exists only updates that channel, so rebuilding it
        // for every message creates no duplicates.
        manager.createNotificationChannel(mChannel);

        // Every message uses NOTIFICATION_ID, so a newer message's notification takes the place of
        // the one before it.
        startForeground(NOTIFICATION_ID, notification);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; every bind gets null.
        return null;
    }
}
