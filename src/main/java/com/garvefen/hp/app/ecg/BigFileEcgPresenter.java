/*
 * Fetches a user's 24-hour ECG file records for a time range from HttpEngine and hands either the
 * list or a failure text to the attached BigFileEcgView.
 */
package com.garvefen.hp.app.ecg;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.Txj324HourInfo;
import com.garvefen.hp.http.handler.ObserverHandler;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/**
 * <p> 描述： 大文件心电的处理
 */
public class BigFileEcgPresenter extends BasePresenter<BigFileEcgView> {

    /**
     * Attaching here is what lets view() in the callbacks reach the activity.
     */
    public BigFileEcgPresenter(BigFileEcgView view) {
        attach(view);
    }

    /**
     * start and end are passed through unchanged. The stream is composed with the presenter's
     * destroy-event transformer, and because the last observeOn is the main thread, all three
     * callbacks run on the UI thread.
     */
    public void multi24File(String userId, long start, long end) {
        HttpEngine.api().ecg24Hour(userId, start, end)
                .compose(BigFileEcgPresenter.this.applyDestroyEvent())
                .observeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverHandler<Result<List<Txj324HourInfo>>>(this) {
                    @Override
                    public void success(Result<List<Txj324HourInfo>> body) {
                        // body.result may be null; the view's success handler copes with a null or
                        // empty list.
                        view().onQuery24FileSuccess(body.result);
                    }

                    @Override
                    public void failed(@NonNull Result<List<Txj324HourInfo>> result) {
                        // The base handler runs first, then the view gets the server's reason
                        // text.
                        super.failed(result);
                        view().onQuery24FileFailed(result.reason);
                    }

                    @Override
                    public void error(@Nullable Throwable e) {
                        super.error(e);
                        view().onQuery24FileFailed(e.getMessage());
                    }
                });
    }
}
