package com.garvefen.hp.app.user;

import com.garvefen.hp.base.BaseView;
import com.garvefen.hp.http.bean.response.UserInfo;

import java.util.List;

/**
 * Callbacks AccountPresenter uses to hand server results back to the account screen, one per
 * request kind.
 */
interface AccountView extends BaseView {
    void onQrCode(String url);
    void onUserInfo(UserInfo info);
    void onRelatedToMeUsers(List<UserInfo> list);
    void onRelatedUsers(List<UserInfo> list);
    void onDeleteUser(String userId, boolean son);
}
