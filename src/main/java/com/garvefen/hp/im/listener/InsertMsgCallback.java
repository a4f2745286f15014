/*
 * Reports the outcome of inserting one message of a batch, with index and size placing it in the
 * batch; the constructor takes total before index.
 */
package com.garvefen.hp.im.listener;

import io.rong.imlib.model.Message;

public abstract class InsertMsgCallback {

    public int index;
    public int size;

    public InsertMsgCallback(int total, int index) {
        this.index = index;
        this.size = total;
    }

    public abstract void status(boolean isSuccess, Message message, Throwable e);
}
