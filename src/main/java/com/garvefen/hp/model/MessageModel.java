/*
 * Static pass-throughs for message settings, unread counts and the notification list, each
 * returning the HttpEngine.api() Observable as it comes, with no local state.
 */
package com.garvefen.hp.model;

import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.JPushMessageInfo;
import com.garvefen.hp.http.bean.response.MessageStatusInfo;
import com.garvefen.hp.http.bean.response.UnreadMsgCountInfo;

import io.reactivex.Observable;

import java.util.ArrayList;

public class MessageModel {

    public static Observable<Result<MessageStatusInfo>> getMessageSetStatus(String userId) {

        return HttpEngine.api().getMessageSetStatus(userId);
    }

    public static Observable<Result<String>> updateMessageSetStatus(String id, String status) {

        return HttpEngine.api().updateMessageSetSatus(id, status);
    }

    public static Observable<Result<UnreadMsgCountInfo>> getUnreadMsgCountInfo(String userId) {

        return HttpEngine.api().getUnreadMessageCount(userId);
    }

    /**
     * The list arrives as a plain ArrayList inside the Result rather than wrapped in Page as the
     * other paged calls are.
     */
    public static Observable<Result<ArrayList<JPushMessageInfo>>> getInformList(String userId,
                                                                                int page, int pageSize) {

        return HttpEngine.api().getInformList(userId, page, pageSize);
    }

    /**
     * Marks one message as read for the given user; updateMessageSetStatus, by contrast, keys on a
     * settings id rather than a user id.
     */
    public static Observable<Result<String>> updateReadStatus(String userId, String messageId) {

        return HttpEngine.api().updateReadStatus(userId, messageId);
    }
}
