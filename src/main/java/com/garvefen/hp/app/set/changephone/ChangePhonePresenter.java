/*
 * Sends the two server requests for the phone change through UserModel. getAuthCode fills a
 * GetCodeBean with fixed action, version and type fields and submits its form(). Success starts
 * the view's countdown, and an error shows a toast. changePhone sends the password as an MD5 hash.
 * On success it stores the new number under "key_phone" before notifying the view; on failure it
 * passes the server's reason on to the view.
 */
package com.garvefen.hp.app.set.changephone;

import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.request.GetCodeBean;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.model.UserModel;
import com.garvefen.hp.utils.SecurityUtils;

public class ChangePhonePresenter extends BasePresenter<ChangePhoneView> {

    public ChangePhonePresenter(ChangePhoneView view) {
        attach(view);
    }

    //获取验证码
    void getAuthCode(String phone) {
        GetCodeBean code = new GetCodeBean();
        code.phone = phone;
        code.action = "update";
        code.version = "V2.1.0.0";
        code.type = "1";
        UserModel.getAuthCode(code.form())
                .compose(this.<Result<String>>applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> stringResult) {
                        view().onGetCodeSuccess();
                    }

                    @Override
                    public void error(Throwable e) {
                        view().toast(XJKApplication.getInstance().getString(R.string.get_verification_code_failed));
                    }
                });
    }

    //改变手机号
    void changePhone(String oldPhone,String pwd,final String newPhone,String code) {
        UserModel.changePhone(oldPhone,newPhone, SecurityUtils.md5(pwd),code)
                .compose(this.<Result<String>>applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> stringResult) {
                        // The number is stored before the view callback, so the screen opened next
                        // already reads the new number.
                        SharedUtils.putString("key_phone", newPhone);
                        view().onChangePhoneSuccess();
                    }

                    @Override
                    public void failed(Result<String> data) {
                        // The base failure handling runs first, then the view shows the server's
                        // reason.
                        super.failed(data);
                        view().onChangePhoneFail(data.reason);
                    }
                });
    }
}
