/*
 * Sends the weekly-report share record to the server and, only on a successful result, calls
 * onAddHealthRecordSuccess on the attached FuncWebView. Failures and errors go to
 * ObserverHandler's default handling.
 */
package com.garvefen.hp.app.set.aboutus;

import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.handler.ObserverHandler;

public class FuncWebPresenter extends BasePresenter<FuncWebView> {

    public FuncWebPresenter(FuncWebView view) {
        attach(view);
    }

    //添加健康周报记录
    public void addHealthWeeklyRecord(String shareId, String shareUrl) {
        HttpEngine.api().addHealthWeeklyShareRecord(shareId, shareUrl)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(FuncWebPresenter.this) {
                    @Override public void success(Result<String> result) {
                        // The only path that reaches the view, so a failed request never leads to
                        // a WeChat share.
                        view().onAddHealthRecordSuccess();
                    }

                    @Override public void failed(Result<String> result) {
                        super.failed(result);
                    }

                    @Override
                    public void error(Throwable throwable) {
                        super.error(throwable);
                    }
                });
    }
}
