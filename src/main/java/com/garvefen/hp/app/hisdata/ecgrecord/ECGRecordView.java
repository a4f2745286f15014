/*
 * Callbacks through which the ECG record presenter hands the list screen calendar days, list pages
 * and paging states, deletion results, network failure and message-send completion.
 */
package com.garvefen.hp.app.hisdata.ecgrecord;

import com.garvefen.hp.base.BaseView;
import com.garvefen.hp.http.bean.response.EcgRecordInfo;

import java.util.List;

interface ECGRecordView extends BaseView {

    void onDateChanged(boolean initMonthCalendar);

    void onGeneratorOrderSuccess(String comboId, String MName);

    void addData(List<EcgRecordInfo> list);

    void deleteSuccess();

    void deleteFailure( String message);

    /**
     * isNet is false for the local-only first pass and true once server rows are merged.
     */
    void setNewData(List<EcgRecordInfo> list,boolean isNet);

    void onEmpty();

    void showLoadCompleteAllData();

    void queryNext();

    void onEcgNum(int[] monthToCalendar, int month);
    // 发送消息成功
    void onSendMessageSuccess();

    /**
     *请求网络失败
     */
    void showNetRequestFail();

}
