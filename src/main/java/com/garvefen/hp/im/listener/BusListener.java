/*
 * Default OnNewMessageListener that can hold another listener. getMessageListener returns the held
 * one, or this instance when none is set, so callers get a non-null listener. Its own newMessage
 * only logs and onRecallMessage does nothing.
 */
package com.garvefen.hp.im.listener;

import com.garvefen.hp.logger.XJKLog;

import io.rong.imlib.model.Message;


public class BusListener implements OnNewMessageListener {

    private OnNewMessageListener messageListener;

    public OnNewMessageListener getMessageListener() {
        return messageListener == null ? this : messageListener;
    }

    public BusListener setMessageListener(OnNewMessageListener messageListener) {
        this.messageListener = messageListener;
        return this;
    }

    public BusListener() {

    }

    public BusListener(OnNewMessageListener messageListener) {
        this.messageListener = messageListener;
    }

    @Override
    public void newMessage(Message message) {
        XJKLog.i("Bus", "消息回调：null child");
    }

    @Override
    public void onRecallMessage(Message message) {

    }
}
