/*
 * Callbacks the PPG record list screen implements for its presenter: paging results (new list,
 * appended page, empty state, no more data, network failure), deletion and AF confirmation
 * outcomes, plus order, message, date and count notifications.
 */
package com.garvefen.hp.app.ppg;

import com.garvefen.hp.base.BaseView;
import com.garvefen.hp.http.bean.response.PPGListItem;

import java.util.List;

public interface PPGRecordView extends BaseView {
    void queryNext();

    void addData(List<PPGListItem> ecgInfoList);

    void setNewData(List<PPGListItem> ecgInfoList, boolean refresh);

    void showNetRequestFail();

    void onEmpty();

    void showLoadCompleteAllData();

    void deleteFailure(String reason);

    void deleteSuccess();

    void onGeneratorOrderSuccess(String orderId, String exCusId);

    void onSendMessageSuccess();

    void onDateChanged(boolean needRefresh);

    void onEcgNum(int[] typeDatas, int hasNotityCount);

    void confirmAfSuccess();

    void confirmAfFailure(String reason);
}
