/*
 * Issues the server requests behind the account screen and forwards each result to the attached
 * AccountView. Each call is composed with applyDestroyEvent and handled by an ObserverHandler,
 * whose success callback passes the payload on. Related-user groups are split by type into the two
 * lists the screen shows.
 */
package com.garvefen.hp.app.user;

import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.RelatedUserInfo;
import com.garvefen.hp.http.bean.response.UserInfo;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.model.UserModel;

import java.util.ArrayList;
import java.util.List;

class AccountPresenter extends BasePresenter<AccountView> {
    AccountPresenter(AccountView view) {
        // Binds the view first so that view() in the callbacks below reaches it.
        attach(view);
    }

    void getQrCode() {
        UserModel.getQrCode()
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> result) {
                        view().onQrCode(result.result);
                    }
                });
    }

    void getUserInfo(String code) {
        UserModel.getUserByCode(code)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<UserInfo>>(this) {
                    @Override
                    public void success(Result<UserInfo> result) {
                        view().onUserInfo(result.result);
                    }
                });
    }

    void getRelatedUsers(){
        UserModel.getRelatedUser()
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<List<RelatedUserInfo>>>(this) {
                    @Override
                    public void success(Result<List<RelatedUserInfo>> result) {
                        List<RelatedUserInfo> list = result.result;
                        List<UserInfo> userInfos = new ArrayList<>();
                        List<UserInfo> userInfos1 = new ArrayList<>();

                        // Groups of type 0 hold the accounts this user manages; every other type
                        // is treated as accounts related to this user.
                        for (RelatedUserInfo rui : list) {
                            if(rui.type == 0){
                                userInfos.addAll(rui.dataList);
                            }else {
                                userInfos1.addAll(rui.dataList);
                            }
                        }

                        // Managed accounts are delivered before related-to-me accounts; each
                        // callback rebuilds its own list.
                        view().onRelatedUsers(userInfos);
                        view().onRelatedToMeUsers(userInfos1);
                    }
                });
    }

    void deleteRelatedUser(String userId, boolean son){
        UserModel.deleteRelatedUser(userId, son)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this){
                    @Override
                    public void success(Result<String> result) {
                        // userId and son are echoed back unchanged so the view removes the entry
                        // from the matching list.
                        view().onDeleteUser(userId, son);
                    }
                });
    }
}
