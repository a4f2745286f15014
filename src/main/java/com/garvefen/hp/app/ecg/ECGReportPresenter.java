/*
 * Fetches one page of ECG reports for the attached view, with the page size fixed at 10. A
 * successful response's result field goes to onData under ECGReportActivity's filter code. A
 * failure calls the view's onError after the base observer's own handling.
 */
package com.garvefen.hp.app.ecg;

import android.support.annotation.NonNull;

import com.garvefen.hp.base.BaseLoadView;
import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.ECGReportInfo;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class ECGReportPresenter extends BasePresenter<BaseLoadView> {

    public ECGReportPresenter(BaseLoadView view) {
        attach(view);
    }

    public void ecgReportList(int page) {
        // The second observeOn puts both callbacks on the main thread, so the view can update its
        // widgets directly.
        HttpEngine.api().ecgReportList(page, 10)
                .compose(applyDestroyEvent())
                .observeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SampleObserver<Result<ECGReportInfo>>() {
                    @Override
                    public void onNext(@NonNull Result<ECGReportInfo> result) {
                        view().onData(ECGReportActivity.CODE_FILTER_ECG_REPORT, result.result);
                    }

                    @Override
                    public void onError(Throwable ex) {
                        super.onError(ex);
                        view().onError();
                    }
                });
    }

}
