/*
 * Carries the count of new messages in a consultation session.
 */
package com.garvefen.hp.event;

//会话有新消息的事件
public class ConsultNewMessageEvent {
    //新消息数
    public int messageNum;

    public ConsultNewMessageEvent(int messageNum) {
        this.messageNum = messageNum;
    }
}
