/*
 * Runs the password screen's server calls through UserModel, using the phone number stored under
 * "key_phone" as the account key. changepwd chains two requests: the password change and then,
 * only if it answers "success", the logout for the same phone. The outcome reaches the view only
 * through onChangePwdSuccess or onCheckPwdFail. Both pipelines pass through applyDestroyEvent
 * before subscribing.
 */
package com.garvefen.hp.app.set.changepassword;

import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.model.UserModel;

import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

public class ChangePasswordPresenter extends BasePresenter<ChangePasswordView> {
    /**
     * Attaching here is what lets view() return this screen inside the subscriber callbacks.
     */
    public ChangePasswordPresenter(ChangePasswordView view) {
        attach(view);
    }

    public void checkpwd(String oldPwd) {
        UserModel.pwdVerify(SharedUtils.getString("key_phone"), oldPwd)
                .compose(this.<Result<String>>applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> result) {
                        "false".equals(result.result);
                    }
                });
    }

    public void changepwd(String oldPwd, String newPwd) {
        UserModel.changePwd(SharedUtils.getString("key_phone"), oldPwd, newPwd)
                .flatMap(new Function<Result<String>, ObservableSource<Result<String>>>() {
                    @Override
                    public ObservableSource<Result<String>> apply(Result<String> stringResult) throws Exception {
                        // Only a "success" change result continues to the exit request, so the
                        // subscriber below receives the exit call's response rather than the
                        // change response.
                        if("success".equals(stringResult.result)){
                            return UserModel.exit(SharedUtils.getString("key_phone"));
                        }
                        return null;
                    }
                })
                .compose(this.<Result<String>>applyDestroyEvent())
                .subscribe(new SampleObserver<Result<String>>(){

                    @Override
                    public void onNext(Result<String> result) {
                        // This checks the logout response, so success is reported only when both
                        // the change and the exit calls answered "success".
                        if("success".equals(result.result)){
                            view().onChangePwdSuccess();
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Errors are classified by their string form. Anything containing
                        // "XJKHttp" is reported as a network problem, and every other error is
                        // reported as a wrong original password, which makes the activity clear
                        // the old password field.
                        if(throwable.toString().contains("XJKHttp")){
                            view().onCheckPwdFail(XJKApplication.getInstance().getString(R.string.network_connection_error));
                        }else{
                            view().onCheckPwdFail(XJKApplication.getInstance().getString(R.string.original_password_error));
                        }
                    }
                });

    }

    private void clearShared(){
        SharedUtils.putString("key_user_id",null);
        SharedUtils.putString("key_phone",null);
        SharedUtils.putString("key_secret",null);
    }
}
