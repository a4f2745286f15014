/*
 * Drives one consultation chat screen: it resolves the consult, loads its messages from the local
 * IM store or downloads the server history, sends text, pass-through and image messages, and sets
 * the footer and input area from the consult's open or closed state. Outgoing messages can go
 * through LocalMessageInfo records that are saved and advanced flag by flag (upload, IM send,
 * server sync, close, evaluation), so a retry resumes at the first unfinished step. Network
 * callbacks and newMessage share consultId, detailInfo, mConsultInfo, lastMsgTime, the message
 * counters and insertNum. Incoming IM messages arrive through busListener and are applied only
 * when their cid matches consultId.
 */
package com.garvefen.hp.app.newecgconsultactivitys.chat;

import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.garvefen.DataEncryptor.DataEncrypt;
import com.garvefen.baseutils.javatools.utext.ZpwStringUtils;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.entity.ConsultIDInfo;
import com.garvefen.hp.entity.DownloadHistoryMessageOverInfo;
import com.garvefen.hp.entity.ReportInfo;
import com.garvefen.hp.event.FreshAccessTokenErrorEvent;
import com.garvefen.hp.http.Call;
import com.garvefen.hp.http.ErrorMap;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.Page;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.request.UploadFileBean;
import com.garvefen.hp.http.bean.response.ConsultAttaInfo;
import com.garvefen.hp.http.bean.response.ConsultDetailInfo;
import com.garvefen.hp.http.bean.response.ConsultInfo;
import com.garvefen.hp.http.bean.response.ConsultMessageInfo;
import com.garvefen.hp.http.bean.response.DcTeamMemberInfo;
import com.garvefen.hp.http.bean.response.DocInfo;
import com.garvefen.hp.http.bean.response.DocTeamInfo;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.EndMessageBackData;
import com.garvefen.hp.http.bean.response.LocalMessageInfo;
import com.garvefen.hp.http.bean.response.MessageInfo;
import com.garvefen.hp.http.bean.response.MyMessage;
import com.garvefen.hp.http.bean.response.NormalMessageInfo;
import com.garvefen.hp.http.bean.response.UploadImageInfo;
import com.garvefen.hp.http.bean.response.UserInfo;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.im.Constant;
import com.garvefen.hp.im.RYIMManager;
import com.garvefen.hp.im.db.MessageInfoEntity;
import com.garvefen.hp.im.listener.BusListener;
import com.garvefen.hp.im.listener.InsertMsgCallback;
import com.garvefen.hp.im.listener.OnNewMessageListener;
import com.garvefen.hp.im.msgentity.DefualtEndMessage;
import com.garvefen.hp.im.msgentity.DefualtMessage;
import com.garvefen.hp.im.msgentity.ExceptionEndMessage;
import com.garvefen.hp.im.msgentity.MessageContentConver;
import com.garvefen.hp.im.msgentity.UserCloseMessage;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.ConsultModel;
import com.garvefen.hp.model.LoadModel;
import com.garvefen.hp.model.MedicalModel;
import com.garvefen.hp.model.UserModel;
import com.garvefen.hp.utils.BitmapUtils;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.MoneyRound;
import com.garvefen.hp.utils.NetworkUtils;
import com.garvefen.hp.utils.SecurityUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.utils.ToastUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.annotations.Nullable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.observers.ResourceObserver;
import io.reactivex.schedulers.Schedulers;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The presenter is itself the OnNewMessageListener: busListener wraps this instance and is
 * registered with RYIMManager only once consult data exists, either in the constructor's
 * ConsultInfo branch or in getDetail's success path. View calls go through view() from
 * BasePresenter, which the constructor attaches before it starts any request.
 */
public class ConsultChatPresenter extends BasePresenter<ConsultChatView> implements OnNewMessageListener {

    private DateUtils mDateUtils = new DateUtils();

    /**
     * The consultation currently shown. It defaults to "" so that the equals() calls in newMessage
     * and downloadAllHistoryMessagesById do not throw before an id is known. Every send,
     * attachment and read-status request is scoped to it, and isHaveMoreMsg returns false while it
     * is empty.
     */
    private String consultId = "";

    /**
     * Server detail for the consult. It is set by getDetail, by downloadAllHistoryMessages, and by
     * getDetailById when the ids match. Once it is non-null it takes precedence over mConsultInfo
     * for the receiver id and the status fields, and the footer logic switches from
     * updateViewShowByConsultInfo to updateViewShow.
     */
    public ConsultDetailInfo detailInfo;
    /**
     * Doctor id used by both evaluation overloads and evaluationById. It comes from
     * ConsultInfo.doctorId in the constructor, or from the dId of a detail response.
     */
    private String did = "";

    /**
     * Consult passed in by the caller, or created by fullDataToConsultInfo from a detail response.
     * Its status, close_reason and counsel_status are changed locally as close and reply messages
     * arrive, so the footer reflects them without another request.
     */
    public ConsultInfo mConsultInfo;
    /**
     * Entry where only an id is known. getDetail, getAtta and downloadAllHistoryMessages fall back
     * to its id when mConsultInfo is null.
     */
    private ConsultIDInfo mConsultIdInfo;

    /**
     * Send time of the oldest message shown, used as the start time of the next page in
     * loadMoreMsg. The value 0 marks the first load, in which queryMessage replaces the list
     * instead of prepending to it.
     */
    private long lastMsgTime = 0;
    /**
     * Reported through isHaveMoreMsg. It is cleared when a page returns fewer than QUERY_COUNT
     * entries or none at all. It is set again by the history insert callback from the server's
     * message count.
     */
    private boolean haveMoreMsg = true;

    /**
     * Forwards IM events to newMessage and onRecallMessage. removeListener detaches this presenter
     * from it.
     */
    private BusListener busListener = new BusListener(this);


    /**
     * Page size for local message queries and the threshold for haveMoreMsg. For example, a
     * consult holding 120 messages returns 120 < 9999 on the first page, so noMoreMsg is shown
     * straight away.
     */
    public static final int QUERY_COUNT = 9999;

    //聊天记录中 用户发送的消息数量
    public int userMsgNum = 0;
    //聊天记录中 医生发送的消息数量
    public int doctorMsgNum = 0;

    //聊天附件的数量
    public int ecgAttaNum = -1;
    /**
     * This field and ecgAttaNum above both start at -1 and keep that value until getConsultAtta
     * succeeds, so -1 tells readers that the attachment list has not been loaded yet. A successful
     * response with a null result sets both to 0.
     */
    public int imgAttaNum = -1;

    /**
     * Picks the consult from the first non-null source. A full ConsultInfo lets the chat render at
     * once from local data while history, team and footer are set up. A ConsultIDInfo or a
     * non-empty id string goes through getDetail instead, which loads messages only after the
     * server answers. When all three are empty, nothing is requested except the read-status
     * update, which then carries the empty id.
     */
    public ConsultChatPresenter(ConsultInfo consultInfo, ConsultIDInfo consultIDInfo, ConsultChatActivity consultChatActivity, String consultId) {
        attach(consultChatActivity);
        this.mConsultInfo = consultInfo;
        this.mConsultIdInfo = consultIDInfo;
        if (consultInfo != null) {
            this.consultId = consultInfo.counselId;
            this.did = consultInfo.doctorId;
            // Loads the local messages from start time 0 with QUERY_COUNT as the limit. The first
            // non-empty page replaces the list and then refreshes the footer through
            // disposeMessage.
            queryMessage(this.consultId, 0, QUERY_COUNT);
            queryConsultHistiryListByUser(consultInfo.doctorId);
            //获取医生团队成员
            if (!TextUtils.isEmpty(consultInfo.tid)){
                queryTeamList(consultInfo.doctorId,consultInfo.tid);
            }

            // The current consult is handed to the view as a one-element list.
            ArrayList<ConsultInfo> tempList = new ArrayList<>();
            tempList.add(consultInfo);

            view().addCurrentConsultInfos(tempList);
            //详情之前需要先设置名字与医生头像
            view().showDoctorName(consultInfo.doctorName);
            view().setPhotoUrl(consultInfo.doctorPhoto, consultInfo.patientPhoto);
            //根据咨询信息更新底部样式
            updateViewShowByConsultInfo(consultInfo);
            // Registration for live IM messages happens here only for the ConsultInfo entry; the
            // other entries register inside getDetail's success handler once detail data is
            // stored.
            RYIMManager.getManager().registerListener(busListener);
        } else if (consultIDInfo != null) {
            this.consultId = consultIDInfo.id;
            getDetail();
        } else {
            if (!TextUtils.isEmpty(consultId)) {
                this.consultId = consultId;
                getDetail();
            }
        }
        // Marks the consult read on the server; updateConsuleReadStatus only logs failures.
        updateConsuleReadStatus();



        // This reads the field consultId set in the branches above, not the constructor argument.
        RYIMManager.getManager().setCurrentConsultId(this.consultId);
    }

    /**
     * Refreshes consultId from the entry data before loading attachments, preferring mConsultInfo
     * over mConsultIdInfo. With neither set it does nothing.
     */
    public void getAtta() {
        if (mConsultInfo != null) {
            consultId = mConsultInfo.counselId;
            getConsultAtta(mConsultInfo.counselId);
        } else if (mConsultIdInfo != null) {
            consultId = mConsultIdInfo.id;
            getConsultAtta(mConsultIdInfo.id);
        }
    }

    public String getConsultId() {
        return consultId;
    }

    public String getDid() {
        return did;
    }

    /**
     * 获取：会话内所有附件。
     *
     * @param cid
     */
    void getConsultAtta(String cid) {
        // Loads the attachment lists for cid behind a loading text. On success the view is updated
        // first, then the counters are taken from the list sizes: for example, 2 ECGs and 3 images
        // give ecgAttaNum 2 and imgAttaNum 3. On failure the counters keep their previous values
        // and the view gets the reason.
        ConsultModel.getConsultAttas(cid)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<ConsultAttaInfo>>(this) {
                    @Override
                    public void success(Result<ConsultAttaInfo> result) {
                        view().onGetAttaSuccess(result.result);
                        if (result.result != null) {
                            ecgAttaNum = result.result.ecgs.size();
                            imgAttaNum = result.result.imgs.size();
                        } else {
                            ecgAttaNum = 0;
                            imgAttaNum = 0;
                        }
                    }

                    @Override
                    public void failed(Result<ConsultAttaInfo> result) {
                        super.failed(result);
                        view().onGetAttaFailed(result.reason);
                    }
                }.withLoadingText(XJKApplication.getInstance().getString(R.string.please_wait)));
    }

    /**
     * Fetches this user's consult history with the given doctor, taking the user id from
     * SharedUtils under "key_user_id". Success, failure and error all dismiss the loading
     * indicator.
     */
    public void queryConsultHistiryListByUser(String did) {
        ConsultModel.queryConsultHistoryListByUser(did, SharedUtils.getString("key_user_id"), 0, "")
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<Page<ConsultInfo>>>(this) {
                    @Override
                    public void success(Result<Page<ConsultInfo>> result) {
                        view().getHisConsultSuccess(result.result);
                        view().onDismissLoading(true);
                    }

                    @Override
                    public void failed(Result<Page<ConsultInfo>> result) {
                        super.failed(result);
                        view().getHisConsultFailed(result.reason);
                        view().onDismissLoading(true);

                    }

                    @Override
                    public void error(Throwable e) {
                        super.error(e);
                        view().onDismissLoading(true);
                        XJKLog.d(tag, "获取咨询历史记录失败" + e.getMessage());
                    }
                });
    }

    /**
     * 请求详情
     */
    public void getDetail() {
        // Input is disabled while the detail request runs. Only a successful result enables it
        // again; failed and error disable it once more, this time with a retry hint and a network
        // toast.
        view().showLoading(XJKApplication.getInstance().getString(R.string.request_detail_ing), false);
        view().disableBottomView(true, null);
        ObserverHandler<Result<ConsultDetailInfo>> handler = new ObserverHandler<Result<ConsultDetailInfo>>(this) {


            @Override
            public void success(Result<ConsultDetailInfo> result) {
                // On success the detail is copied into mConsultInfo. Then the doctor profile, the
                // history and the team are requested, the fee is scaled and the local messages are
                // loaded. The listener is registered last, so newMessage finds detailInfo set when
                // it runs.
                if (result.isSuccess()) {
                    view().disableBottomView(false, null);
                    detailInfo = result.result;
                    did = result.result.dId;
                    fullDataToConsultInfo(detailInfo);

                    // The did field is used here because an id-only entry has no doctor id before
                    // this response.
                    queryDocInfo(did);
                    queryConsultHistiryListByUser(did);
                    if (!TextUtils.isEmpty(detailInfo.tid)){
                        queryTeamList(did,detailInfo.tid);
                    }

                    view().showDoctorName(detailInfo.dName);
                    view().setPhotoUrl(detailInfo.dPhoto, detailInfo.pPhoto);
                    //对返回的价钱打个六折
                    detailInfo.counselFee = MoneyRound.floatScaleToFloat(detailInfo.counselFee * 0.6f);
                    view().getFeeSuccess(detailInfo.counselFee);
                    //加载用户和医生的消息
                    queryMessage(detailInfo.counselId, 0, QUERY_COUNT);

                    // updateViewShow reads detailInfo, which has just been set on this path.
                    updateViewShow();
                    RYIMManager.getManager().registerListener(busListener);
                }
            }

            @Override
            public void failed(Result<ConsultDetailInfo> result) {
                super.failed(result);
                view().onDismissLoading(true);
                //详情数据获取失败后
                view().disableBottomView(true, XJKApplication.getInstance().getString(R.string.request_chat_detail_failed_please_retry));
                view().toast(XJKApplication.getInstance().getString(R.string.network_congestion));
            }

            @Override
            public void error(Throwable e) {
                super.error(e);
                view().onDismissLoading(true);
                //详情数据获取失败后
                view().disableBottomView(true, XJKApplication.getInstance().getString(R.string.request_chat_detail_failed_please_retry));
                view().toast(XJKApplication.getInstance().getString(R.string.network_congestion));
            }
        };

        // The request id comes from the first non-null source, in the same order as in the
        // constructor: mConsultInfo, then mConsultIdInfo, then the consultId field. All three
        // requests share the one handler defined above.
        if (mConsultInfo != null) {
            view().showDoctorName(mConsultInfo.doctorName);
            HttpEngine.api().getConsultInfo(mConsultInfo.counselId, 1, 1, "1")
                    .compose(applyDestroyEvent())
                    .subscribe(handler);
            XJKLog.i(tag, "咨询历史接口参数");
        } else if (mConsultIdInfo != null) {
            XJKLog.i(tag, "咨询MD5接口参数");
            HttpEngine.api().getConsultInfo(mConsultIdInfo.id, 1, 1, "1")
                    .compose(applyDestroyEvent())
                    .subscribe(handler);
        } else {
            if (!TextUtils.isEmpty(consultId)) {
                HttpEngine.api().getConsultInfo(consultId, 1, 1, "1")
                        .compose(applyDestroyEvent())
                        .subscribe(handler);
            }
        }
    }

    /**
     * 从详情接口返回数据中获取场景的数据
     *
     * @param info
     */
    private void fullDataToConsultInfo(ConsultDetailInfo info) {
        // Copies the ids, status, close reason, time and photos of a detail response into
        // mConsultInfo, creating it when it is absent. Code that reads mConsultInfo, such as the
        // patient id in getsendLocalMessageInfo, can then work after an id-only entry.
        if (mConsultInfo == null) {
            mConsultInfo = new ConsultInfo();
        }
        mConsultInfo.counselId = info.counselId;
        mConsultInfo.close_reason = info.close_reason;
        mConsultInfo.counselTime = info.counselTime;
        mConsultInfo.doctorId = info.dId;
        mConsultInfo.status = info.status;
        mConsultInfo.counsel_status = info.counsel_status;
        mConsultInfo.doctorPhoto = info.dPhoto;
        mConsultInfo.patientPhoto = info.pPhoto;

    }

    /**
     * 通过id获取咨询详情
     *
     * @param consultInfo
     */
    public void getDetailById(ConsultInfo consultInfo) {
        // Fetches the detail of any consult, not only the current one. detailInfo is replaced only
        // when the response belongs to consultId, while did is taken from the response in every
        // case. On success it downloads that consult's history at position 0 and marks that
        // consult read.
        String cid = consultInfo.counselId;
        ObserverHandler<Result<ConsultDetailInfo>> handler = new ObserverHandler<Result<ConsultDetailInfo>>(this) {
            @Override
            public void success(Result<ConsultDetailInfo> result) {
                if (result.isSuccess()) {
                    if (consultId.equals(result.result.counselId)) {
                        detailInfo = result.result;
                    }
                    did = result.result.dId;

                    downloadAllHistoryMessagesById(consultInfo, 0);
                    view().dismissLoading();
                    updateConsuleReadStatusById(consultInfo.counselId);

                }
            }

            @Override
            public void failed(Result<ConsultDetailInfo> result) {
                super.failed(result);
                view().dismissLoading();
                view().toast(XJKApplication.getInstance().getString(R.string.network_congestion));
            }

            @Override
            public void error(Throwable e) {
                super.error(e);
                view().dismissLoading();
                view().toast(XJKApplication.getInstance().getString(R.string.network_congestion));
            }
        }.withLoadingText(XJKApplication.getInstance().getString(R.string.request_detail_ing));
        HttpEngine.api().getConsultInfo(cid, 1, 1, "1")
                .compose(applyDestroyEvent())
                .subscribe(handler);

    }

    /**
     * 加载更多消息
     */
    public void loadMoreMsg() {
        // Needs either detail data or a ConsultInfo with a doctor id. It pages backwards from
        // lastMsgTime, and because lastMsgTime is no longer 0, queryMessage prepends the results.
        if (detailInfo != null || (mConsultInfo != null && mConsultInfo.doctorId != null)) {
            queryMessage(detailInfo == null ? mConsultInfo.counselId : detailInfo.counselId, lastMsgTime, QUERY_COUNT);
        }
    }

    /**
     * 发送消息
     *
     * @param objectName
     * @param info
     */
    public void sendMsg(String objectName, String info) {
        // The input is cleared before the send starts, and msgSyncRy puts the text back if sending
        // fails. When offline nothing is sent and the input is kept.
        if (NetworkUtils.isWork()) {
            view().clearEdit();
            msgSyncRy(objectName, info);
        } else {
            view().toast(XJKApplication.getInstance().getString(R.string.please_check_or_switch_network));
        }
    }

    /**
     * 发送穿透消息。
     *
     * @param objectName
     * @param info1
     */
    public void sendThroughMsg(String objectName, String info1) {
        // Whatever info1 holds, the content sent is the localized R.string.patient_close_consult
        // text, as a pass-through message. When offline nothing happens.
        if (NetworkUtils.isWork()) {
            NormalMessageInfo info = new NormalMessageInfo();
            String content = XJKApplication.getInstance().getString(R.string.patient_close_consult);
            throughMsgSyncRy(objectName, content);
        }
    }

    /**
     * 发送消息：同步服务器。
     *
     * @param objectName
     * @param info
     * @param uid
     * @param message
     */
    private void msgSyncServer(String objectName, String info, String uid, Message message, MessageSendListener messageSendListener, LocalMessageInfo localMessageInfo) {
        // Server step of the resumable pipeline. It posts the message to the consult with its IM
        // uid and with the numeric type that Constant.TYPE_STR_2_INT maps objectName to. For a
        // normal message, success ends the pipeline: the local record is deleted and the listener
        // is told. For app:default_end it marks isSyncServerSuccess, saves the record and
        // continues with closeConsult.
        Observer observer = new Observer<Result<MessageInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Result<MessageInfo> resultResult) {
                if (resultResult.isSuccess()) {
                    MessageInfo data = resultResult.result;
                    ConsultMessageInfo c = new ConsultMessageInfo();
                    c.id = data.id;
                    c.sendTime = data.time;
                    UserInfo userInfo = UserModel.getLocalUserInfo();
                    if (userInfo != null) {
                        c.photo = userInfo.photo;
                    }
                    // End messages keep their local record, so a failure in the close or
                    // evaluation step can resume through msgSyncRy(LocalMessageInfo, ...) without
                    // repeating the IM send or the server copy.
                    if (!objectName.equals("app:default_end")) {
                        DataBaseHelper.getInstance().delete(localMessageInfo);
                        XJKLog.i(tag, "消息发送服务器成功,调用回调函数 msg = " + info + "current Thread is MainThread == " + (Looper.myLooper() == Looper.getMainLooper()));
                        // The pair carries consultId and the IM Message, so the view can match it
                        // to the pending entry.
                        messageSendListener.onSendSuccess(new Pair<String, Object>(consultId, message));
                    } else {
                        localMessageInfo.isSyncServerSuccess = true;
                        DataBaseHelper.getInstance().insert(localMessageInfo);
                        // From here, the listener callbacks come from evaluationAndClose and
                        // evaluation rather than from this observer.
                        closeConsult(localMessageInfo, messageSendListener);
                    }
                } else {
                    XJKLog.i(tag, "消息发送服务器失败");
                    messageSendListener.onSendFailed();
                }
            }

            @Override
            public void onError(Throwable e) {
                messageSendListener.onSendFailed();
                // On a network error the local record is looked up by the IM messageId and saved
                // again with isSending false. Its other flags are kept, so a retry resumes from
                // the same step.
                List<LocalMessageInfo> temp = DataBaseHelper.getInstance().query(QueryBuilder
                                .create(LocalMessageInfo.class)
                                .whereEquals("messageId", message.getMessageId())
                        , DataBaseHelper.OperateType.Single, false);
                if (temp != null && temp.size() > 0) {
                    LocalMessageInfo local = temp.get(0);
                    local.isSending = false;
                    DataBaseHelper.getInstance().insert(local);
                }
                e.printStackTrace();
                // The sending indicator is cleared on both error and completion.
                view().sendingMsgState(false);
            }

            @Override
            public void onComplete() {
                view().sendingMsgState(false);
            }
        };

        HttpEngine.api().addConsultInfo(consultId,
                info,
                "0",
                uid,
                Constant.TYPE_STR_2_INT.get(objectName)).
                compose(applyDestroyEvent()).
                subscribe(observer);
    }

    /**
     * Server sync without a listener, used by the direct send paths. On success only the local
     * record matching the IM messageId is deleted. A failed result is only logged, and no caller
     * is told.
     */
    private void msgSyncServer(String objectName, String info, String uid, Message message) {
        Observer observer = new Observer<Result<MessageInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Result<MessageInfo> resultResult) {
                if (resultResult.isSuccess()) {
                    MessageInfo data = resultResult.result;
                    ConsultMessageInfo c = new ConsultMessageInfo();
                    c.id = data.id;
                    c.sendTime = data.time;
                    UserInfo userInfo = UserModel.getLocalUserInfo();
                    if (userInfo != null) {
                        c.photo = userInfo.photo;
                    }
                    //发送成功后，要将本地消息删除
                    DataBaseHelper.getInstance().delete(QueryBuilder.create(LocalMessageInfo.class)
                            .whereEquals("messageId", message.getMessageId()).getwhereBuilder(), DataBaseHelper.OperateType.Single, false);

                    XJKLog.i(tag, "消息发送服务器成功 msg = " + info);
                } else {
                    XJKLog.i(tag, "消息发送服务器失败");
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                view().sendingMsgState(false);
            }

            @Override
            public void onComplete() {
                view().sendingMsgState(false);
            }
        };

        HttpEngine.api().addConsultInfo(consultId,
                info,
                "0",
                uid,
                Constant.TYPE_STR_2_INT.get(objectName)).
                compose(applyDestroyEvent()).
                subscribe(observer);
    }

    /**
     * 将消息保存在数据库。
     *
     * @param info
     * @param message
     */
    private void saveToDb(String info, Message message) {
        MessageInfoEntity msg = new MessageInfoEntity(
                message.getUId(),
                consultId,
                SharedUtils.getString("key_user_id"),
                Constant.TYPE_STR_2_INT.get(message.getObjectName()),
                info,
                message.getSentTime()
        );

        DataBaseHelper.getInstance().insert(msg);
    }

    /**
     * 发送消息：融云。
     *
     * @param objectName
     * @param info
     */
    private void msgSyncRy(String objectName, String info) {
        // Direct send without a local record. The IM send runs on the io scheduler and its results
        // are delivered on the main thread. On success the list scrolls, disposeMessage updates
        // the reply or close state, and the server sync without a listener follows.
        view().sendingMsgState(true);
        String receId;
        // The receiver is the doctor: detailInfo.dId when detail is loaded, otherwise
        // mConsultInfo.doctorId. Because && binds tighter than ||, the condition reads as
        // (mConsultInfo set with a doctor id) or (detailInfo set).
        if ((mConsultInfo != null && !TextUtils.isEmpty(mConsultInfo.doctorId) || detailInfo != null)) {
            receId = detailInfo == null ? mConsultInfo.doctorId : detailInfo.dId;

            String msg = info;

            RYIMManager.getManager().sendTextMsg(objectName,
                    consultId,
                    receId, info)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Observer<Message>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(Message message) {
                            view().sendingMsgState(false);
                            view().listToBottom();
                            // Applying disposeMessage to the message just sent means that an end
                            // message sent this way closes the input at once.
                            disposeMessage(message);
                            //同步服务器。
                            msgSyncServer(objectName, msg, message.getUId(), message);
                        }

                        @Override
                        public void onError(Throwable e) {
                            // On failure the text is put back into the input. info is parsed as
                            // NormalMessageInfo JSON and its content is used. A plain string such
                            // as hello is not a JSON object, so Gson throws JsonSyntaxException
                            // and the raw string is restored.
                            view().sendingMsgState(false);
                            view().toast(XJKApplication.getInstance().getString(R.string.message_send_failed));
                            String text = "";
                            try {
                                NormalMessageInfo normalMessageInfo = new Gson().fromJson(msg, NormalMessageInfo.class);
                                if (normalMessageInfo!=null) {
                                    text = normalMessageInfo.content;
                                }
                            } catch (JsonSyntaxException e1) {
                                text = msg;
                            }
                            view().setEditText(text);
                            e.printStackTrace();
                        }

                        @Override
                        public void onComplete() {
                        }
                    });

        } else {
            // Without a receiver id no IM send is attempted; the input gets the same text
            // restoration as the IM failure path.
            view().toast(XJKApplication.getInstance().getString(R.string.message_send_failed));
            String text = "";
            try {
                NormalMessageInfo normalMessageInfo = new Gson().fromJson(info, NormalMessageInfo.class);
                if (normalMessageInfo!=null) {
                    text = normalMessageInfo.content;
                }
            } catch (JsonSyntaxException e) {
                text = info;
            }
            view().setEditText(text);
        }
    }

    /**
     * 穿透消息：融云。
     *
     * @param localMessageInfo
     * @param messageSendListener
     */
    public void throughMsgSyncRy(LocalMessageInfo localMessageInfo, MessageSendListener messageSendListener) {
        // Resumable pass-through send. A record whose IM send already succeeded goes straight to
        // the server step. Otherwise the record is saved first, sent through the IM layer, and
        // rewritten with the IM message before the server step. A null record does nothing and
        // gives no callback.
        if (localMessageInfo != null) {
            String info = localMessageInfo.normalMessageInfo;
            String type = localMessageInfo.type;

            view().sendingMsgState(true);
            String receId;
            if (localMessageInfo.isSendRYSuccess) {
                messageSendListener.onStart();
                // The IM Message was stored as JSON in the message field; rebuilding it gives the
                // server step the same uid the IM send produced.
                Message message = MyMessage.getMessage(new Gson().fromJson(localMessageInfo.message, MyMessage.class));
                msgSyncServer(type, info, message.getUId(), message, messageSendListener, localMessageInfo);
            } else {
                String cid = consultId;
                messageSendListener.onStart();
                if ((mConsultInfo != null && !TextUtils.isEmpty(mConsultInfo.doctorId) || detailInfo != null)) {
                    receId = detailInfo == null ? mConsultInfo.doctorId : detailInfo.dId;

                    // Saving before the IM send keeps the pending message in the database if the
                    // send fails, so it can be retried.
                    DataBaseHelper.getInstance().insert(localMessageInfo);
                    RYIMManager.getManager().sendThroughMsg(type, cid, receId, info)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe(new Observer<Message>() {
                                @Override
                                public void onSubscribe(Disposable d) {
                                }

                                @Override
                                public void onNext(Message message) {
                                    view().sendingMsgState(false);
                                    // The record is deleted and inserted again after messageId
                                    // changes from the locally generated value to the IM id.
                                    // msgSyncServer's error path looks the record up by that IM
                                    // id.
                                    DataBaseHelper.getInstance().delete(localMessageInfo, DataBaseHelper.OperateType.Single, false);
                                    localMessageInfo.message = new Gson().toJson(message);
                                    localMessageInfo.messageId = String.valueOf(message.getMessageId());
                                    localMessageInfo.sendTime = message.getSentTime();
                                    localMessageInfo.isSendRYSuccess = true;
                                    DataBaseHelper.getInstance().insert(localMessageInfo);
                                    //同步服务器。
                                    msgSyncServer(type, info, message.getUId(), message, messageSendListener, localMessageInfo);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    // On IM failure the record is kept with isSending false and
                                    // isSendRYSuccess still false, so the next attempt starts
                                    // again with the IM send.
                                    messageSendListener.onSendFailed();
                                    localMessageInfo.isSending = false;
                                    DataBaseHelper.getInstance().insert(localMessageInfo);
                                    view().sendingMsgState(false);
                                    view().toast(XJKApplication.getInstance().getString(R.string.message_send_failed));
                                    e.printStackTrace();
                                }

                                @Override
                                public void onComplete() {
                                }
                            });
                } else {
                    // Without a receiver id the record is stored as not sending, and the listener
                    // gets onSendFailed.
                    messageSendListener.onSendFailed();
                    localMessageInfo.isSending = false;
                    DataBaseHelper.getInstance().insert(localMessageInfo);
                    view().toast(XJKApplication.getInstance().getString(R.string.message_send_failed));
                }
            }
        }
    }

    /**
     * 穿透消息：融云。
     *
     * @param objectName
     * @param info
     */
    private void throughMsgSyncRy(String objectName, String info) {
        // Pass-through send with no local record and no listener. IM errors are only printed, and
        // without a receiver id nothing happens.
        String receId;
        if ((mConsultInfo != null && !TextUtils.isEmpty(mConsultInfo.doctorId) || detailInfo != null)) {
            receId = detailInfo == null ? mConsultInfo.doctorId : detailInfo.dId;

            String msg = info;
            RYIMManager.getManager().sendThroughMsg(objectName,
                    consultId,
                    receId, info)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Observer<Message>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(Message message) {
                            //同步服务器。
                            msgSyncServer(objectName, msg, message.getUId(), message);
                            XJKLog.i(tag, "穿透消息发送成功~");

                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        }
    }

    /**
     * 加载消息
     *
     * @param startTime
     * @param count
     */
    public void queryMessage(long startTime, int count) {
        // Overload scoped to the current consultId.
        queryMessage(consultId, startTime, count);
    }

    /**
     * 加载消息
     *
     * @param cid
     * @param startTime
     * @param count
     */
    public void queryMessage(String cid, long startTime, int count) {

        // The conversation for cid is resolved first. Its target id, together with the consultId
        // field rather than cid, then selects up to count local messages starting from startTime.
        RYIMManager.getManager()
                .getConversationManager()
                .getConverIdByTargetUserId(cid)
                .flatMap(
                        new Function<Conversation, ObservableSource<List<Message>>>() {
                            @Override
                            public ObservableSource<List<Message>> apply(Conversation conversation) throws Exception {
                                return RYIMManager
                                        .getManager().getdBmanager().queryMsgByCid(conversation.getTargetId(), consultId, startTime, count);
                            }
                        })
                .subscribe(new ResourceObserver<List<Message>>() {
                    @Override
                    public void onNext(List<Message> messages) {
                        // Each message is inserted at index 0, so the list ends up in the reverse
                        // of the order the store returned. Each message is also counted: one sent
                        // by this device, or whose sender id contains the trimmed user id, is a
                        // user message; any other is a doctor message.
                        ArrayList<Pair<String, Object>> pairs = new ArrayList<>();
                        if (messages != null) {
                            for (Message message : messages) {
                                pairs.add(0, new Pair<String, Object>(consultId, message));
                                String userId = SharedUtils.getString("key_user_id");
                                // User ids may carry a suffix after an underscore, which is cut
                                // off: "u42_app" has its underscore at index 3 and becomes "u42".
                                // An underscore at index 0 is left in place, because indexOf must
                                // be greater than 0.
                                if (userId.indexOf("_") > 0) {
                                    userId = userId.substring(0, userId.indexOf("_"));
                                }
                                if (message.getMessageDirection() == Message.MessageDirection.SEND ||
                                        message.getSenderUserId().contains(userId)) {
                                    userMsgNum++;
                                } else {
                                    doctorMsgNum++;
                                }
                            }

                        }
                        if (pairs.size() > 0) {
                            // The last entry is taken before local records are merged, so
                            // disposeMessage below sees the last message from the IM store, not a
                            // pending local one.
                            Message message = (Message) pairs.get(pairs.size() - 1).second;

                            // disposeLocalMessage edits pairs in place: matching entries are
                            // replaced, new pending records are appended, and the list is sorted
                            // by send time. Its return value is not needed here.
                            disposeLocalMessage(pairs);
                            // The first load replaces the whole list and scrolls to the bottom;
                            // later loads prepend the page above the messages already shown.
                            if (lastMsgTime == 0) {
                                view().notifyMsgsData(pairs);
                                disposeMessage(message);
                                view().listToBottom();
                            } else {
                                view().insertMsgToFirst(pairs);
                            }
                            //更新时间
                            if (pairs.get(0).second instanceof Message) {
                                // lastMsgTime takes the send time of the first entry after
                                // sorting, which is where the next loadMoreMsg starts.
                                lastMsgTime = ((Message) pairs.get(0).second).getSentTime();
                            } else {
                                lastMsgTime = ((LocalMessageInfo) pairs.get(0).second).sendTime;
                            }
                            // With QUERY_COUNT at 9999, any page smaller than that ends paging.
                            if (pairs.size() < QUERY_COUNT) {
                                haveMoreMsg = false;
                                view().noMoreMsg();
                            }
                            //如果是于该消息列表第一次初始化,第一次
                            if (lastMsgTime == 0 && RYIMManager.getManager().isConnected()) {
                                downloadAllHistoryMessages();
                            } else {
                                view().onDismissLoading(true);
                            }
                        } else {
                            // An empty local store on the first load triggers a full server
                            // download when the IM connection is up.
                            haveMoreMsg = false;
                            view().noMoreMsg();
                            if (lastMsgTime == 0 && RYIMManager.getManager().isConnected()) {
                                downloadAllHistoryMessages();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        XJKLog.d(tag, "------------------------- e = " + e);

                        // On error the view gets an empty list and paging stops. On the first
                        // load, with the IM connection up, the server history is fetched instead.
                        view().addOneMessage(new ArrayList<Pair<String, Object>>());
                        if (lastMsgTime == 0 && RYIMManager.getManager().isConnected()) {
                            downloadAllHistoryMessages();
                        }
                        haveMoreMsg = false;
                        view().noMoreMsg();
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    /**
     * 处理本地message。
     *
     * @param pairArrayList
     */
    private ArrayList<Pair<String, Object>> disposeLocalMessage(ArrayList<Pair<String, Object>> pairArrayList) {
        // Merges the pending LocalMessageInfo records of consultId into the list. A null input is
        // replaced by a new list, which lets downloadAllHistoryMessages get the local records on
        // their own.
        if (pairArrayList == null) {
            pairArrayList = new ArrayList<>();
        }
        List<LocalMessageInfo> localMessageInfoList = DataBaseHelper.getInstance().
                query(QueryBuilder.create(LocalMessageInfo.class).
                        whereEquals("consultId", consultId));
        if (localMessageInfoList != null && localMessageInfoList.size() > 0) {
            ArrayList<Pair<String, Object>> cacheList = new ArrayList<>();
            for (int j = 0; j < localMessageInfoList.size(); j++) {
                LocalMessageInfo localMessageInfo = localMessageInfoList.get(j);
                // Each record stores its IM Message as JSON; it is rebuilt here so its message id
                // can be compared with the entries already in the list.
                Message message = MyMessage.getMessage(new Gson().fromJson(localMessageInfo.message, MyMessage.class));
                //消息顺序排列要根据消息list,localmessage，localmessage是最新的
                if (pairArrayList != null && pairArrayList.size() > 0) {
                    int index = -1;
                    for (int i = 0; i < pairArrayList.size(); i++) {
                        if ((pairArrayList.get(i).second instanceof Message) && ((Message) pairArrayList.get(i).second).getMessageId() == message.getMessageId()) {//如果已经有一条相等的消息
                            index = i;
                            break;
                        }
                    }
                    // A record whose message id is already in the list replaces that entry at the
                    // same index, so the record's sending state is shown instead of the plain
                    // message. Records not found are collected and counted as user messages.
                    if (index >= 0) {
                        pairArrayList.remove(index);
                        pairArrayList.add(index, new Pair<String, Object>(consultId, localMessageInfo));
                    } else {
                        userMsgNum++;
                        cacheList.add(new Pair<String, Object>(consultId, localMessageInfo));
                    }

                } else {
                    userMsgNum++;
                    cacheList.add(new Pair<String, Object>(consultId, localMessageInfo));
                }

            }
            pairArrayList.addAll(cacheList);
            // Sorts in ascending order of send time, reading getSentTime for Message entries and
            // sendTime for LocalMessageInfo entries. Example: [A at 100, B at 300] plus a pending
            // L at 200 becomes [A, L, B]. Collections.sort is stable, so entries with equal times
            // keep their previous order.
            Collections.sort(pairArrayList, new Comparator<Pair<String, Object>>() {
                //升序排列
                @Override
                public int compare(Pair<String, Object> o1, Pair<String, Object> o2) {
                    long time1;
                    long time2;
                    if (o1.second instanceof Message) {
                        time1 = ((Message) o1.second).getSentTime();
                    } else {
                        time1 = ((LocalMessageInfo) o1.second).sendTime;
                    }
                    if (o2.second instanceof Message) {
                        time2 = ((Message) o2.second).getSentTime();
                    } else {
                        time2 = ((LocalMessageInfo) o2.second).sendTime;
                    }
                    if (time1 > time2) {
                        return 1;
                    } else if (time1 < time2) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
        }

        return pairArrayList;
    }

    /**
     * 拉去当前咨询id历史消息。
     */
    private void downloadAllHistoryMessages() {
        // Fetches the consult's full server history. Input is disabled while it runs, and
        // insertNum is reset because the insert callbacks below count up from it.
        view().showLoading(XJKApplication.getInstance().getString(R.string.download_record_ing), false);
        view().disableBottomView(true, null);
        insertNum = 0;
        //网络去获取所以历史
        Observer observer = new Observer<Result<ConsultDetailInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Result<ConsultDetailInfo> consultDetailInfoResult) {
                view().onDismissLoading(true);
                if (consultDetailInfoResult.isSuccess()) {
                    // The response replaces detailInfo, so later footer updates and receiver
                    // lookups use this fresh copy.
                    detailInfo = consultDetailInfoResult.result;
                    String cid = detailInfo.counselId;
                    //云端消息
                    if (detailInfo.mMessageInfos == null || detailInfo.mMessageInfos.size() == 0) {
                        view().dismissLoading();
                    }
                    // Sorts the server messages in ascending order of time. A comparison parses
                    // sendTime into sendTimestamp only while it is still 0, so later comparisons
                    // reuse the stored value. An empty sendTime leaves 0, which sorts first.
                    if (detailInfo.mMessageInfos != null) Collections.sort(detailInfo.mMessageInfos, new Comparator<ConsultMessageInfo>() {
                        //升序排列
                        @Override
                        public int compare(ConsultMessageInfo o1, ConsultMessageInfo o2) {
                            if (o1.sendTimestamp == 0) {
                                if (TextUtils.isEmpty(o1.sendTime)) {
                                    o1.sendTimestamp = 0;
                                } else {
                                    o1.sendTimestamp = DateUtils.parse_yyyyMMddHHmmss(o1.sendTime).getTime();
                                }
                            }
                            if (o2.sendTimestamp == 0) {
                                if (TextUtils.isEmpty(o2.sendTime)) {
                                    o2.sendTimestamp = 0;
                                } else {
                                    o2.sendTimestamp = DateUtils.parse_yyyyMMddHHmmss(o2.sendTime).getTime();
                                }
                            }
                            if (o1.sendTimestamp > o2.sendTimestamp) {
                                return 1;
                            } else if (o1.sendTimestamp < o2.sendTimestamp) {
                                return -1;
                            } else {
                                return 0;
                            }
                        }
                    });
                    // Messages whose deleteUserId contains the current user id are skipped. The
                    // others are written into the IM local store, with type 0 mapped to an
                    // outgoing message and any other type to an incoming one.
                    for (int i = 0; detailInfo.mMessageInfos != null && i < detailInfo.mMessageInfos.size(); i++) {
                        ConsultMessageInfo entry = detailInfo.mMessageInfos.get(i);

                        if (TextUtils.isEmpty(entry.deleteUserId) || !entry.deleteUserId.contains(SharedUtils.getString("key_user_id")))
                            RYIMManager.getManager().getdBmanager().
                                    insertMessage(entry.type == 0 ? RYIMManager.MsgDirection.OUT : RYIMManager.MsgDirection.IN,
                                            entry.messageId,
                                            Constant.TYPE_INT_2_STR.get(entry.messageType)
                                            , detailInfo.counselId
                                            , detailInfo.counselId
                                            , entry.senderUserId,
                                            entry.context,
                                            DateUtils.parse_yyyyMMddHHmmss(entry.sendTime).getTime(), new InsertMsgCallback(detailInfo.mMessageInfos.size(), i) {
                                                @Override
                                                public void status(boolean success, Message message, Throwable e) {
                                                    insertNum++;

                                                    // Each insert callback adds to insertNum. When it
                                                    // equals size, the list size handed to
                                                    // InsertMsgCallback, DownloadHistoryMessageOverInfo
                                                    // is posted for cid and haveMoreMsg is set from
                                                    // whether size exceeds QUERY_COUNT; for example, 120
                                                    // gives false.
                                                    if (size == insertNum) {
                                                        EventBus.getDefault().post(new DownloadHistoryMessageOverInfo(cid));
                                                        if (size <= QUERY_COUNT) {
                                                            haveMoreMsg = false;
                                                        } else {
                                                            haveMoreMsg = true;

                                                        }
                                                    }
                                                }
                                            });
                    }


                    /**处理来自本地的消息。*/
                    ArrayList<Pair<String, Object>> localMessageList = disposeLocalMessage(null);
                    if (detailInfo.mMessageInfos != null && detailInfo.mMessageInfos.size() > 0) {
                        // If insertNum is still 0 here, no insert callback has run yet. The list
                        // is then rendered from the server copy through getDetailById, which also
                        // sets did and marks the consult read. The consult id is chosen in the
                        // same source order as in getDetail.
                        if (insertNum == 0) {
                            ConsultInfo consultInfo;
                            if (mConsultInfo != null) {
                                consultInfo = mConsultInfo;
                            } else if (mConsultIdInfo != null) {
                                consultInfo = new ConsultInfo();
                                consultInfo.counselId = mConsultIdInfo.getId();
                            } else if (!TextUtils.isEmpty(consultId)) {
                                consultInfo = new ConsultInfo();
                                consultInfo.counselId = consultId;
                            } else {
                                consultInfo = null;
                            }
                            if (consultInfo != null) {
                                getDetailById(consultInfo);
                            }
                        }
                    } else {
                        // With no server messages, any pending local records are shown. Otherwise
                        // a single incoming text message, dated at the consult time, is built
                        // through getMessageByContent and shown, so the list is not empty.
                        if (localMessageList != null && localMessageList.size() > 0) {
                            view().notifyMsgsData(localMessageList);
                            view().listToBottom();
                        } else {
                            ArrayList<Pair<String, Object>> pairs = new ArrayList<>();
                            ConsultMessageInfo info = new ConsultMessageInfo();
                            info.sendTime = detailInfo.counselTime;
                            info.messageType = 0;
                            info.context = "~~~ 此咨询获取数据异常 ~~~";
                            info.counselId = detailInfo.counselId;
                            info.type = 1;

                            Message message = RYIMManager.getManager().getdBmanager().
                                    getMessageByContent(info.type == 0 ? RYIMManager.MsgDirection.OUT : RYIMManager.MsgDirection.IN,
                                            info.messageId,
                                            Constant.TYPE_INT_2_STR.get(info.messageType)
                                            , detailInfo.counselId
                                            , detailInfo.dId
                                            , info.type == 0 ? detailInfo.pId : detailInfo.dId,
                                            info.context,
                                            DateUtils.parse_yyyyMMddHHmmss(info.sendTime).getTime());
                            pairs.add(new Pair<String, Object>(cid, message));
                            view().getHisMessageByIdSuccess(pairs, 0, mConsultInfo);
                        }
                    }
                } else {
                    view().dismissLoading();
                    // A refresh-token error code is posted as a FreshAccessTokenErrorEvent
                    // carrying the code and the stored refresh token.
                    if (consultDetailInfoResult != null && ErrorMap.isFreshAccessTokenError(consultDetailInfoResult.code)) {
                        FreshAccessTokenErrorEvent event = new FreshAccessTokenErrorEvent();
                        event.code = consultDetailInfoResult.code;
                        event.freshAccessToken = SharedUtils.getString("key_fresh_access_token");
                        EventBus.getDefault().post(event);
                    }
                }
                // Input is enabled again after both successful and unsuccessful results.
                view().disableBottomView(false, null);
            }

            @Override
            public void onError(Throwable e) {

                if (view() != null) {
                    view().onDismissLoading(true);
                    view().dismissLoading();
                    view().toast(XJKApplication.getInstance().getString(R.string.network_congestion));
                }
            }

            @Override
            public void onComplete() {
            }
        };
        // Uses the same source order as getDetail, but this history request passes 999 as its
        // third argument where the detail request passes 1.
        if (mConsultInfo != null) {
            view().showDoctorName(mConsultInfo.doctorName);
            HttpEngine.api().getConsultInfo(mConsultInfo.counselId, 1, 999, "1")
                    .compose(applyDestroyEvent())
                    .subscribe(observer);
            XJKLog.i(tag, "咨询历史接口参数");
        } else if (mConsultIdInfo != null) {
            XJKLog.i(tag, "咨询MD5接口参数");
            HttpEngine.api().getConsultInfo(mConsultIdInfo.id, 1, 999, "1")
                    .compose(applyDestroyEvent())
                    .subscribe(observer);
        } else {
            if (!TextUtils.isEmpty(consultId)) {
                HttpEngine.api().getConsultInfo(consultId, 1, 999, "1")
                        .compose(applyDestroyEvent())
                        .subscribe(observer);
            }
        }
    }

    /**
     * 拉去指定咨询id历史消息。
     */
    public void downloadAllHistoryMessagesById(ConsultInfo consultInfo, int setLastPosition) {
        // Loads any consult's server history and builds Message objects in memory for display,
        // without writing them to the IM store. setLastPosition is passed through to the view, and
        // 0 marks an initial load. A null consult fails at once.
        view().showLoading(XJKApplication.getInstance().getString(R.string.download_record_ing), false);
        if (consultInfo == null) {
            view().dismissLoading();
            view().getHisMessageByIdFailed(setLastPosition);
            return;
        }
        // cid is captured here; the callbacks compare it with consultId to tell whether the loaded
        // consult is the current one.
        String cid = consultInfo.counselId;
        insertNum = 0;
        //网络去获取所以历史
        Observer observer = new Observer<Result<ConsultDetailInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Result<ConsultDetailInfo> consultDetailInfoResult) {
                if (consultDetailInfoResult.isSuccess()) {
                    ConsultDetailInfo consultDetailInfo = consultDetailInfoResult.result;
                    String counselId = consultDetailInfo.counselId;
                    //云端消息
                    if (consultDetailInfo.mMessageInfos != null && consultDetailInfo.mMessageInfos.size() > 0) {
                        ArrayList<Pair<String, Object>> list = new ArrayList<>();
                        Collections.sort(consultDetailInfo.mMessageInfos, new Comparator<ConsultMessageInfo>() {
                            //升序排列
                            @Override
                            public int compare(ConsultMessageInfo o1, ConsultMessageInfo o2) {
                                if (o1.sendTimestamp == 0) {
                                    if (TextUtils.isEmpty(o1.sendTime)) {
                                        o1.sendTimestamp = 0;
                                    } else {
                                        o1.sendTimestamp = DateUtils.parse_yyyyMMddHHmmss(o1.sendTime).getTime();
                                    }
                                }
                                if (o2.sendTimestamp == 0) {
                                    if (TextUtils.isEmpty(o2.sendTime)) {
                                        o2.sendTimestamp = 0;
                                    } else {
                                        o2.sendTimestamp = DateUtils.parse_yyyyMMddHHmmss(o2.sendTime).getTime();
                                    }
                                }
                                if (o1.sendTimestamp > o2.sendTimestamp) {
                                    return 1;
                                } else if (o1.sendTimestamp < o2.sendTimestamp) {
                                    return -1;
                                } else {
                                    return 0;
                                }
                            }
                        });
                        for (int i = 0; consultDetailInfo.mMessageInfos != null && i < consultDetailInfo.mMessageInfos.size(); i++) {
                            ConsultMessageInfo entry = consultDetailInfo.mMessageInfos.get(i);
                            // Uses the same deleted-by-user filter as downloadAllHistoryMessages.
                            // Here the sender id comes from each entry, and the doctor id is
                            // passed as the target.
                            if (TextUtils.isEmpty(entry.deleteUserId) || !entry.deleteUserId.contains(SharedUtils.getString("key_user_id")))
                                list.add(new Pair<String, Object>(counselId,
                                        RYIMManager.getManager().getdBmanager().
                                                getMessageByContent(entry.type == 0 ? RYIMManager.MsgDirection.OUT : RYIMManager.MsgDirection.IN,
                                                        entry.messageId,
                                                        Constant.TYPE_INT_2_STR.get(entry.messageType)
                                                        , consultDetailInfo.counselId
                                                        , consultDetailInfo.dId
                                                        , entry.senderUserId,
                                                        entry.context,
                                                        DateUtils.parse_yyyyMMddHHmmss(entry.sendTime).getTime())));
                        }
                        // On an initial load of a consult other than the current one, the footer
                        // is set to CURRENT_ALL_ITEM_NOT_NEWEST.
                        if (setLastPosition == 0) {//需要设置最新消息（初次加载）
                            if (!cid.equals(consultId)) {
                                view().setFooterShowStyle(ListFootViewShowController.FootStyle.CURRENT_ALL_ITEM_NOT_NEWEST);
                            }
                        }
                        //更新list
                        view().getHisMessageByIdSuccess(list, setLastPosition, consultInfo);
                        //更新界面样式
                        if (consultId.equals(cid) && list.size() > 0) {
                            Pair<String, Object> pair = list.get(list.size() - 1);
                            Message message = (Message) pair.second;
                            disposeMessage(message);
                        }
                    } else {
                        // An empty server history is shown as one incoming message with the
                        // localized abnormal-data text, dated at the consult time.
                        view().dismissLoading();
                        ArrayList<Pair<String, Object>> pairs = new ArrayList<>();
                        ConsultMessageInfo info = new ConsultMessageInfo();
                        info.sendTime = consultDetailInfo.counselTime;
                        info.messageType = 0;
                        info.context = XJKApplication.getInstance().getString(R.string.consult_message_get_abnormal_message);
                        info.counselId = consultDetailInfo.counselId;
                        info.type = 1;
                        Message message = RYIMManager.getManager().getdBmanager().
                                getMessageByContent(info.type == 0 ? RYIMManager.MsgDirection.OUT : RYIMManager.MsgDirection.IN,
                                        info.messageId,
                                        Constant.TYPE_INT_2_STR.get(info.messageType)
                                        , consultDetailInfo.counselId
                                        , consultDetailInfo.dId
                                        , info.senderUserId,
                                        info.context,
                                        DateUtils.parse_yyyyMMddHHmmss(info.sendTime).getTime());
                        pairs.add(new Pair<String, Object>(counselId, message));
                        //更新list
                        view().
                                getHisMessageByIdSuccess(pairs, setLastPosition, consultInfo);
                        //更新界面样式
                        if (setLastPosition == 0) {//需要设置最新消息（初次加载）
                            if (!cid.equals(consultId)) {
                                view().setFooterShowStyle(ListFootViewShowController.FootStyle.CURRENT_ALL_ITEM_NOT_NEWEST);
                            }
                        }

                    }
                } else {
                    // On a failed result the view is told that the load at setLastPosition failed,
                    // and a refresh-token error is also posted as an event.
                    view().dismissLoading();
                    view().getHisMessageByIdFailed(setLastPosition);
                    if (consultDetailInfoResult != null && ErrorMap.isFreshAccessTokenError(consultDetailInfoResult.code)) {
                        FreshAccessTokenErrorEvent event = new FreshAccessTokenErrorEvent();
                        event.code = consultDetailInfoResult.code;
                        event.freshAccessToken = SharedUtils.getString("key_fresh_access_token");
                        EventBus.getDefault().post(event);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                view().dismissLoading();
                view().toast(XJKApplication.getInstance().getString(R.string.network_congestion));
                view().getHisMessageByIdFailed(setLastPosition);
            }

            @Override
            public void onComplete() {
            }
        };
        HttpEngine.api().getConsultInfo(cid, 1, 999, "1")
                .compose(applyDestroyEvent())
                .subscribe(observer);
        XJKLog.i(tag, "咨询历史接口参数");

    }


    /**
     * Shared by both history downloads. Each download resets it when it starts, and the insert
     * callbacks in downloadAllHistoryMessages add to it.
     */
    private int insertNum = 0;

    @Override
    public void newMessage(Message message) {
        // A one-element array holds the cid so that the lambda passed to
        // MessageContentConver.getCid can assign it. For the four known object names the cid is
        // then read directly from the typed content. Content of a different class throws
        // ClassCastException, which the catch below logs as a wrong message type.
        String[] cid = {""};
        try {
            MessageContentConver.getCid(message.getContent(), s -> cid[0] = s);
            if (message.getObjectName().equals("app:msg")) {
                cid[0] = ((DefualtMessage) message.getContent()).getCid();
            } else if (message.getObjectName().equals("app:default_end")) {
                cid[0] = ((DefualtEndMessage) message.getContent()).getCid();
            } else if (message.getObjectName().equals("app:exception_end")) {
                cid[0] = ((ExceptionEndMessage) message.getContent()).getCid();
            } else if (message.getObjectName().equals("app:user_close")) {
                cid[0] = ((UserCloseMessage) message.getContent()).getCid();
            }
            String userId = SharedUtils.getString("key_user_id");
            if (userId.indexOf("_") > 0) {
                userId = userId.substring(0, userId.indexOf("_"));
            }
            if (detailInfo == null && mConsultInfo != null) {
                String doctorId = mConsultInfo.doctorId;
            } else {
                String dId = detailInfo.dId;
            }
            if (mConsultInfo != null || detailInfo != null) {
                if (cid[0].equals(consultId)) {
                    // A message not sent by this device, whose sender id does not contain the
                    // trimmed user id, counts as a doctor message. End messages set status 1 with
                    // close_reason 6 for app:default_end or 5 for app:exception_end.
                    // counsel_status becomes 1, and the footer is refreshed on the UI thread.
                    if (message.getMessageDirection() != Message.MessageDirection.SEND &&
                            !message.getSenderUserId().contains(userId)) {
                        doctorMsgNum++;
                        if (!message.getObjectName().equals("app:msg")) {
                            if (message.getObjectName().equals("app:default_end")) {
                                if (detailInfo == null) {
                                    mConsultInfo.status = 1;
                                    mConsultInfo.close_reason = 6;
                                } else {
                                    detailInfo.status = 1;
                                    detailInfo.close_reason = 6;
                                }
                            } else if (message.getObjectName().equals("app:exception_end")) {
                                if (detailInfo == null) {
                                    mConsultInfo.status = 1;
                                    mConsultInfo.close_reason = 5;
                                } else {
                                    detailInfo.status = 1;
                                    detailInfo.close_reason = 5;
                                }
                            }
                        }
                        // counsel_status is set on whichever object drives the footer:
                        // mConsultInfo until detailInfo exists, then detailInfo.
                        if (detailInfo == null) {
                            mConsultInfo.counsel_status = 1;
                            view().doUiThread(() -> updateViewShowByConsultInfo(mConsultInfo));
                        } else {
                            detailInfo.counsel_status = 1;
                            view().doUiThread(this::updateViewShow);
                        }
                    } else {
                        // Messages from this user, whether sent by this device or from another
                        // sender whose id contains the trimmed user id, only increase the count
                        // here.
                        userMsgNum++;
                    }
                    // The message is appended and processed on the UI thread, where disposeMessage
                    // may close the input for end or close messages.
                    view().doUiThread(() -> {
                        view().addOneMessage(cid[0], message);
                        disposeMessage(message);
                        view().listToBottom();
                    });
                } else {
                    XJKLog.i(tag, "不是当前咨询的消息");
                }
            }
        } catch (Exception e) {
            XJKLog.i(tag, "错误的消息类型：" + message.getObjectName());
            e.printStackTrace();
        }
    }

    @Override
    public void onRecallMessage(Message message) {
        // Recalls are forwarded to the view on the UI thread, without a consult id check.
        view().doUiThread(() -> view().recallOneMessage(message));
    }

    /**
     * Applies the effect of one message to the local consult state and the input area. A plain
     * app:msg from the other side sets counsel_status 1, and one from this user sets 0. Each of
     * app:default_end, app:exception_end and app:user_close closes the input. Status and
     * close_reason change only for app:user_close, or for app:default_end sent by this user.
     */
    private void disposeMessage(Message message) {
        //关闭通知提示的处理。
        String objectName = message.getObjectName();

        if (objectName.equals("app:msg")) {
            String userId = SharedUtils.getString("key_user_id");
            if (userId.indexOf("_") > 0) {
                userId = userId.substring(0, userId.indexOf("_"));
            }
            if (message.getMessageDirection() == Message.MessageDirection.RECEIVE &&
                    !message.getSenderUserId().contains(userId)) {
                if (detailInfo == null && mConsultInfo != null) {
                    mConsultInfo.counsel_status = 1;
                    updateViewShowByConsultInfo(mConsultInfo);
                } else if(detailInfo != null){
                    detailInfo.counsel_status = 1;
                    updateViewShow();
                }
            } else {
                if (detailInfo == null && mConsultInfo != null) {
                    mConsultInfo.counsel_status = 0;
                    updateViewShowByConsultInfo(mConsultInfo);
                } else if(detailInfo != null){
                    detailInfo.counsel_status = 0;
                    updateViewShow();
                }
            }
        } else if (objectName.equals("app:default_end")) {
            // app:default_end closes the input whoever sent it; the status below changes only for
            // this user's own end message.
            view().setIsCloseIn(true);
            view().setAllAttaDeleteBtnGone();
            view().disableBottomView(true, XJKApplication.getInstance().getString(R.string.chat_closed));
            String userId = SharedUtils.getString("key_user_id");
            if (userId.indexOf("_") > 0) {
                userId = userId.substring(0, userId.indexOf("_"));
            }
            // Example: this user closes an open consult after 3 doctor messages. close_reason
            // becomes 2 and status becomes 2. updateViewShow then shows USER_CLOSE_AND_COMMEND,
            // because reason 2 with status 2 matches that check and neither of the later status-2
            // checks applies to reason 2.
            if (message.getSenderUserId().contains(userId)) {//如果是自己发出的系统消息（关闭咨询）
                if (detailInfo == null && mConsultInfo != null) {
                    if (mConsultInfo.status == 0) {
                        if (doctorMsgNum > 0) {
                            mConsultInfo.close_reason = 2;
                        } else {
                            mConsultInfo.close_reason = 1;
                        }
                    }
                    mConsultInfo.status = 2;
                    updateViewShowByConsultInfo(mConsultInfo);
                } else if(detailInfo != null){
                    if (detailInfo.status == 0) {
                        if (doctorMsgNum > 0) {
                            detailInfo.close_reason = 2;
                        } else {
                            detailInfo.close_reason = 1;
                        }
                    }
                    detailInfo.status = 2;
                    updateViewShow();
                }
            }

        } else if (objectName.equals("app:exception_end")) {
            view().setIsCloseIn(true);
            view().setAllAttaDeleteBtnGone();
            view().disableBottomView(true, XJKApplication.getInstance().getString(R.string.chat_closed));
        } else if (objectName.equals("app:user_close")) {
            view().setIsCloseIn(true);
            view().setAllAttaDeleteBtnGone();
            view().disableBottomView(true, XJKApplication.getInstance().getString(R.string.patient_close_chat));
            if (detailInfo == null && mConsultInfo != null) {
                if (mConsultInfo.status == 0) {
                    if (doctorMsgNum > 0) {
                        mConsultInfo.close_reason = 2;
                    } else {
                        mConsultInfo.close_reason = 1;
                    }
                }
                mConsultInfo.status = 2;
                updateViewShowByConsultInfo(mConsultInfo);
            } else if(detailInfo != null){
                if (detailInfo.status == 0) {
                    if (doctorMsgNum > 0) {
                        detailInfo.close_reason = 2;
                    } else {
                        detailInfo.close_reason = 1;
                    }
                }
                detailInfo.status = 2;
                updateViewShow();
            }
        }
    }

    /**
     * Detaches this presenter from busListener and clears the IM manager's current consult id,
     * undoing what the constructor set.
     */
    public void removeListener() {
        if (busListener != null) {
            busListener.setMessageListener(null);
        }
        RYIMManager.getManager().setCurrentConsultId(null);
    }

    /**
     * Expects a JSON array of ECG objects. Their ids are joined with commas, so ids a and b build
     * "a,b,", which is handed to getRidLastChar; the result is sent with attachment type "1". An
     * empty array returns at once, and malformed JSON is printed with nothing sent.
     */
    public void uploadEcg(String ecgIds) {
        try {
            JSONArray jsonArray = new JSONArray(ecgIds);
            if (jsonArray.length() == 0) {
                return;
            }
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                ECGInfo ecgInfo = JsonUtils.fromJson(object.toString(), ECGInfo.class);
                stringBuilder.append(ecgInfo.id);
                stringBuilder.append(",");
            }
            String ecgId = ZpwStringUtils.getRidLastChar(stringBuilder);
            ConsultModel.addAtta(consultId, "1", ecgId)
                    .compose(applyDestroyEvent())
                    .subscribe(new ObserverHandler<Result<String>>(this) {
                        @Override
                        public void success(Result<String> result) {
                            if (result.isSuccess()) {
                                // After a successful add, the attachment list is reloaded so the
                                // counters and the view match the server.
                                getConsultAtta(consultId);
                                view().updateAttaSuccess();
                            } else {
                                view().toast(XJKApplication.getInstance().getString(R.string.atta_submit_failed));
                            }
                        }
                    }.withLoadingText(XJKApplication.getInstance().getString(R.string.please_wait)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads each image and collects the returned ids as "id1,id2,". An empty id marks a failed
     * image and is skipped. On completion the trailing comma is cut, so "a,b," gives "a,b", and
     * the ids are attached. If no image succeeded, nothing is attached.
     */
    public void uploadPicture(ArrayList<String> list) {
        uploadImgEx(list).subscribe(new SampleObserver<String>() {
            // The builder is a field of this observer, so each uploadPicture call collects its own
            // ids.
            StringBuilder stringBuilder = new StringBuilder();

            @Override
            public void onSubscribe(Disposable d) {
                super.onSubscribe(d);
                view().showLoading(XJKApplication.getInstance().getString(R.string.please_wait));
            }

            @Override
            public void onNext(String s) {
                if (s != null && !"".equals(s)) {
                    stringBuilder.append(s).append(",");
                    XJKLog.i(tag, "图片上传成功一次:" + s);
                } else {
                    XJKLog.i(tag, "图片上传失败一次:" + stringBuilder.toString());
                }
            }

            @Override
            public void onError(Throwable e) {
                XJKLog.i(tag, "图片上传失败:" + e.getMessage());
                // In RxJava, onError ends the stream without onComplete, so ids from images
                // already uploaded are not attached.
                view().dismissLoading();
                view().toast("上传图片失败");
            }

            @Override
            public void onComplete() {
                view().dismissLoading();
                XJKLog.i(tag, "图片上传结束");
                if (stringBuilder.length() > 0) {
                    String ids = stringBuilder.substring(0, stringBuilder.length() - 1);
                    XJKLog.i(tag, "处理ID：" + ids);
                    uploadPicture(ids);
                } else {
                    XJKLog.i(tag, "一张都没成功");

                }

            }
        });

    }

    /**
     * Attaches the comma-separated image ids to the consult with type "4", the same type deleteImg
     * passes, then reloads the attachment list.
     */
    private void uploadPicture(String ids) {

        ConsultModel.addAtta(consultId, "4", ids)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> result) {
                        if (result.isSuccess()) {
                            getConsultAtta(consultId);
                            view().toast(XJKApplication.getInstance().getString(R.string.atta_submit_success));
                            view().updateAttaSuccess();
                        } else {
                            view().toast(XJKApplication.getInstance().getString(R.string.atta_submit_failed));
                        }
                    }

                }.withLoadingText(XJKApplication.getInstance().getString(R.string.please_wait)));
    }

    private ObservableSource<String> uploadImg(ArrayList<String> list) {
        return Observable.fromIterable(list)
                .compose(applyDestroyEvent())
                .flatMap(new Function<String, ObservableSource<UploadFileBean>>() {
                    @Override
                    public ObservableSource<UploadFileBean> apply(String s) throws Exception {

                        File dst = new File(s);
                        File target = new File(FileUtils.getTempImageWebp());
                        if (target.createNewFile()) {
                            boolean res = BitmapUtils.copyFile(dst.getPath(), target.getPath());
                            if (!res)
                                return Observable.just(new UploadFileBean());
                            BitmapUtils.compressWebp(dst, target, 75);
                            DataEncrypt.encryptXJKPIC(target.getPath());
                            //将重新打包的文件md5码，计算出来
                            UploadFileBean bean = new UploadFileBean();
                            bean.type = "xjkpic";
                            bean.md5 = SecurityUtils.md5(target);
                            bean.filepath = target.getPath();
                            bean.name = target.getName();//用于上传的文件名称
                            return Observable.just(bean);
                        }
                        return Observable.just(new UploadFileBean());
                    }
                })
                .observeOn(Schedulers.io())
                .flatMap(new Function<UploadFileBean, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(UploadFileBean uploadFileBean) throws Exception {
                        String base = null;


                        if (uploadFileBean.filepath != null) {
                            try {
                                Call.Response<Result<String>> response = LoadModel.uploadExecute(uploadFileBean);
                                if (response.isSuccessful()) {
                                    Result<String> result = response.body();
                                    if (result != null) {
                                        if (result.isSuccess()) {
                                            XJKLog.i(tag, result.result);
                                            base = result.result;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                XJKLog.i(tag, "上传图片错误：" + e.getMessage());
                            }

                        }
                        return Observable.just(base == null ? "" : base);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());

    }

    private ObservableSource<String> uploadImgEx(ArrayList<String> list) {
        // Each path becomes a new temp webp file: copied, compressed at quality 75, encrypted in
        // place, and then hashed with md5. Hashing after encryption means the hash matches the
        // bytes that are uploaded. If the temp file cannot be created or the copy fails, the bean
        // has no filepath and "" is emitted. This work runs on the io scheduler.
        return Observable.fromIterable(list)
                .compose(applyDestroyEvent())
                .observeOn(Schedulers.io())
                .flatMap(new Function<String, ObservableSource<UploadFileBean>>() {
                    @Override
                    public ObservableSource<UploadFileBean> apply(String s) throws Exception {

                        File dst = new File(s);
                        File target = new File(FileUtils.getTempImageWebp());
                        if (target.createNewFile()) {
                            boolean res = BitmapUtils.copyFile(dst.getPath(), target.getPath());
                            if (!res)
                                return Observable.just(new UploadFileBean());
                            BitmapUtils.compressWebp(dst, target, 75);
                            DataEncrypt.encryptXJKPIC(target.getPath());
                            //将重新打包的文件md5码，计算出来
                            UploadFileBean bean = new UploadFileBean();
                            bean.type = "xjkpic";
                            bean.deviceTypeVer = "";
                            bean.md5 = SecurityUtils.md5(target);
                            bean.filepath = target.getPath();
                            bean.name = target.getName();//用于上传的文件名称
                            bean.isOwn = 0;
                            bean.isCompress = String.valueOf(0);
                            bean.dataRemark = "";

                            return Observable.just(bean);
                        }
                        return Observable.just(new UploadFileBean());
                    }
                })
                .observeOn(Schedulers.io())
                .flatMap(new Function<UploadFileBean, ObservableSource<String>>() {
                    // Each upload runs in its own observable on the io scheduler. The id is read
                    // from the first element of the result list, which Gson gives as a
                    // LinkedTreeMap because the element type is Object. An exception or an
                    // unsuccessful response yields "", so one bad image does not end the stream.
                    @Override
                    public ObservableSource<String> apply(UploadFileBean uploadFileBean) throws Exception {
                        return Observable.just(uploadFileBean).subscribeOn(Schedulers.io()).map(new Function<UploadFileBean, String>() {
                            @Override
                            public String apply(UploadFileBean uploadFileBean) throws Exception {
                                String base = null;

                                if (uploadFileBean.filepath != null) {
                                    try {
                                        Call.Response<Result<List<Object>>> response = LoadModel.commonUploadExecute(uploadFileBean);
                                        if (response.isSuccessful()) {
                                            Result<List<Object>> result = response.body();
                                            if (result != null) {
                                                if (result.isSuccess()) {
                                                    XJKLog.i(tag, "上传结果:" + result.result);
                                                    base = (String) ((LinkedTreeMap) result.result.get(0)).get("id");
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        XJKLog.i(tag, "上传图片错误：" + e.getMessage());
                                    }
                                }
                                return base == null ? "" : base;
                            }
                        });
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());

    }

    /**
     * 上传本地消息中的图片，成功后发送图片消息。
     *
     * @param localMessageInfo
     * @param messageSendListener
     */
    public void uploadImgByLocalMessageInfo(LocalMessageInfo localMessageInfo, MessageSendListener messageSendListener) {
        // Image branch of the resumable pipeline: it uploads localPath, stores the image message
        // JSON in the record, and continues with msgSyncRy(LocalMessageInfo, ...). onStart is
        // called inside the first flatMap, before the file work begins.
        Observable.just(localMessageInfo.localPath)
                .flatMap(new Function<String, ObservableSource<UploadFileBean>>() {
                    @Override
                    public ObservableSource<UploadFileBean> apply(String s) throws Exception {
                        messageSendListener.onStart();
                        File dst = new File(s);
                        File target = new File(FileUtils.getTempImageWebp());
                        // A temp file that cannot be created or copied gives a bean without a
                        // filepath, which the next step turns into null.
                        if (target.createNewFile() && BitmapUtils.copyFile(dst.getPath(), target.getPath())) {
                            BitmapUtils.compressWebp(dst, target, 75);
                            DataEncrypt.encryptXJKPIC(target.getPath());
                            UploadFileBean bean = new UploadFileBean();
                            bean.type = "xjkpic";
                            bean.deviceTypeVer = "";
                            bean.md5 = SecurityUtils.md5(target);
                            bean.filepath = target.getPath();
                            bean.name = target.getName();//用于上传的文件名称
                            bean.isOwn = 0;
                            bean.isCompress = String.valueOf(0);
                            bean.dataRemark = "";
                            return Observable.just(bean);
                        }
                        return Observable.just(new UploadFileBean());
                    }
                })
                .observeOn(Schedulers.io())
                .flatMap(new Function<UploadFileBean, ObservableSource<UploadImageInfo>>() {
                    @Override
                    public ObservableSource<UploadImageInfo> apply(UploadFileBean uploadFileBean) throws Exception {
                        // Gson parses untyped JSON numbers as Double, which is why smallHeight and
                        // smallWidth are cast to Double. A null returned from this map is not a
                        // legal RxJava 2 value, so it reaches onError rather than onNext; onError
                        // marks the record as not sending and tells the listener.
                        return Observable.just(uploadFileBean).subscribeOn(Schedulers.io()).map(new Function<UploadFileBean, UploadImageInfo>() {
                            @Override
                            public UploadImageInfo apply(UploadFileBean uploadFileBean) throws Exception {
                                if (uploadFileBean.filepath != null) {
                                    Call.Response<Result<List<Object>>> response = LoadModel.commonUploadExecute(uploadFileBean);
                                    if (response.isSuccessful()) {
                                        Result<List<Object>> result = response.body();
                                        if (result != null && result.isSuccess()) {
                                            XJKLog.i(tag, "上传结果:" + result.result);
                                            LinkedTreeMap first = (LinkedTreeMap) result.result.get(0);
                                            String id = (String) first.get("id");
                                            String smallUrl = (String) first.get("smallUrl");
                                            double smallHeight = (Double) first.get("smallHeight");
                                            double smallWidth = (Double) first.get("smallWidth");
                                            if (!TextUtils.isEmpty(id)) {
                                                UploadImageInfo imageInfo = new UploadImageInfo();
                                                imageInfo.id = id;
                                                imageInfo.smallUrl = smallUrl;
                                                imageInfo.smallHeight = smallHeight;
                                                imageInfo.smallWidth = smallWidth;
                                                return imageInfo;
                                            }
                                        }
                                    }
                                }
                                return null;
                            }
                        });
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SampleObserver<UploadImageInfo>() {
                    @Override
                    public void onNext(UploadImageInfo imageInfo) {
                        if (imageInfo != null) {
                            NormalMessageInfo normalMessageInfo = new NormalMessageInfo();
                            normalMessageInfo.type = "img";
                            normalMessageInfo.sender = 1;
                            normalMessageInfo.small_img_url = imageInfo.smallUrl;
                            normalMessageInfo.smallWidth = imageInfo.smallWidth;
                            normalMessageInfo.smallHeight = imageInfo.smallHeight;
                            normalMessageInfo.sender = 1;
                            normalMessageInfo.senderUserId = SharedUtils.getString("key_user_id");
                            NormalMessageInfo.Params params = new NormalMessageInfo.Params();
                            params.fileId = imageInfo.id;
                            normalMessageInfo.params = params;
                            // The record is saved with the image message before msgSyncRy runs.
                            // msgSyncRy reads normalMessageInfo as the content to send and inserts
                            // the record again itself.
                            localMessageInfo.isUploadSuccess = true;
                            localMessageInfo.normalMessageInfo = new Gson().toJson(normalMessageInfo);
                            DataBaseHelper.getInstance().insert(localMessageInfo);
                            msgSyncRy(localMessageInfo, messageSendListener);
                        } else {
                            messageSendListener.onSendFailed();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        localMessageInfo.isSending = false;
                        DataBaseHelper.getInstance().insert(localMessageInfo);
                        messageSendListener.onSendFailed();
                    }
                });
    }


    /**
     * 创建待发送的本地消息。
     *
     * @param objectName
     * @param info
     * @param endMessageBackDataBenStr
     */
    public LocalMessageInfo getsendLocalMessageInfo(String objectName, String info, String endMessageBackDataBenStr) {
        // Builds the pending record for a new outgoing message and shows it right away. The
        // temporary id is consultId followed by the current millis: "c1" with 1000 gives "c11000".
        // It is replaced by the IM id once the IM send succeeds. The sender is the patient id from
        // mConsultInfo, or from detailInfo when mConsultInfo is null.
        String cid = consultId;
        long timeMillis = System.currentTimeMillis();
        Message message = RYIMManager.getManager().getdBmanager().getMessageByContent(
                RYIMManager.MsgDirection.OUT,
                cid + String.valueOf(timeMillis),
                objectName,
                cid,
                cid,
                mConsultInfo == null ?
                        detailInfo.pId : mConsultInfo.patientId, info, timeMillis);

        LocalMessageInfo localMessageInfo = new LocalMessageInfo();
        localMessageInfo.consultId = consultId;
        localMessageInfo.isSendRYSuccess = false;
        localMessageInfo.isSyncServerSuccess = false;
        localMessageInfo.isUploadSuccess = true;
        localMessageInfo.localPath = "";
        localMessageInfo.messageId = cid + String.valueOf(timeMillis);
        localMessageInfo.sendTime = timeMillis;
        localMessageInfo.message = new Gson().toJson(message);
        localMessageInfo.normalMessageInfo = info;
        localMessageInfo.type = objectName;
        localMessageInfo.isNeedSend = true;
        localMessageInfo.endMessageBackDataStr = endMessageBackDataBenStr;
        view().clearEdit();
        // The pending record is in the list before any network step has run.
        view().addOneMessage(cid, localMessageInfo);
        return localMessageInfo;
    }


    /**
     * 发送消息：融云。
     *
     * @param localMessageInfo
     * @param messageSendListener
     */
    public void msgSyncRy(LocalMessageInfo localMessageInfo, MessageSendListener messageSendListener) {
        // Resumes a pending record at the first step not yet done, checking the pipeline from its
        // end. An app:default_end that is closed but not evaluated goes to evaluation. One that is
        // synced but not closed goes to closeConsult. Any message already sent through IM goes to
        // msgSyncServer. Otherwise the full IM send runs. Example: an end message with
        // isSendRYSuccess and isSyncServerSuccess true but isCloseSuccess false restarts at
        // closeConsult.
        if (localMessageInfo != null) {
            String info = localMessageInfo.normalMessageInfo;
            String type = localMessageInfo.type;

            view().sendingMsgState(true);
            String receId;
            // The evaluation values come from endMessageBackDataStr, which was saved with the
            // record by getsendLocalMessageInfo.
            if (type.equals("app:default_end") && localMessageInfo.isCloseSuccess && !localMessageInfo.isEvaluationSuccess && !TextUtils.isEmpty(localMessageInfo.endMessageBackDataStr)) {
                EndMessageBackData endMessageBackData = new Gson().fromJson(localMessageInfo.endMessageBackDataStr, EndMessageBackData.class);
                boolean isReplay = endMessageBackData.isReplay;
                evaluation(endMessageBackData.cid
                        , endMessageBackData.type
                        , endMessageBackData.uid
                        , endMessageBackData.did
                        , endMessageBackData.cType
                        , endMessageBackData.num
                        , endMessageBackData.tag
                        , endMessageBackData.content
                        , endMessageBackData.status,
                        localMessageInfo,
                        messageSendListener);
            } else if (type.equals("app:default_end") && localMessageInfo.isSyncServerSuccess && !localMessageInfo.isCloseSuccess) {
                closeConsult(localMessageInfo, messageSendListener);
            } else if (localMessageInfo.isSendRYSuccess) {
                // As in the IM send branch below, onStart is reported before the work begins.
                messageSendListener.onStart();
                Message message = MyMessage.getMessage(new Gson().fromJson(localMessageInfo.message, MyMessage.class));
                msgSyncServer(type, info, message.getUId(), message, messageSendListener, localMessageInfo);
            } else {
                String cid = consultId;
                messageSendListener.onStart();
                if ((mConsultInfo != null && !TextUtils.isEmpty(mConsultInfo.doctorId) || detailInfo != null)) {
                    receId = detailInfo == null ? mConsultInfo.doctorId : detailInfo.dId;

                    //发送，先插入数据库再发送
                    String msg = info;
                    // Saving first keeps the message retryable if the IM send fails. On success
                    // the record is deleted and inserted again with the IM message, as in
                    // throughMsgSyncRy.
                    DataBaseHelper.getInstance().insert(localMessageInfo);
                    RYIMManager.getManager().sendTextMsg(type, cid, receId, info)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe(new Observer<Message>() {
                                @Override
                                public void onSubscribe(Disposable d) {
                                }

                                @Override
                                public void onNext(Message message) {
                                    view().sendingMsgState(false);
                                    DataBaseHelper.getInstance().delete(localMessageInfo, DataBaseHelper.OperateType.Single, false);
                                    localMessageInfo.message = new Gson().toJson(message);
                                    localMessageInfo.messageId = String.valueOf(message.getMessageId());
                                    localMessageInfo.sendTime = message.getSentTime();
                                    localMessageInfo.isSendRYSuccess = true;
                                    DataBaseHelper.getInstance().insert(localMessageInfo);
                                    //同步服务器。
                                    msgSyncServer(type, info, message.getUId(), message, messageSendListener, localMessageInfo);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    messageSendListener.onSendFailed();
                                    localMessageInfo.isSending = false;
                                    DataBaseHelper.getInstance().insert(localMessageInfo);
                                    view().sendingMsgState(false);
                                    view().toast(XJKApplication.getInstance().getString(R.string.message_send_failed));
                                    e.printStackTrace();
                                }

                                @Override
                                public void onComplete() {
                                }
                            });
                } else {
                    messageSendListener.onSendFailed();
                    localMessageInfo.isSending = false;
                    DataBaseHelper.getInstance().insert(localMessageInfo);
                    view().toast(XJKApplication.getInstance().getString(R.string.message_send_failed));
                }
            }


        }
    }


    /**
     * 是否有更多消息。
     *
     * @return
     */
    public boolean isHaveMoreMsg() {
        // An empty consultId reports no more messages, whatever haveMoreMsg holds.
        if (StringUtils.isEmpty(consultId)) {
            return false;
        }
        return haveMoreMsg;
    }


    /**
     * Rates the current consult and doctor with the user id, a blank tag and blank content. The
     * view is told only on a successful result.
     */
    public void evaluation(int evaluationNum, int consultType, int status) {
        UserModel.evaluation(consultId, evaluationNum, SharedUtils.getString("key_user_id"), did, consultType, 0, "", "", status)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> result) {
                        if (result.isSuccess()) {
                            view().reportSuccess();
                        }
                    }
                });
    }

    /**
     * Same as evaluation, but for the given consult id; the doctor id is still the did field.
     */
    public void evaluationById(String cid, int evaluationNum, int consultType, int status) {
        UserModel.evaluation(cid, evaluationNum, SharedUtils.getString("key_user_id"), did, consultType, 0, "", "", status)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> result) {
                        if (result.isSuccess()) {
                            view().reportSuccess();
                        }
                    }
                });
    }

    /**
     * Deletes one image attachment by id with type 4 and reloads the list on success. Failures are
     * handled by the ObserverHandler base class alone.
     */
    public void deleteImg(String id) {


        HttpEngine.api().deleteChatImgAtta(consultId, id, 4)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> result) {
                        if (result.isSuccess()) {
                            getConsultAtta(consultId);
                        }
                    }
                }.withLoadingText(XJKApplication.getInstance().getString(R.string.please_wait)));
    }

    /**
     * Picks the footer from status and close_reason. Status 0 is open: DOCTOR_BACK once the doctor
     * has written (counted doctor messages or counsel_status 1), else NEW_CONSULT. Any other
     * status disables input and hides the attachment delete buttons, and more than one
     * setFooterShowStyle call can run in one pass. Example: status 1 with close_reason 5 skips the
     * reason-3/4 branch and sets DOCTOR_CLOSE_AND_BACK_MONEY.
     */
    public void updateViewShowByConsultInfo(ConsultInfo consultInfo) {
        if (consultInfo.status == 0) {//正在咨询中
            if (doctorMsgNum > 0 || consultInfo.counsel_status == 1) {//如果聊天记录中，有医生发送的消息 或者服务器返回counsel_status 为已回复
                view().setFooterShowStyle(ListFootViewShowController.FootStyle.DOCTOR_BACK);
            } else {
                view().setFooterShowStyle(ListFootViewShowController.FootStyle.NEW_CONSULT);
            }
        } else {
            // Close reasons 3 and 4 choose between the NO_REPLAY and IS_REPLAY variants: status 1
            // uses the CLOSE_SYSTEM pair, and status 9 or 2 uses the FINISH_DOCTOR pair.
            if (consultInfo.close_reason == 3 || consultInfo.close_reason == 4) {
                view().setAllAttaDeleteBtnGone();
                view().disableBottomView(true, null);
                if (consultInfo.status == 1) {
                    view().setFooterShowStyle(consultInfo.close_reason == 3 ? ListFootViewShowController.FootStyle.CLOSE_SYSTEM_NO_REPLAY : ListFootViewShowController.FootStyle.CLOSE_SYSTEM_IS_REPLAY);
                } else if (consultInfo.status == 9 || consultInfo.status == 2) {
                    view().setFooterShowStyle(consultInfo.close_reason == 3 ? ListFootViewShowController.FootStyle.FINISH_DOCTOR_NO_REPLAY : ListFootViewShowController.FootStyle.FINISH_DOCTOR_IS_REPLAY);
                }
            } else {
                view().setAllAttaDeleteBtnGone();
                view().disableBottomView(true, null);
                boolean temp = consultInfo.close_reason == 1 || consultInfo.close_reason == 2;
                if (temp && (consultInfo.status == 9 || consultInfo.status == 2 || mConsultInfo.status == 1)) {
                    view().setFooterShowStyle(ListFootViewShowController.FootStyle.USER_CLOSE_AND_COMMEND);
                }
                // Statuses 9, 2 and 3 map reasons 5 or 3 to FINISH_DOCTOR_NO_REPLAY and reasons 6
                // or 4 to FINISH_DOCTOR_IS_REPLAY. Status 1 maps the same reason pairs to the two
                // DOCTOR_CLOSE styles. Reasons 3 and 4 never reach this point, because the branch
                // above takes them.
                if (consultInfo.status == 9 || consultInfo.status == 2 || consultInfo.status == 3) {
                    if (consultInfo.close_reason == 5 || consultInfo.close_reason == 3) {
                        view().setFooterShowStyle(ListFootViewShowController.FootStyle.FINISH_DOCTOR_NO_REPLAY);
                    }
                    if (consultInfo.close_reason == 6 || consultInfo.close_reason == 4) {
                        view().setFooterShowStyle(ListFootViewShowController.FootStyle.FINISH_DOCTOR_IS_REPLAY);
                    }
                } else if (consultInfo.status == 1) {
                    if (consultInfo.close_reason == 5 || consultInfo.close_reason == 3) {
                        view().setFooterShowStyle(ListFootViewShowController.FootStyle.DOCTOR_CLOSE_AND_BACK_MONEY);
                    }
                    if (consultInfo.close_reason == 6 || consultInfo.close_reason == 4) {
                        view().setFooterShowStyle(ListFootViewShowController.FootStyle.DOCTOR_CLOSE_NO_BACK_MONEY);
                    }
                }
            }
        }
    }

    /**
     * Applies the same footer rules as updateViewShowByConsultInfo to detailInfo. detailInfo must
     * be non-null here; each caller in this class either checks it or has just set it.
     */
    public void updateViewShow() {
        if (detailInfo.status == 0) {//正在咨询中
            if (doctorMsgNum > 0 || detailInfo.counsel_status == 1) {//如果聊天记录中，有医生发送的消息 或者服务器返回counsel_status 为已回复
                view().setFooterShowStyle(ListFootViewShowController.FootStyle.DOCTOR_BACK);
            } else {
                view().setFooterShowStyle(ListFootViewShowController.FootStyle.NEW_CONSULT);
            }
        } else {
            if (detailInfo.close_reason == 3 || detailInfo.close_reason == 4) {
                view().setAllAttaDeleteBtnGone();
                view().disableBottomView(true, null);
                if (detailInfo.status == 1) {
                    view().setFooterShowStyle(detailInfo.close_reason == 3 ? ListFootViewShowController.FootStyle.CLOSE_SYSTEM_NO_REPLAY : ListFootViewShowController.FootStyle.CLOSE_SYSTEM_IS_REPLAY);
                } else if (detailInfo.status == 9 || detailInfo.status == 2) {
                    view().setFooterShowStyle(detailInfo.close_reason == 3 ? ListFootViewShowController.FootStyle.FINISH_DOCTOR_NO_REPLAY : ListFootViewShowController.FootStyle.FINISH_DOCTOR_IS_REPLAY);
                }
            } else {
                view().setAllAttaDeleteBtnGone();
                view().disableBottomView(true, null);
                boolean temp = detailInfo.close_reason == 1 || detailInfo.close_reason == 2;
                if (temp && (detailInfo.status == 9 || detailInfo.status == 2 || mConsultInfo.status == 1 )) {
                    view().setFooterShowStyle(ListFootViewShowController.FootStyle.USER_CLOSE_AND_COMMEND);
                }
                if (detailInfo.status == 9 || detailInfo.status == 2 || detailInfo.status == 3) {
                    if (detailInfo.close_reason == 5 || detailInfo.close_reason == 3) {
                        view().setFooterShowStyle(ListFootViewShowController.FootStyle.FINISH_DOCTOR_NO_REPLAY);
                    }
                    if (detailInfo.close_reason == 6 || detailInfo.close_reason == 4) {
                        view().setFooterShowStyle(ListFootViewShowController.FootStyle.FINISH_DOCTOR_IS_REPLAY);
                    }
                } else if (detailInfo.status == 1) {
                    if (detailInfo.close_reason == 5 || detailInfo.close_reason == 3) {
                        view().setFooterShowStyle(ListFootViewShowController.FootStyle.DOCTOR_CLOSE_AND_BACK_MONEY);
                    }
                    if (detailInfo.close_reason == 6 || detailInfo.close_reason == 4) {
                        view().setFooterShowStyle(ListFootViewShowController.FootStyle.DOCTOR_CLOSE_NO_BACK_MONEY);
                    }
                }
            }
        }
    }

    /**
     * Passes the doctor profile, or the failure reason, to the view.
     */
    public void queryDocInfo(String did) {
        MedicalModel.queryDoctorDetail(did, null)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<DocInfo>>(ConsultChatPresenter.this) {

                    @Override
                    public void success(Result<DocInfo> result) {
                        view().onQueryDocinfoSuccess(result.result);
                    }

                    @Override
                    public void failed(Result<DocInfo> result) {
                        super.failed(result);
                        view().onQueryDocinfoFail(result.reason);
                    }
                });
    }


    /**
     * Marks consultId read on the server. The result is not used, and failures and errors are only
     * logged.
     */
    public void updateConsuleReadStatus() {
        HttpEngine.api().updateConsultReadStatus(consultId)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void failed(Result<String> result) {
                        super.failed(result);
                        XJKLog.d(tag, "更新未读消息状态失败" + " +  reason = " + result.reason);
                    }

                    @Override
                    public void error(Throwable e) {
                        super.error(e);
                        XJKLog.d(tag, "更新未读消息状态失败" + " error = " + e.getMessage());
                    }

                    @Override
                    public void success(Result<String> result) {

                    }
                });
    }

    /**
     * Same as updateConsuleReadStatus for an explicit consult id; getDetailById uses it for the
     * consult whose history it loads.
     */
    public void updateConsuleReadStatusById(String counselId) {
        HttpEngine.api().updateConsultReadStatus(counselId)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void failed(Result<String> result) {
                        super.failed(result);
                        XJKLog.d(tag, "更新未读消息状态失败" + " +  reason = " + result.reason);
                    }

                    @Override
                    public void error(Throwable e) {
                        super.error(e);
                        XJKLog.d(tag, "更新未读消息状态失败" + " error = " + e.getMessage());
                    }

                    @Override
                    public void success(Result<String> result) {

                    }
                });
    }

    /**
     * Callback for recallMessage and recallRyMsg, called on the main thread after the IM recall
     * succeeds.
     */
    public interface RecallMessageListen {
        void onRecallMessageSuccess(Message message);
    }

    /**
     * Progress callbacks for the resumable send pipeline. After onSendFailed, the saved record can
     * be retried through msgSyncRy(LocalMessageInfo, ...). onSendSuccess receives a consult id and
     * the final Message.
     */
    public interface MessageSendListener {


        void onStart();

        void onSendSuccess(Pair<String, Object> stringObjectPair);

        void onSendFailed();
    }

    /**
     * Final step for an end message. It submits the evaluation; on success it deletes the local
     * record, reports success, and applies the same close rule as disposeMessage: reason 2 if the
     * doctor replied, else 1, only when status was 0, then status 2. Each failure keeps the record
     * with isSending false and isCloseSuccess still set, so a retry goes straight back to
     * evaluation.
     */
    public void evaluation(String cid,
                           int evaluationNum,
                           String uid,
                           String did,
                           int consultType,
                           int type2,
                           String tag,
                           String content,
                           int status,
                           LocalMessageInfo localMessageInfo,
                           MessageSendListener listener) {
        UserModel.evaluation(cid, evaluationNum, uid, did, consultType, type2, tag, content, status)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> result) {
                        if (result.isSuccess()) {
                            // The record is deleted only after the evaluation succeeds, which ends
                            // the pipeline for this end message.
                            DataBaseHelper.getInstance().delete(localMessageInfo);

                            view().evaluationOver();
                            listener.onSendSuccess(new Pair<String, Object>(localMessageInfo.consultId, MyMessage.getMessage(new Gson().fromJson(localMessageInfo.message, MyMessage.class))));
                            if (detailInfo == null && mConsultInfo != null) {
                                if (mConsultInfo.status == 0) {
                                    if (doctorMsgNum > 0) {
                                        mConsultInfo.close_reason = 2;
                                    } else {
                                        mConsultInfo.close_reason = 1;
                                    }
                                }
                                mConsultInfo.status = 2;
                                updateViewShowByConsultInfo(mConsultInfo);
                            } else if (detailInfo != null) {
                                if (detailInfo.status == 0) {
                                    if (doctorMsgNum > 0) {
                                        detailInfo.close_reason = 2;
                                    } else {
                                        detailInfo.close_reason = 1;
                                    }
                                }
                                detailInfo.status = 2;
                                updateViewShow();
                            }
                        } else {
                            localMessageInfo.isSending = false;
                            DataBaseHelper.getInstance().insert(localMessageInfo);
                            listener.onSendFailed();
                        }
                    }

                    @Override
                    public void error(Throwable e) {
                        super.error(e);
                        localMessageInfo.isSending = false;
                        DataBaseHelper.getInstance().insert(localMessageInfo);
                        listener.onSendFailed();
                    }

                    @Override
                    public void failed(Result<String> result) {
                        super.failed(result);
                        localMessageInfo.isSending = false;
                        DataBaseHelper.getInstance().insert(localMessageInfo);
                        listener.onSendFailed();
                    }
                });
    }

    /**
     * Closes the consult on the server, passing 2 when isReplay is true and 1 otherwise, then
     * evaluates. isCloseSuccess is saved before the evaluation starts, so a retry after an
     * evaluation failure does not close the consult again.
     */
    public void evaluationAndClose(boolean isReplay,
                                   String cid,
                                   int evaluationNum,
                                   String uid,
                                   String did,
                                   int consultType,
                                   int type2,
                                   String tag,
                                   String content,
                                   int status,
                                   LocalMessageInfo localMessageInfo,
                                   MessageSendListener listener
    ) {
        HttpEngine.api().closeConsult(cid, isReplay ? 2 : 1, "")
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> result) {
                        if (result.isSuccess()) {
                            localMessageInfo.isCloseSuccess = true;
                            DataBaseHelper.getInstance().insert(localMessageInfo);
                            evaluation(cid,
                                    evaluationNum,
                                    uid,
                                    did,
                                    consultType,
                                    type2,
                                    tag,
                                    content,
                                    status,
                                    localMessageInfo,
                                    listener);
                        } else {
                            localMessageInfo.isSending = false;
                            DataBaseHelper.getInstance().insert(localMessageInfo);
                            listener.onSendFailed();
                        }
                    }

                    @Override
                    public void error(Throwable e) {
                        super.error(e);
                        localMessageInfo.isSending = false;
                        DataBaseHelper.getInstance().insert(localMessageInfo);
                        listener.onSendFailed();
                    }

                    @Override
                    public void failed(Result<String> result) {
                        super.failed(result);
                        localMessageInfo.isSending = false;
                        DataBaseHelper.getInstance().insert(localMessageInfo);
                        listener.onSendFailed();
                    }
                });


    }

    /**
     * Reads the stored EndMessageBackData and starts evaluationAndClose with the current user id
     * from SharedUtils. With no stored data nothing happens, and the listener gets no callback.
     */
    private void closeConsult(LocalMessageInfo localMessageInfo, MessageSendListener messageSendListener) {
        if (!TextUtils.isEmpty(localMessageInfo.endMessageBackDataStr)) {
            EndMessageBackData endMessageBackData = new Gson().fromJson(localMessageInfo.endMessageBackDataStr, EndMessageBackData.class);
            boolean isReplay = endMessageBackData.isReplay;
            String cid = endMessageBackData.cid;
            int num = endMessageBackData.num;
            String uid = endMessageBackData.uid;
            String did = endMessageBackData.did;
            int type1 = endMessageBackData.type;
            int cType = endMessageBackData.cType;
            String tag = endMessageBackData.tag;
            String content = endMessageBackData.content;
            int status = endMessageBackData.status;
            evaluationAndClose(isReplay, cid, type1, SharedUtils.getString("key_user_id"), did, 1, num, tag, content, 1, localMessageInfo, messageSendListener);
        }

    }

    /**
     * Passes the member list to the same view callback that queryTeamList uses.
     */
    public void queryDocTeamMemberList(String did,String tid){
        //读取医生团队下所有团队成员
        HttpEngine.api().queryDocTeamMemberList(did, tid)
        .compose(applyDestroyEvent())
        .subscribe(new ObserverHandler<Result<List<DcTeamMemberInfo>>>(this) {
            @Override
            public void success(Result<List<DcTeamMemberInfo>> resultResult) {
                view().onGetTeamInfoSuccess(resultResult.result);
            }
        });
    }


    /**
     * 加载当前医生的所有群组团队
     * @param did
     * @param tid
     */
    public void queryTeamList(String did, String tid){
        // Only the first team's member list reaches the view, and only when the result, its first
        // team and that team's member list are all non-null and the team list is not empty.
        // Failures get the base class handling only.
        HttpEngine.api().queryDocTeamList(did, tid)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<List<DocTeamInfo>>>(this) {
                    @Override
                    public void success(Result<List<DocTeamInfo>> resultResult) {
                        if(resultResult.result != null && !resultResult.result.isEmpty() && resultResult.result.get(0) !=null && resultResult.result.get(0).getDcTeamMemberBeans() != null) {
                            view().onGetTeamInfoSuccess(resultResult.result.get(0).getDcTeamMemberBeans());
                        }
                    }

                    @Override
                    public void failed(Result<List<DocTeamInfo>> result) {
                        super.failed(result);
                    }

                    @Override
                    public void error(Throwable e) {
                        super.error(e);
                    }
                });
    }

    /**
     * 撤回消息
     * @param message
     */
    public void recallMessage(Message message,RecallMessageListen recallMessageListen){
        // Messages older than 120000 ms (two minutes) are not recalled, and the caller gets no
        // callback. For example, one sent 90 s ago passes because 90000 is not above 120000, while
        // one sent 150 s ago returns here. The server recall runs first, and the IM recall runs
        // only after it succeeds.
        if (System.currentTimeMillis() - message.getSentTime() > 120000L) {
            return;
        }
        HttpEngine.api().recallMessage(message.getUId())
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this){
                    @Override
                    public void success(Result<String> result) {
                        recallRyMsg(message, recallMessageListen);
                    }

                    @Override
                    public void error(Throwable e) {
                        super.error(e);

                    }
                });

    }

    public void recallRyMsg(Message message,RecallMessageListen recallMessageListen){
        // The IM recall runs on the io scheduler with its result on the main thread, where a toast
        // and then the listener follow.
        RYIMManager.getManager().recallMessage(message)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<Message>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Message message) {
                        ToastUtils.show(XJKApplication.getInstance(),"撤回成功");
                        recallMessageListen.onRecallMessageSuccess(message);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the IM recall is not requested again.
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    /**
     * 删除一条消息
     */
    public void deleteMessage(Message message,String messageId)
    {
        // Deletes on the server first. Only on success is the message removed from the IM local
        // store and then from the view.
        HttpEngine.api().deleteMessage(messageId)
        .compose(applyDestroyEvent())
        .subscribe(new ObserverHandler<Result<String>>(this) {
            @Override
            public void success(Result<String> resultResult) {

                XJKLog.d(tag, "删除消息成功");
                RYIMManager.getManager().getdBmanager().deleteMsg(message);
                view().deleteOneMessage(message);
            }

            @Override
            public void error(Throwable e) {
                super.error(e);
            }
        });
    }

    /**
     * Passes the report page's dataList to the view. An unsuccessful result, a failed call and a
     * thrown error all end in onQueryReportListFailed, the last one with the stack trace text as
     * the reason.
     */
    public void queryRepotList(int page, int pageSize,String keyWord){
        UserModel.queryReports(page,pageSize,keyWord)
        .compose(applyDestroyEvent())
        .subscribe(new ObserverHandler<Result<Page<ReportInfo>>>(this){
            @Override
            public void success(@NonNull Result<Page<ReportInfo>> pageResult) {
                if(pageResult!=null && pageResult.isSuccess()){
                    view().onQueryReportListSuccess( pageResult.result.dataList);
                }else{
                    view().onQueryReportListFailed(pageResult.reason);
                }
            }

            @Override
            public void failed(@NonNull Result<Page<ReportInfo>> result) {
                super.failed(result);
                view().onQueryReportListFailed(result.reason);
            }

            @Override
            public void error(@Nullable Throwable e) {
                super.error(e);
                view().onQueryReportListFailed(Log.getStackTraceString(e));
            }
        });
    }
}
