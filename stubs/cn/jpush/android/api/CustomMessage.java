// Stand-in for the JPush SDK: only the members this app calls, written from its callers.
package cn.jpush.android.api;

/**
 * 自定义（透传）消息
 */
public class CustomMessage {
    public String title;
    public String message;
    /**
     * 附加字段，JSON 文本
     */
    public String extra;
}
