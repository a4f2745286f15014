/*
 * Callbacks a message-center screen implements to receive results for unread counts, message
 * lists, read-status updates, message clearing, ad lists and follow-up form lookups.
 */
package com.garvefen.hp.app.message;

import com.garvefen.hp.base.BaseView;
import com.garvefen.hp.entity.AdInfo;
import com.garvefen.hp.http.bean.response.JPushMessageInfo;
import com.garvefen.hp.http.bean.response.UnreadMsgCountInfo;
import com.garvefen.hp.http.bean.response.followdetailinfo.FollowUpDetailInfo;

import java.util.ArrayList;
import java.util.List;

public interface MessageCenterView extends BaseView {

    void onGetUnreadCountSuccess(UnreadMsgCountInfo unreadMsgCountInfo);

    void onGetUnreadCountFail(String errCode);

    void onGetInfomsSuccess(ArrayList<JPushMessageInfo> jPushMessageInfos);

    void onGetInfomsFailed(String errCode);

    /**
     * Gets the raw string result of the read-status update; no matching failure callback is
     * declared.
     */
    void onUpdateReadStatusSuccess(String ret);


    /*
        删除后清空消息的回调
     */
    void onClearMsg(boolean isSuccess, String msg);

    void onQueryAdListSuccess(List<AdInfo> infoList);

    /**
     * 消息中心获取随访单数据成功后的回调
     *
     * @param result 随访单数据
     */
    void getFollowDataSuccess(FollowUpDetailInfo result);

    /**
     * 随访单数据不存在，消息中心提示用户
     */
    void dataIsBeDelete();

}
