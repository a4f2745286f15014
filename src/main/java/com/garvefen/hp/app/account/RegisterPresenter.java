/*
 * Presents the registration screen: it sends registration and verification-code requests through
 * UserModel, passes each one through applyDestroyEvent, and reports success to the attached
 * RegisterView.
 */
package com.garvefen.hp.app.account;

import android.content.Context;

import com.garvefen.hp.R;
import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.request.GetCodeBean;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.model.UserModel;

class RegisterPresenter extends BasePresenter<RegisterView> {

    /**
     * Held only to look up the failure string when a code request errors.
     */
    private Context mContext;

    RegisterPresenter(RegisterView view, Context context) {
        attach(view);
        this.mContext = context;
    }

    void register(String phone, String password, String authCode) {
        // Only success is overridden here, so failures go to ObserverHandler's own error method,
        // unlike getAuthCode, which shows its own toast.
        UserModel.register(phone, password, authCode).compose(applyDestroyEvent()).subscribe(
                new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> result) {
                        view().onRegisterSuccess();
                    }
                }
        );
    }

    void getAuthCode(String phone) {
        // Builds the code request with action "register"; the reset screen's presenter fills the
        // same fields but uses action "reset".
        GetCodeBean bean = new GetCodeBean();
        bean.phone = phone;
        bean.action = "register";
        bean.version = "V2.1.0.0";
        bean.type = "1";

        UserModel.getAuthCode(bean.form()).compose(applyDestroyEvent()).subscribe(new ObserverHandler<Result<String>>(this){
            @Override
            public void success(Result<String> result) {
                view().onGetCodeSuccess();
            }

            @Override
            public void error(Throwable e) {
                view().toast(mContext.getString(R.string.get_verification_code_failed));
            }
        });
    }


}
