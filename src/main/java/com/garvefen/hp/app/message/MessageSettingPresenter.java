/*
 * Connects MessageSettingView to MessageModel for reading and writing the user's notification
 * setting string. Each request is composed with applyDestroyEvent(), subscribed with an
 * ObserverHandler bound to this presenter and given a loading text from string resources. Fetch
 * results end in onSuccess with a string or in onFailed, and update results end in
 * onUpdateStatusSuccess or onUpdateStatusFailed.
 */
package com.garvefen.hp.app.message;

import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.MessageStatusInfo;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.model.MessageModel;

import io.reactivex.annotations.Nullable;

public class MessageSettingPresenter extends BasePresenter<MessageSettingView> {
    public MessageSettingPresenter(MessageSettingView view) {
        attach(view);
    }

    /*
        Description：获取消息设置状态
        userId：当前登录用户的id
     */
    void getMessageSetStatus(String userId) {

        MessageModel.getMessageSetStatus(userId)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<MessageStatusInfo>>(this) {

                    @Override
                    public void success(Result<MessageStatusInfo> result) {
                        // Both the wrapper and its payload are checked; if either is null the view
                        // gets an empty string, which the screen treats as no server data and
                        // replaces with its cached copy.
                        if (result != null && result.result != null) {
                            view().onSuccess(result.result.informStatus);
                        } else {
                            view().onSuccess("");
                        }
                    }

                    @Override
                    public void failed(Result<MessageStatusInfo> result) {
                        // Base handling runs before the view callback, so server-side failures and
                        // thrown errors both end in the same onFailed fallback.
                        super.failed(result);
                        view().onFailed();
                    }

                    @Override
                    public void error(@Nullable Throwable e) {
                        super.error(e);
                        view().onFailed();
                    }
                }.withLoadingText(XJKApplication.getInstance().getString(R.string.request_message_please_wait)));
    }


    /*
   Description：更新信息状态设置到服务器
   userId：当前登录用户的id
*/
    void updateMessageSetStatus(String userId, String setStatus) {
        MessageModel.updateMessageSetStatus(userId, setStatus).compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {

                    @Override
                    public void success(Result<String> result) {
                        // Passes the raw result string on; the screen treats only "true" as a
                        // successful save.
                        view().onUpdateStatusSuccess(result.result);
                    }

                    @Override
                    public void failed(Result<String> result) {
                        super.failed(result);
                        view().onUpdateStatusFailed();
                    }

                    @Override
                    public void error(@Nullable Throwable e) {
                        super.error(e);
                        view().onUpdateStatusFailed();
                    }
                }.withLoadingText(XJKApplication.getInstance().getString(R.string.submit_set_ing)));
    }

}
