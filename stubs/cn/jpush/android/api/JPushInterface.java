// Stand-in for the JPush SDK: only the members this app calls, written from its callers.
// There is no push connection here: the device never registers, so nothing arrives from outside.
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * 推送服务入口。没有推送连接：注册不会成功，注册 ID 为空串，别名和标签只记在本地，
 * 不会有推送、通知或操作结果回调到 JPushMessageReceiver。
 */
public class JPushInterface {

    private static final String TAG = "JPush";

    private static boolean debugMode;
    private static boolean stopped;
    private static String alias = "";
    private static final Set<String> tags = new HashSet<>();
    private static int latestNotificationNumber;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /**
     * 启动推送服务；之前 stopPush 过的保持停止，直到 resumePush
     */
    public static void init(Context context) {
        // Here init only logs. The JPush SDK's init starts the push service and registers the
        // device with the push server.
        log("init, stopped = " + stopped);
    }

    /**
     * 没有连上推送服务器，从未拿到注册 ID，返回空串
     */
    public static String getRegistrationID(Context context) {
        return "";
    }

    public static synchronized boolean isPushStopped(Context context) {
        return stopped;
    }

    public static synchronized void stopPush(Context context) {
        stopped = true;
        log("stopPush");
    }

    public static synchronized void resumePush(Context context) {
        stopped = false;
        log("resumePush");
    }

    /**
     * 记下别名；没有连接，设置结果不会回调
     */
    public static synchronized void setAlias(Context context, int sequence, String newAlias) {
        alias = newAlias;
        log("setAlias sequence = " + sequence + " alias = " + alias);
    }

    /**
     * 清掉本地记下的标签；没有连接，结果不会回调
     */
    public static synchronized void cleanTags(Context context, int sequence) {
        tags.clear();
        log("cleanTags sequence = " + sequence);
    }

    /**
     * 通知栏最多保留的推送通知条数
     */
    public static synchronized void setLatestNotificationNumber(Context context, int maxNum) {
        latestNotificationNumber = maxNum;
        log("setLatestNotificationNumber " + latestNotificationNumber);
    }

    /**
     * 清除推送展示过的通知：没有推送到达，也就没有展示过任何通知
     */
    public static void clearAllNotifications(Context context) {
        log("clearAllNotifications");
    }

    /**
     * 清除本地通知：本应用从未添加过本地通知
     */
    public static void clearLocalNotifications(Context context) {
        log("clearLocalNotifications");
    }

    /**
     * @return 1 应用的通知已开启，0 已关闭
     */
    public static int isNotificationEnabled(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return manager != null && manager.areNotificationsEnabled() ? 1 : 0;
    }

    private static void log(String msg) {
        if (debugMode) {
            Log.d(TAG, msg);
        }
    }
}
