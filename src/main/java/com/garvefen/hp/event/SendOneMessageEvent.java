/*
 * Pairs a cid with a message object. The no-argument form leaves both null.
 */
package com.garvefen.hp.event;

public class SendOneMessageEvent {
    public String cid;
    public Object msg;//消息

    public SendOneMessageEvent() {
    }

    public SendOneMessageEvent(String cid, Object msg) {
        this.cid = cid;
        this.msg = msg;
    }
}
