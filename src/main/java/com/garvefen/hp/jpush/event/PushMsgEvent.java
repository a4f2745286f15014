/*
 * Carries one push message's type, iid, title, content, ext string and informType as public
 * mutable fields, all set by a single constructor whose parameter order puts iid second.
 */
package com.garvefen.hp.jpush.event;

public class PushMsgEvent {
    public int type;
    public String title;
    public String content;
    public int informType;
    public String ext;
    public String iid;

    public PushMsgEvent(int type, String iid, String title, String content, String ext, int informType) {
        this.type = type;
        this.title = title;
        this.content = content;
        this.informType = informType;
        this.ext = ext;
        this.iid = iid;
    }
}
