/*
 * Presenter for the expert-reading screen. It sends two requests through HttpEngine: the reading
 * fee query and order creation. Each response is passed to the attached ECGReadView through
 * ObserverHandler callbacks. Both streams go through applyDestroyEvent before subscribing.
 */
package com.garvefen.hp.app.expertread;

import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.ExpertReadFeeInfo;
import com.garvefen.hp.http.bean.response.GeneratorOrderInfo;
import com.garvefen.hp.http.handler.ObserverHandler;

import java.util.ArrayList;

public class ECGReadPresenter extends BasePresenter<ECGReadView> {
    public ECGReadPresenter(ECGReadView view) {
        attach(view);
    }

    /**
     * Creates the order with a fixed order-type string and the constant 1 added to the caller's
     * values. Only success is forwarded to the view; failures go to ObserverHandler's default
     * handling.
     */
    public void generatorExpertReadOrder(String user, String remark, double fee, double amount, int payType,String ecgFileUrl) {
        HttpEngine.api().generatorPulicOrder(user, remark, fee,
                amount, payType, "\u4e13\u5bb6\u8bfb\u56fe", 1,ecgFileUrl)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<GeneratorOrderInfo>>(this) {
                    @Override
                    public void success(Result<GeneratorOrderInfo> data) {
                        view().onGeneratorOrderSuccess(data.result);
                    }
                });
    }

    public void queryExpertReadFee() {
        HttpEngine.api().queryExpertReadFee()
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<ArrayList<ExpertReadFeeInfo>>>(this) {
                    @Override
                    public void success(Result<ArrayList<ExpertReadFeeInfo>> data) {
                        view().onQueryExpertReadFeeSuccess(data.result);
                    }

                    @Override
                    public void failed(Result<ArrayList<ExpertReadFeeInfo>> data) {
                        // Runs the base failure handling first, then gives the view the server's
                        // reason text.
                        super.failed(data);
                        view().onQueryExpertReadFeeFailed(data.reason);
                    }
                });
    }
}
