/*
 * Requests the related-code string through UserModel and reports the outcome to the attached
 * MyBarCodeView. Success calls onQrCode, while a failed result or an error calls onQrCodeFailed.
 * The request shows no loading dialog of its own.
 */
package com.garvefen.hp.app.user;

import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.model.UserModel;

public class MyBarCodePresenter extends BasePresenter<MyBarCodeView> {

    MyBarCodePresenter(MyBarCodeView view) {
        attach(view);
    }

    void getQrCode() {
        UserModel.getQrCode()
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> result) {
                        // result.result may be empty; the view treats an empty string the same as
                        // a failure.
                        view().onQrCode(result.result);
                    }

                    @Override
                    public void failed(Result<String> result) {
                        // Runs the base handling first, then triggers the view's fallback QR.
                        super.failed(result);
                        view().onQrCodeFailed();
                    }

                    @Override
                    public void error(Throwable e) {
                        super.error(e);
                        view().onQrCodeFailed();
                    }
                }.withLoading(false));
    }


}
