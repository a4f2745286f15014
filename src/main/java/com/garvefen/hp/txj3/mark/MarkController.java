/*
 * Contract for a data-marking session: start it with a state listener, receive its data through
 * OnReceiveMarkData, and stop it with or without saving.
 */
package com.garvefen.hp.txj3.mark;

import android.support.annotation.NonNull;

import com.garvefen.hp.http.bean.response.ECGInfo;

public interface MarkController {
    //打开数据注记模式
    void startMark(@NonNull OnMarkStateChangeListener onMarkStateChangeListener);

    //停止数据注记模式
    void stopMark(boolean isSave, boolean exit);

    //超时主动退出
    long outTime();

    //是否关闭数据注记
    boolean isStopped();

    //设置数据接收监听
    void setOnReceiveMarkData(OnReceiveMarkData onReceiveMarkData);

    //跟数据注记相关的操作回调
    interface OnMarkStateChangeListener {
        void onOpen(byte[] data);

        void onError(String message);
    }

    //数据接收和保存完成回调
    interface OnReceiveMarkData {
        void onDataReceive(byte[] data);

        void onDataStop();

        /**
         * Delivers the id and the record of the saved data.
         */
        void onDataFinish(String id, ECGInfo ecgInfo);
    }

    void destroy();
}
