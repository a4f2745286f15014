/*
 * Handles the reset screen's network work: it requests a verification code with action "reset" and
 * submits the new password, both through UserModel with applyDestroyEvent applied. Each success
 * calls back into ResetPwdView, and each failure shows its own string as a toast through the view.
 */
package com.garvefen.hp.app.account;

import android.content.Context;

import com.garvefen.hp.R;
import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.request.GetCodeBean;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.model.UserModel;

class ResetPwdPresenter extends BasePresenter<ResetPwdView> {

    /**
     * Used only to look up toast strings.
     */
    private Context mContext;

    ResetPwdPresenter(ResetPwdView view, Context context) {
        attach(view);
        this.mContext = context;
    }

    void getAuthCode(String phone) {
        GetCodeBean bean = new GetCodeBean();
        bean.phone = phone;
        bean.action = "reset";
        bean.version = "V2.1.0.0";
        bean.type = "1";

        UserModel.getAuthCode(bean.form()).compose(applyDestroyEvent()).subscribe(new ObserverHandler<Result<String>>(this){
            @Override
            public void success(Result<String> result) {
                // The view starts its countdown only on success; a failure shows the code-failed
                // toast and leaves the button alone.
                view().startCountDown();
            }

            @Override
            public void error(Throwable e) {
                view().toast(mContext.getString(R.string.get_verification_code_failed));
            }
        });
    }

    void resetPwd(String phone, String password, String authCode){
        UserModel.resetPwd(phone, password, authCode).compose(applyDestroyEvent()).subscribe(new ObserverHandler<Result<String>>(this){
            @Override
            public void success(Result<String> result) {
                // The toast comes first, then success() lets the activity finish.
                view().toast(mContext.getString(R.string.reset_pwd_success));
                view().success();
            }

            @Override
            public void error(Throwable e) {
                view().toast(mContext.getString(R.string.reset_pwd_failed));
            }
        });
    }
}
