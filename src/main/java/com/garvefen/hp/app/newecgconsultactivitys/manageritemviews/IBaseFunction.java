/*
 * Callbacks a host activity uses to drive each consult-list page: refresh, edit mode, adapter
 * updates, deletion and new IM messages.
 */
package com.garvefen.hp.app.newecgconsultactivitys.manageritemviews;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import io.rong.imlib.model.Message;

public interface IBaseFunction {

    /**
     * Defaults to no action, so a page without a right-title action need not override it.
     */
    default void onActivityRightClick() {}

    //新消息刷新事件
    void newMessage(Message message);

    //刷新状态
    void onRefresh();

    boolean isEditing();

    void setEditing(boolean mIsEditing);

    void notifyAdapter();

    SmartRefreshLayout getSpringView();

    //处理删除操作
    void deleteClick();
}
