/*
 * Callbacks through which TransactionConsultDetailPresenter hands back the consult order or
 * feedback result, or a failure reason.
 */
package com.garvefen.hp.app.user;

import com.garvefen.hp.base.BaseView;
import com.garvefen.hp.http.bean.response.ConsultOrderInfo;

interface TransactionConsultDetailView extends BaseView {
    void onQueryOrderInfoSuccess(ConsultOrderInfo consultOrderInfo);

    void onqueryOrderInfoFailed(String reason);

    void onFeedBackSuccess(String result);

    void onFeedBackFailed(String reason);
}
