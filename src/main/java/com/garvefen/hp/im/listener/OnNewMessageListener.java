/*
 * Callback for a newly received message and for a recalled one.
 */
package com.garvefen.hp.im.listener;

import io.rong.imlib.model.Message;


public interface OnNewMessageListener {

    void newMessage(Message message);

    void onRecallMessage(Message message);
}
