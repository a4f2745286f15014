// Stand-in for the RongCloud IM SDK: only the members this app calls, written from its callers.
package io.rong.imlib;

import io.rong.imlib.model.Message;

/**
 * IM 操作的回调接口
 */
public interface IRongCallback {

    /**
     * 发送消息的回调：先 onAttached（已存入本地记录），再 onSuccess 或 onError
     */
    interface ISendMessageCallback {
        void onAttached(Message message);

        void onSuccess(Message message);

        void onError(Message message, RongIMClient.ErrorCode errorCode);
    }
}
