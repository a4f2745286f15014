/*
 * Runs the two network requests behind the consult-order detail screen and reports their outcomes
 * to the attached TransactionConsultDetailView. Each method takes a UserModel request and composes
 * it with applyDestroyEvent. It then subscribes an ObserverHandler whose success passes the
 * Result's payload to the view, and whose failure runs the base handling before passing the
 * Result's reason.
 */
package com.garvefen.hp.app.user;

import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.ConsultOrderInfo;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.model.UserModel;

public class TransactionConsultDetailPresenter extends BasePresenter<TransactionConsultDetailView> {


    /**
     * attach must run here so that view() in the callbacks below returns this view.
     */
    public TransactionConsultDetailPresenter(TransactionConsultDetailView view) {
        attach(view);
    }


    public void queryConsultOrderInfo(String orderId) {
        UserModel.queryConsultOrderInfo(orderId).compose(this.<Result<ConsultOrderInfo>>applyDestroyEvent()).subscribe(new
                        ObserverHandler<Result<ConsultOrderInfo>>(this) {

            @Override
            public void success(Result<ConsultOrderInfo> result) {
                // The payload is forwarded unchecked; the receiving activity ignores a null order.
                view().onQueryOrderInfoSuccess((result).result);
            }

            @Override
            public void failed(Result<ConsultOrderInfo> result) {
                // The base failure handling runs first, then the view receives only the reason
                // text.
                super.failed(result);
                view().onqueryOrderInfoFailed((result).reason);
            }
        });
    }


    public void orderFeedBack(String userId, String orderId) {
        UserModel.orderFeedBack(userId, orderId).compose(this.<Result<String>>applyDestroyEvent()).subscribe(new
                        ObserverHandler<Result<String>>(this) {

            @Override
            public void success(Result<String> result) {
                // The returned string is forwarded unchanged as the feedback result.
                view().onFeedBackSuccess((result).result);
            }

            @Override
            public void failed(Result<String> result) {
                super.failed(result);
                view().onFeedBackFailed((result).reason);
            }
        });
    }
}
