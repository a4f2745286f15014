/*
 * Requests an order for an ECG file through PayModel.generatorOrder and routes the result to the
 * attached RealEcgView. The ECGInfo and SensorFileInfo given to generateOrder are not sent with
 * the request; the callback holds them and passes them back alongside the order on success.
 */
package com.garvefen.hp.app.ecg;

import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.entity.SensorFileInfo;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.GeneratorOrderInfo;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.model.PayModel;

public class RealEcgPresenter extends BasePresenter<RealEcgView> {

    /**
     * Attaches the view at construction, so callbacks can reach it through view().
     */
    public RealEcgPresenter(RealEcgView view) {
        super();
        attach(view);
    }

    /**
     * Only fileId and userId vary per call, and every other argument is a fixed constant.
     */
    public void generateOrder(String fileId, String userId, ECGInfo ecgInfo, SensorFileInfo sensorFileInfo) {
        PayModel.generatorOrder(
                "",
                "",
                fileId,
                "",
                "",
                "",
                0.0f,
                0.0f,
                null,
                "2",
                "",
                "",
                userId,
                "",
                "",
                false
        ).compose(applyDestroyEvent()).subscribe(new ObserverHandler<Result<GeneratorOrderInfo>>(this) {
            @Override
            public void success(Result<GeneratorOrderInfo> data) {
                view().onGenerateOrderSuccess(data.result, ecgInfo, sensorFileInfo);
            }

            // A failed result passes its reason to the view. A thrown error only runs the base
            // handling and prints the stack trace, and calls no view method itself.
            @Override
            public void failed(Result<GeneratorOrderInfo> data) {
                view().onGeneratrOrderFailed(data.reason);
            }

            @Override
            public void error(Throwable throwable) {
                super.error(throwable);
                throwable.printStackTrace();
            }
        });
    }
}
