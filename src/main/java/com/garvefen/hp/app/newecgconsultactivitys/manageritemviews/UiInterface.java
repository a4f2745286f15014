/*
 * A presenter uses these callbacks to hand list loading, deletion and error results back to a
 * consultation list screen. ItemNoPayFragment implements them by updating its list, its load-more
 * state and its refresh animations.
 */
package com.garvefen.hp.app.newecgconsultactivitys.manageritemviews;

import com.garvefen.hp.http.bean.Page;
import com.garvefen.hp.http.bean.response.ConsultInfo;
import com.garvefen.hp.http.bean.response.OrderInfo;

import java.util.ArrayList;
import java.util.List;

public interface UiInterface {
    void onLoadFailed(String errorMsg);

    void onLoadFailed(int code, String msg);

    void onLoadNoPayConsultSuccess(int page, ArrayList<OrderInfo> consultInfos);

    void ondelFailed(String errorMsg);

    void onError();

    void onDelSuccess(int orderType, List<ConsultInfo> delConsultList, List<OrderInfo> delExamList);

    void onLoadConsultSuccess(Page<ConsultInfo> consultPage, int currentPage, List<ConsultInfo> consultInfos);

    void onRecordEmpty(boolean noPay, int currentPage);

    void onLoadConsultFinish();

}
