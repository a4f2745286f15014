package com.garvefen.hp.jpush;

/**
 * A notification handed to JPushMsgDealServicer as JSON. action is "msg_action_recive" when it is
 * to be shown and "msg_action_click" once tapped; extra is JPush's extras JSON.
 */
public class PushMsgInfo {
    private String action;
    private String title;
    private String content;
    private String extra;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
