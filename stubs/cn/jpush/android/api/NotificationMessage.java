// Stand-in for the JPush SDK: only the members this app calls, written from its callers.
package cn.jpush.android.api;

/**
 * 通知消息
 */
public class NotificationMessage {
    public String notificationTitle;
    public String notificationContent;
    /**
     * 附加字段，JSON 文本
     */
    public String notificationExtras;
}
