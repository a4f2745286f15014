/*
 * Callbacks ConsultManegerPresenter uses to report list loads, empty states and deletions.
 * onRecordEmpty gets type 1 or 3 for consult lists and type 2 for unpaid orders, and onDelSuccess
 * receives the same status and lists that were passed to delOrderOrConsult.
 */
package com.garvefen.hp.app.newecgconsultactivitys;

import com.garvefen.hp.base.BaseLoadView;
import com.garvefen.hp.http.bean.Page;
import com.garvefen.hp.http.bean.response.ConsultInfo;
import com.garvefen.hp.http.bean.response.OrderInfo;

import java.util.ArrayList;
import java.util.List;

public interface ConsultManegerView extends BaseLoadView {

    void onLoadConsultSuccess(Page<ConsultInfo> result, int consultStatus, List<ConsultInfo> consultBuffer);

    void onLoadFailed(String reason);

    void onRecordEmpty(boolean empty, int type);

    void onDelSuccess(int consultStatus, List<ConsultInfo> consultinfos, List<OrderInfo> orderInfos);

    void ondelFailed(String reason);

    void onLoadNoPayConsultSuccess(int pages, ArrayList<OrderInfo> result);

}
