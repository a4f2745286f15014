// Stand-in for the RongCloud IM SDK: only the members this app calls, written from its callers.
package io.rong.push.notification;

/**
 * 一条推送通知。应用只把它传给日志，没有读取任何字段。
 */
public class PushNotificationMessage {
}
