/*
 * Declares what a consultation chat screen offers to the code driving it. This covers team, doctor
 * and report lookups, message list edits built from string-object Pair lists or IM Message
 * objects, history consult paging, attachments, fees, evaluation, footer style and input controls,
 * on top of BaseView.
 */
package com.garvefen.hp.app.newecgconsultactivitys.chat;

import android.content.Intent;
import android.util.Pair;

import com.garvefen.hp.base.BaseView;
import com.garvefen.hp.entity.ReportInfo;
import com.garvefen.hp.http.bean.Page;
import com.garvefen.hp.http.bean.response.ConsultAttaInfo;
import com.garvefen.hp.http.bean.response.ConsultInfo;
import com.garvefen.hp.http.bean.response.DcTeamMemberInfo;
import com.garvefen.hp.http.bean.response.DocInfo;

import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.List;

public interface ConsultChatView extends BaseView {

    void onGetTeamInfoSuccess(List<DcTeamMemberInfo> members);

    void startSomeOneActivity(Intent intent);

    void startSomeOneActivityForResult(Intent intent, int request);

    void deleteOneMessage(Message message);

    void listToBottom();

    void insertMsgToFirst(ArrayList<Pair<String, Object>> message);

    void addOneMessage(String msg, Object obj);

    void addOneMessage(ArrayList<Pair<String, Object>> allMsgs);

    void onQueryReportListSuccess(List<ReportInfo> reportInfos);

    void onQueryDocinfoSuccess(DocInfo docInfo);

    void onQueryDocinfoFail(String msg);

    void addCurrentConsultInfos(ArrayList<ConsultInfo> currentConsultInfos);

    /**
     * Success and failure both carry an int position, and success also returns the ConsultInfo
     * alongside the message pairs.
     */
    void getHisMessageByIdSuccess(ArrayList<Pair<String, Object>> message, int position, ConsultInfo info);

    void getHisMessageByIdFailed(int position);

    void getHisConsultSuccess(Page<ConsultInfo> result);

    void getHisConsultFailed(String reason);

    void evaluationOver();

    void getFeeSuccess(float fee);

    void sendEndMessageSuccess(String content);

    void reportSuccess();

    /**
     * FootStyle comes from ListFootViewShowController, and getFooterShowStyle returns the same
     * type.
     */
    void setFooterShowStyle(ListFootViewShowController.FootStyle on);

    void notifyMsgsData(ArrayList<Pair<String, Object>> pago);

    void doUiThread(Runnable runnable);

    void setIsCloseIn(boolean isCloseIn);

    void disableBottomView(boolean enable, String reason);

    void onQueryReportListFailed(String reason);

    @Deprecated
    void sendingMsgState(boolean successed);

    void setEditText(String edit);

    void setAllAttaDeleteBtnGone();

    void onGetAttaSuccess(ConsultAttaInfo attaInfo);

    void setPhotoUrl(String photoUrl, String localpath);

    void updateAttaSuccess();

    void onGetAttaFailed(String reason);

    ListFootViewShowController.FootStyle getFooterShowStyle();

    void clearEdit();

    void noMoreMsg();

    /**
     * deleteOneMessage and recallOneMessage both take the IM library's Message, rather than the
     * Pair form used by the add and insert methods.
     */
    void recallOneMessage(Message message);

    void showDoctorName(String doctorName);

    void subOneImgSucess();

    void onDismissLoading(boolean failed);
}
