/*
 * Handles JPush SDK callbacks and turns them into app actions, mostly PushMsgEvent posts on
 * EventBus typed by the four constants below. Connection changes store the registration ID and
 * post connect or disconnect events. Arriving notifications may start a watch reminder sync or
 * post an ECGAnalyseEvent, depending on their extras, and are then handed as PushMsgInfo JSON to
 * JPushMsgDealServicer, which shows them itself on Android Q and above. For custom, in-app and
 * tapped messages, the extras are parsed for informType and iid before the event is posted. Alias
 * errors start JPushController.deleteAlias so the alias is bound again.
 */
package com.garvefen.hp.jpush;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.google.gson.Gson;
import com.mivatec.lororutil.flyweight.ObjectPool;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.todo.SyncRemindService;
import com.garvefen.hp.event.ECGAnalyseEvent;
import com.garvefen.hp.jpush.event.PushMsgEvent;
import com.garvefen.hp.logger.XJKLog;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * 推送获取相关通知
 */
public class PushReceiver extends JPushMessageReceiver {
    private static final String TAG = PushReceiver.class.getSimpleName();
    public static final int TYPE_RECEIVED = 0;//收到推送
    public static final int TYPE_CLICK_VIEW = 1;//通知栏点击事件
    public static final int TYPE_CONNECTED_DIS = 2; //连接断开
    public static final int TYPE_CONNECTED_CON = 3; //连接建立

    private boolean needSyncRegId = false;

    /**
     * 注册了JPush
     */
    @Override
    public void onRegister(Context context, String registrationId) {
        XJKLog.e(TAG, "[onRegister]:" + registrationId);
    }

    /**
     * 连接状态回调
     */
    @Override
    public void onConnected(Context context, boolean isConnected) {
        XJKLog.e(TAG, "[onConnected]:" + isConnected);
        if (isConnected) {
            String registerId = JPushInterface.getRegistrationID(XJKApplication.getInstance().getContext());
            XJKLog.d(TAG, "初始化 jpush registrationId = " + registerId);
            // Stored on each successful connection, overwriting any earlier ID under
            // key_registration_id.
            SharedUtils.putString("key_registration_id", registerId);
            // Connection events carry an empty id, no title, content or extra, and msgType 0.
            EventBus.getDefault().post(new PushMsgEvent(TYPE_CONNECTED_CON, "", null, null, null, 0));
        } else {
            EventBus.getDefault().post(new PushMsgEvent(TYPE_CONNECTED_DIS, "", null, null, null, 0));
        }
    }

    /**
     * 通知消息到达回调
     */
    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage) {
        super.onNotifyMessageArrived(context, notificationMessage);
        XJKLog.d(TAG, "收到通知设备是否允许通知 = " + (JPushInterface.isNotificationEnabled(XJKApplication.getInstance()) == 0));
        XJKLog.d(TAG, "用户收到了通知");
        boolean flag = false;
        String extra = notificationMessage.notificationExtras;
        if(!TextUtils.isEmpty(extra)){
            // These are plain substring checks on the raw JSON, so keys and values must appear
            // exactly as written, quoted and without spaces: {"msgType":"1","watchSycn":"1"}
            // matches, but "msgType": "1" or an unquoted numeric 1 does not.
            if((extra.contains("\"msgType\":\"1\"") || extra.contains("\"msgType\":\"0\""))&&extra.contains("\"watchSycn\":\"1\"")){
                flag=true;
            }
            // The reminder sync takes precedence: an extra matching both rules only starts
            // SyncRemindService, with 5 as its argument, and posts no ECGAnalyseEvent.
            if(flag){
                SyncRemindService.startRemindService(XJKApplication.getInstance(),5);
            }else if(extra.contains("\"informType\":\"2\"")&&extra.contains("\"analysis\":\"1\"")){
                EventBus.getDefault().post(new ECGAnalyseEvent());
            }
        }
        // Runs for every notification, even one with empty extras; the action value tells
        // JPushMsgDealServicer to show it rather than treat it as a tap.
        PushMsgInfo pushMsgInfo = new PushMsgInfo();
        pushMsgInfo.setAction("msg_action_recive");
        pushMsgInfo.setTitle(notificationMessage.notificationTitle);
        pushMsgInfo.setContent(notificationMessage.notificationContent);
        pushMsgInfo.setExtra(notificationMessage.notificationExtras);
        showNotification(XJKApplication.getInstance(), new Gson().toJson(pushMsgInfo));
        XJKLog.d(TAG, "通知信息 extra = " + notificationMessage.notificationExtras);
    }

    /**
     * 通知消息点击回调
     */
    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        super.onNotifyMessageOpened(context, message);
        String title = message.notificationTitle;
        String content = message.notificationContent;
        XJKLog.d(TAG, "通知点击 title = " + title + " content = " + content);

        String extra = message.notificationExtras;
        // Unlike JPushMsgDealServicer, an extra that is null or not valid JSON ends the method
        // without posting any event. With valid JSON, a missing informType gives 0 and a missing
        // iid gives an empty string.
        int msgType = 0;
        String sId = "";
        try {
            JSONObject object = new JSONObject(extra);
            msgType = object.optInt("informType");
            sId = object.optString("iid");
        } catch (Exception e) {
            XJKLog.i(TAG, "Unexpected: extras is not a valid json" + e);
            return;
        }
        // Click events carry no title, only the content and the raw extra.
        EventBus.getDefault().post(new PushMsgEvent(TYPE_CLICK_VIEW, sId, null, content, extra, msgType));
    }

    /**
     * 别名操作结果回调, 出错时删除别名后重新设置
     */
    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        XJKLog.d(JPushController.TAG, jPushMessage.toString());
        // For any of these four error codes, and only when a non-empty user id is stored, the
        // alias is deleted on the server and init then runs again. Any other code is only logged.
        if (jPushMessage.getErrorCode() == 6002 || jPushMessage.getErrorCode() == 6022
                || jPushMessage.getErrorCode()==6027||jPushMessage.getErrorCode()==6017) {
            String userId = SharedUtils.getString("key_user_id");
            if (!TextUtils.isEmpty(userId)) {
                JPushController.getInstance().deleteAlias(userId);
            }
        }
        super.onAliasOperatorResult(context, jPushMessage);
    }

    /**
     * 自定义消息回调
     */
    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        super.onMessage(context, customMessage);
        String title = customMessage.title;
        String content = customMessage.message;
        String extra = customMessage.extra;
        XJKLog.d(TAG, "收到了自定义消息 title = " + title + " content = " + content);
        // Parsed the same way as in onNotifyMessageOpened: invalid JSON drops the message. Unlike
        // click events, this event also carries the title.
        int msgType = 0;
        String sId = "";
        try {
            JSONObject object = new JSONObject(extra);
            msgType = object.optInt("informType");
            sId = object.optString("iid");
        } catch (Exception e) {
            XJKLog.i(TAG, "Unexpected: extras is not a valid json" + e);
            return;
        }
        PushMsgEvent pushMsgEvent = new PushMsgEvent(TYPE_RECEIVED, sId, title, content, extra, msgType);
        // Sticky, so a subscriber that registers later still receives the latest event of this
        // type. Posted 2 seconds later through the main handler, without blocking this callback,
        // which runs on the main thread.
        ObjectPool.getInstance().getHandler().postDelayed(() -> EventBus.getDefault().postSticky(pushMsgEvent), 2000);
        XJKLog.d(TAG, "收到了自定义消息 title = " + title + " content = " + content + "EventBus post 事件 pushevent content = " + pushMsgEvent.content);
    }

    /**
     * 应用内消息接收的回调
     */
    @Override
    public void onInAppMessageArrived(Context context, NotificationMessage notificationMessage) {
        super.onInAppMessageArrived(context, notificationMessage);
        String title = notificationMessage.notificationTitle;
        String content = notificationMessage.notificationContent;
        String extra = notificationMessage.notificationExtras;
        XJKLog.d(TAG, "收到了自定义消息 title = " + title + " content = " + content);

        int msgType = 0;
        String sId = "";
        try {
            JSONObject object = new JSONObject(extra);
            msgType = object.optInt("informType");
            sId = object.optString("iid");
        } catch (Exception e) {
            XJKLog.i(TAG, "Unexpected: extras is not a valid json" + e);
            return;
        }
        // Posted at once and not sticky, unlike custom messages, so only subscribers registered at
        // this moment receive it.
        EventBus.getDefault().post(new PushMsgEvent(TYPE_RECEIVED, sId, title, content, extra, msgType));

    }

    /**
     * 应用内消息点击的回调
     */
    @Override
    public void onInAppMessageClick(Context context, NotificationMessage notificationMessage) {
        // Only the SDK's default handling runs; no event is posted for in-app message clicks.
        super.onInAppMessageClick(context, notificationMessage);
    }


    private void showNotification(Context context, String content) {
        // The service acts only on Q and above, so it is started only there. It is started as a
        // foreground service, as a background app may not startService from O on; its first pass
        // calls startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 10.0以上才激活这个服务
            Intent pushIntent = new Intent(XJKApplication.getInstance(), JPushMsgDealServicer.class);
            // content is the Gson JSON of a PushMsgInfo, which JPushMsgDealServicer parses back
            // from this same msgContent key.
            pushIntent.putExtra("msgContent", content);
            XJKApplication.getInstance().startForegroundService(pushIntent);
        }
    }
}
