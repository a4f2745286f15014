/*
 * Logs every received RongIM message with its object name and its content re-encoded and read as
 * UTF-8. It passes the message to doSomething, which is empty here and public so a subclass can
 * override it, and returns false.
 */
package com.garvefen.hp.im.listener;

import com.garvefen.hp.logger.XJKLog;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

import java.nio.charset.Charset;


public class MsgResponseListener implements RongIMClient.OnReceiveMessageListener {

    private static final String TAG = MsgResponseListener.class.getSimpleName();

    @Override
    public boolean onReceived(Message message, int i) {
        XJKLog.i(TAG, "收到消息：i=" + i + "   obj:" + message.getObjectName() + "   msg:" +
                        new String(message.getContent().encode(), Charset.forName("UTF-8")));

        doSomething(message);

        return false;
    }

    public void doSomething(Message message) {

    }
}
