/*
 * Shows the outcome of a payment and carries out the follow-up work it triggers. The launching
 * intent either carries an Alipay result in its extras, or is a WeChat callback that IWXAPI turns
 * into an onResp call. Static setters run before launch (setPayForWhat, setOutTradeNo, setDocName,
 * setVipType, setRenewNum, setUpdateInfo, setDontShowThisPage) pick the branch taken. In silent
 * mode the result is only posted on EventBus. Otherwise a consult payment shows a success or
 * failure layout, and VIP payments are confirmed through ConfirmPayPresenter. After a consult
 * succeeds, the question and then each queued message are sent through RYIMManager and synced to
 * the server, and the consult history is then downloaded.
 */
package com.garvefen.hp.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.garvefen.baseutils.androidtools.uactivity.ActivityTaskManager;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.consult.ConfirmPayPresenter;
import com.garvefen.hp.app.consult.ConfirmPayView;
import com.garvefen.hp.app.newecgconsultactivitys.ConsultManagerActivity;
import com.garvefen.hp.app.newecgconsultactivitys.chat.ConsultChatActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.entity.DownloadHistoryMessageOverInfo;
import com.garvefen.hp.entity.WeiXinPayResualtEntity;
import com.garvefen.hp.event.GeneratorOrderOverEvent;
import com.garvefen.hp.event.WXPaySuccessEvent;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.ConsultDetailInfo;
import com.garvefen.hp.http.bean.response.ConsultInfo;
import com.garvefen.hp.http.bean.response.ConsultMessageInfo;
import com.garvefen.hp.http.bean.response.MessageInfo;
import com.garvefen.hp.http.bean.response.MyCouponsInfo;
import com.garvefen.hp.http.bean.response.NormalMessageInfo;
import com.garvefen.hp.http.bean.response.OrderStatusInfo;
import com.garvefen.hp.http.bean.response.PayGeneratorOrderInfo;
import com.garvefen.hp.http.bean.response.PaySuccessInfo;
import com.garvefen.hp.http.bean.response.PaySuccessOrderInfo;
import com.garvefen.hp.http.bean.response.UserInfo;
import com.garvefen.hp.im.Constant;
import com.garvefen.hp.im.RYIMManager;
import com.garvefen.hp.im.db.MessageInfoEntity;
import com.garvefen.hp.im.listener.InsertMsgCallback;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.UserModel;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.ToastUtils;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.rong.imlib.model.Message;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Acts as the WeChat SDK event handler, so onResp receives the pay result, and as the
 * ConfirmPayView that ConfirmPayPresenter reports back to.
 */
public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler, View.OnClickListener, ConfirmPayView {
    private static final String TAG = WXPayEntryActivity.class.getSimpleName();
    /**
     * Extra keys for the Alipay launch; onCreate reads the same strings as literals, so a change
     * here must be mirrored there.
     */
    public static final String KEY_TYPE = "payType";
    public static final String KEY_STATUS = "payStatus";
    public static final String KEY_CINFO = "cid";
    /**
     * Order number of the current payment, static so it can be set before the activity exists; it
     * is used for server confirmation and for deleting stored queued messages, and cleared in
     * onDestroy.
     */
    private static String outTradeNo;
    //微信支付
    public static final int PAY_WX = 1;
    //支付宝支付
    public static final int PAY_ALIPAY = 2;
    /**
     * Chooses the branch in onResp and onBackPressed; an unset value is 0, which equals
     * PAY_FOR_CONSULT.
     */
    private static int mPayForWhat;

    public static void setOutTradeNo(String outTradeNo) {
        WXPayEntryActivity.outTradeNo = outTradeNo;
    }

    /**
     * Values passed to setPayForWhat; PAY_WALLET and PAY_FOR_ECGSAVE share 3, so both take the
     * PAY_WALLET branch in onResp.
     */
    public static final int PAY_FOR_CONSULT = 0;
    public static final int PAY_VIP_UPGRADE = 1;
    public static final int PAY_VIP_RENEW = 2;
    public static final int PAY_WALLET = 3;
    public static final int PAY_FOR_ECGSAVE = 3;
    /**
     * Set together by setUpdateInfo; onVipPaySuccess uses them only when both are non-empty.
     */
    private static String mOrderId;
    private static String mEcgId;
    public static final int PAY_FOR_EXPERT_READ = 4;

    /**
     * mVipType is sent only for renewals (an upgrade always sends 1); mRenewNum is sent for both.
     */
    private static int mVipType;
    private static int mRenewNum;
    private ConfirmPayPresenter mPresenter;


    public static void setVipType(int mVipType) {
        WXPayEntryActivity.mVipType = mVipType;
    }

    public static void setRenewNum(int mRenewNum) {
        WXPayEntryActivity.mRenewNum = mRenewNum;
    }

    /**
     * Consult and doctor ids used as the target of every IM message sent from this page.
     */
    public String cid;
    public String did;
    private IWXAPI api;
    /**
     * Messages queued to follow the first question; its size is the count sendFileMessage waits
     * for before downloading history.
     */
    public static ArrayList<NormalMessageInfo> mDataMessages;

    /**
     * Text sent as the first chat message after a successful consult payment.
     */
    public static String question;
    private LinearLayout llFailed;
    private LinearLayout llSuccess;
    private TextView mTvNotice;
    private LinearLayout llVipUpgradePaySuccess;
    /**
     * Silent mode: no result page, only an EventBus post; onResp resets it to false after posting.
     */
    private static boolean dontShowThisPage;
    /**
     * -1 means no Alipay extra was supplied, which routes onCreate to the WeChat branch.
     */
    private int payType = -1;
    private boolean payStatus = false;

    public static void setDontShowThisPage(boolean dontShowThisPage) {
        WXPayEntryActivity.dontShowThisPage = dontShowThisPage;
    }

    /**
     * Stores the ECG id and order id that onVipPaySuccess forwards to updateEcgForUpgradevip.
     */
    public static void setUpdateInfo(String mEcgId, String mOrderId) {
        WXPayEntryActivity.mEcgId = mEcgId;
        WXPayEntryActivity.mOrderId = mOrderId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_result);
        if (!dontShowThisPage) {
            ActivityTaskManager.insertActivity("pay", this);
            mPresenter = new ConfirmPayPresenter(this, this);
            Bundle bundle = getIntent().getExtras();
            // Missing extras leave payType at -1 and payStatus false.
            payType = bundle.getInt("payType", -1);
            payStatus = bundle.getBoolean("payStatus", false);
            // A missing or unparsable cid JSON is swallowed, leaving paySuccessInfo, cid and did
            // null while the page still opens.
            try {
                paySuccessInfo = JsonUtils.fromJson(bundle.getString("cid", null), PaySuccessInfo.class);
                cid = paySuccessInfo.cid;
                did = paySuccessInfo.did;
            } catch (Exception e) {
            }
            // A supplied payType means the Alipay result is already in the extras, so no SDK
            // callback is awaited.
            if (payType != -1) {//支付宝支付
                if (payStatus) {
                    initSuccess();
                    // Only Alipay sends the messages here; on the WeChat path the same two calls
                    // happen in onPaySuccess.
                    if(payType == PAY_ALIPAY) {
                        sendFirstMessage();
                        mPresenter.getImgLocalMessageInfo(outTradeNo, cid);
                    }
                } else {
                    initFailed();
                }
            } else {//微信支付
                // Marking the type as WeChat lets onNewIntent forward later callbacks to api.
                payType = PAY_WX;
                api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
                // Dispatches the SDK data in the intent to onResp or onReq on this activity.
                api.handleIntent(getIntent(), this);
            }

        } else {
            // In silent mode the layout is set but neither result section is shown; onResp posts
            // the outcome and finishes.
            payType = PAY_WX;
            api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
            api.handleIntent(getIntent(), this);
        }
    }

    /**
     * Shows the success section and wires its buttons; the title back action posts the same events
     * as onClick and closes all activities registered under "pay".
     */
    private void initSuccess() {
        payStatus = true;
        llSuccess = (LinearLayout) findViewById(R.id.include_success);
        llSuccess.setVisibility(View.VISIBLE);
        title().setTitle(R.string.consult_success);
        mTvNotice = (TextView) findViewById(R.id.tv_notice);
        findViewById(R.id.tv_finish).setOnClickListener(this);
        findViewById(R.id.tv_consult_detail).setOnClickListener(this);
        findViewById(R.id.tv_consult_list).setOnClickListener(this);
        title().setLeftClick(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new PayOverEvent(payStatus));
                if (payStatus) EventBus.getDefault().post(new GeneratorOrderOverEvent());
                ActivityTaskManager.exitAllActivity("pay");
            }
        });
        if (!TextUtils.isEmpty(mDoctorName)) {
            // A name lacking the R.string.doctor text gets it appended; one that already contains
            // it is used unchanged.
            String doName = mDoctorName.contains(getString(R.string.doctor)) ? mDoctorName : (mDoctorName + getString(R.string.doctor));
            mTvNotice.setText(getString(R.string.consult_success_notice, doName));
        }

    }

    /**
     * Shows the failure section; payStatus false makes button clicks post only PayOverEvent.
     */
    private void initFailed() {
        payStatus = false;
        llFailed = (LinearLayout) findViewById(R.id.include_failed);
        llFailed.setVisibility(View.VISIBLE);
        title().setTitle(R.string.pay_failed);
        mTvNotice = (TextView) findViewById(R.id.tv_notice);
        findViewById(R.id.tv_confirm).setOnClickListener(this);
        findViewById(R.id.tv_re_pay).setOnClickListener(this);
        findViewById(R.id.tv_consult_list_faild).setOnClickListener(this);
    }

    /**
     * Hides the title bar and wires only tv_i_know, so this VIP page's exits are that button and
     * back.
     */
    private void initVipUpgradeSuccess() {
        llVipUpgradePaySuccess = (LinearLayout) findViewById(R.id.include_vip_upgrade_success);
        llVipUpgradePaySuccess.setVisibility(View.VISIBLE);
        findViewById(R.id.layout_title).setVisibility(View.GONE);
        findViewById(R.id.tv_i_know).setOnClickListener(this);
    }

    /**
     * api exists only on the WeChat path, hence the payType check; setIntent keeps getIntent
     * returning the latest callback.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (payType == PAY_WX) {
            setIntent(intent);
            api.handleIntent(intent, this);
        }
    }

    /**
     * Only pay responses are handled; errCode 0 is success and any other value is failure.
     */
    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            if (resp.errCode != 0) {//支付失败
                // Silent failures are posted non-sticky, while silent successes below are posted
                // sticky, so a subscriber registering later still receives a success.
                if (dontShowThisPage) {
                    EventBus.getDefault().post(new WeiXinPayResualtEntity(false));
                    dontShowThisPage = false;
                    finish();
                } else {
                    //付费咨询
                    if (mPayForWhat == PAY_FOR_CONSULT) {
                        ToastUtils.show(this, getString(R.string.pay_failed));
                        initFailed();
                    } else {//vip升级/续费
                        ToastUtils.show(this, getString(R.string.pay_failed));
                        finish();
                    }
                }
            } else {//支付成功
                if (dontShowThisPage) {
                    // Wallet and expert-read results carry outTradeNo so the subscriber can
                    // identify the order; other kinds post only the flag.
                    if (mPayForWhat == PAY_WALLET) {
                        EventBus.getDefault().postSticky(new WeiXinPayResualtEntity(true, outTradeNo));
                    } else if (mPayForWhat == PAY_FOR_EXPERT_READ) {//专家确认出报告
                        EventBus.getDefault().postSticky(new WeiXinPayResualtEntity(true, outTradeNo));
                    } else {
                        EventBus.getDefault().postSticky(new WeiXinPayResualtEntity(true));
                    }
                    dontShowThisPage = false;
                    finish();
                } else {
                    // The success page is shown at once; the server confirmation result arrives
                    // later through onPaySuccess.
                    if (mPayForWhat == PAY_FOR_CONSULT) {
                        initSuccess();
                        //付费咨询接口，微信支付后回调到后台
                        mPresenter.confirmPaySuccess(outTradeNo, SharedUtils.getString("key_user_id"));
                    } else if (mPayForWhat == PAY_VIP_UPGRADE) {//用于升级
                        // An upgrade always requests VIP type 1; a renewal reuses the type from
                        // setVipType.
                        mPresenter.confirmVipPaySuccess(SharedUtils.getString("key_user_id"), 1, mRenewNum, outTradeNo);
                    } else {//用于续费
                        mPresenter.confirmVipPaySuccess(SharedUtils.getString("key_user_id"), mVipType, mRenewNum, outTradeNo);
                    }
                }

            }
        }
    }

    /**
     * Every click, tv_i_know included, posts PayOverEvent first, plus GeneratorOrderOverEvent on
     * success, before the button's own action.
     */
    @Override
    public void onClick(View view) {
        EventBus.getDefault().post(new PayOverEvent(payStatus));
        if (payStatus) EventBus.getDefault().post(new GeneratorOrderOverEvent());
        switch (view.getId()) {
            case R.id.tv_confirm:
            case R.id.tv_re_pay:
                finish();
                break;
            // Builds a fresh ConsultInfo with all status fields 0 so the chat opens as a new
            // consult; the doctor name falls back to mDoctorName when paySuccessInfo is null.
            case R.id.tv_consult_detail:
                UserInfo user = UserModel.getLocalUserInfo();
                Intent intent = new Intent(WXPayEntryActivity.this, ConsultChatActivity.class);
                ConsultInfo data = new ConsultInfo();
                data.status = 0;
                data.replyStatus = 0;
                data.counsel_status = 0;
                data.close_reason = 0;
                data.counselId = cid;
                data.doctorId = did;
                data.patientId = SharedUtils.getString("key_user_id");
                data.doctorPhoto = paySuccessInfo != null ? paySuccessInfo.doctorPhoto : null;
                data.doctorName = paySuccessInfo != null ? paySuccessInfo.dName : mDoctorName;
                data.patientPhoto = user.photo;
                data.patientPhone = user.phone;
                data.patientName = user.name;
                intent.putExtra("key_data", JsonUtils.toJson(data));
                startActivity(intent);
                // Closes this activity and any others registered under "pay" once the chat is
                // started.
                ActivityTaskManager.exitAllActivity("pay");
                break;
            case R.id.tv_consult_list:
            case R.id.tv_consult_list_faild:
                startActivity(new Intent(WXPayEntryActivity.this, ConsultManagerActivity.class));
                ActivityTaskManager.exitAllActivity("pay");
                break;
            case R.id.tv_finish:
                ActivityTaskManager.exitAllActivity("pay");
                break;
            // Closes only this activity, after telling listeners the VIP payment succeeded.
            case R.id.tv_i_know:
                EventBus.getDefault().post(new WXPaySuccessEvent());
                finish();

        }
    }


    public static void setPayForWhat(int payForWhat) {

        mPayForWhat = payForWhat;
    }

    private PaySuccessInfo paySuccessInfo;
    private static String mDoctorName;

    /**
     * Used for the success notice text and as the chat's doctor name fallback.
     */
    public static void setDocName(String docName) {
        mDoctorName = docName;
    }

    /**
     * The ConfirmPayView callbacks left empty have nothing to update on this page.
     */
    @Override
    public void onQueryOrderStatusSuccess(OrderStatusInfo info) {

    }

    @Override
    public void btnEnable(boolean enable) {

    }

    @Override
    public void onQueryCouponSuccess(MyCouponsInfo data) {

    }

    @Override
    public void onQueryOrderStatusFailed(String message) {

    }

    @Override
    public void calculateCouponCostSuccess(float data) {

    }

    /**
     * Takes the ids from the server response before sending, so the messages go to the consult the
     * server confirmed.
     */
    @Override
    @Deprecated
    public void onPaySuccess(PaySuccessInfo data) {
        paySuccessInfo = data;
        cid = data.cid;
        did = data.did;
        //付费成功后发送第一条消息和图片
        sendFirstMessage();
        mPresenter.getImgLocalMessageInfo(outTradeNo, cid);

    }

    @Override
    public void onPaySuccessPublic(String message) {
        toast(R.string.pay_success);
    }

    @Override
    public void onGetAlipayLoginSuccess(String body) {

    }

    @Override
    public void onModifyUploadFiledImgsSuccess() {

    }

    @Override
    @Deprecated
    public void onPayFailed(String message) {

    }

    @Override
    @Deprecated
    public void onPayGeneratorOrderSuccess(PayGeneratorOrderInfo data) {

    }

    @Override
    @Deprecated
    public void onPayGeneratorOrderFailed(String message) {

    }

    /**
     * Records success so onBackPressed takes the VIP branch; the ECG update runs only when
     * setUpdateInfo supplied both ids.
     */
    @Override
    public void onVipPaySuccess(PaySuccessOrderInfo info) {
        if (!TextUtils.isEmpty(mEcgId) && !TextUtils.isEmpty(mOrderId))
            mPresenter.updateEcgForUpgradevip(mEcgId, mOrderId);
        initVipUpgradeSuccess();
        payStatus = true;
    }

    /**
     * Shows the server's message and closes the page.
     */
    @Override
    public void onVipPayFiled(String message) {
        toast(message);
        finish();
    }

    /**
     * Only outTradeNo is cleared; the other static settings keep their values until set again.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        outTradeNo = null;
    }

    /**
     * Counts finished queued sends, failures included, to detect when the last one ends.
     */
    private int sendFileMessageNum = 0;

    /**
     * Serialises the question as a text message from sender 1, sends it on the io scheduler and
     * handles the result on the main thread. Success syncs it to the server; failure stores it
     * through the presenter. Because RxJava ends a failed stream with onError only, the queued
     * messages are sent only after the first message succeeds.
     */
    private void sendFirstMessage() {
        final NormalMessageInfo messageInfo = new NormalMessageInfo();
        messageInfo.content = question;
        messageInfo.type = "text";
        messageInfo.sender = 1;
        messageInfo.senderUserId = SharedUtils.getString("key_user_id");
        final String questionMsg = new Gson().toJson(messageInfo);
        RYIMManager.getManager().sendTextMsg("app:msg", cid, did, questionMsg)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<Message>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Message value) {
                        // The local copy of the first message is deleted only when queued messages
                        // follow.
                        if (mDataMessages != null && mDataMessages.size() > 0) {
                            RYIMManager.getManager().getdBmanager().deleteMsg(value);
                        }
                        XJKLog.d(TAG, "First Message 发送成功并删除");
                        msgSyncServer("app:msg", questionMsg, value.getUId(), value);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        mPresenter.saveSendLocalMessageInfo(cid, new Gson().toJson(messageInfo));
                    }

                    @Override
                    public void onComplete() {
                        if (mDataMessages != null && mDataMessages.size() > 0) {
                            XJKLog.d(TAG, "First Message 开始发送文件消息");
                            // All queued sends start here without waiting for one another.
                            for (int i = 0; i < mDataMessages.size(); i++) {
                                sendFileMessage(new Gson().toJson(mDataMessages.get(i)));
                            }
                        }

                    }
                });
    }

    /**
     * Sends one queued message, then deletes its local copy and syncs it to the server; on failure
     * it stores the message and counts it as finished.
     */
    private void sendFileMessage(final String msg) {
        RYIMManager.getManager().sendTextMsg("app:msg", cid, did, msg)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<Message>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(final Message value) {
                        XJKLog.d(TAG, "文件消息发送融云成功，消息上传服务器");
                        RYIMManager.getManager().getdBmanager().deleteMsg(value);
                        msgSyncServer("app:msg", msg, value.getUId(), value);
                    }


                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        XJKLog.d(TAG, "文件消息发送融云失败，保存消息");
                        mPresenter.saveSendLocalMessageInfo(cid, msg);
                        // Calling onComplete manually makes failed sends count too; otherwise the
                        // counter would never reach the list size. Example: with 3 queued and one
                        // failing, the counts go 1, 2, 3, and at 3 the history download and
                        // cleanup run.
                        onComplete();
                    }

                    @Override
                    public void onComplete() {
                        sendFileMessageNum++;
                        if (sendFileMessageNum == mDataMessages.size()) {
                            downloadAllHistoryMessagesById(cid);
                            // Removes the stored queued-message rows for the current order number
                            // now that every send has ended.
                            DataBaseHelper.getInstance().delete(QueryBuilder.create(NormalMessageInfo.class).whereEquals("outTradeNo", outTradeNo).getwhereBuilder(),
                                    DataBaseHelper.OperateType.Single, true);
                        }
                    }
                });

    }

    /**
     * insertNum counts insert callbacks across the whole download; QUERY_COUNT is the size above
     * which haveMoreMsg is set true.
     */
    private int insertNum = 0;
    private boolean haveMoreMsg = true;
    public static final int QUERY_COUNT = 9999;

    /**
     * Fetches the consult history with paging arguments 1 and 999 and inserts each message into
     * the IM store, type 0 as outgoing and any other value as incoming, with its yyyyMMddHHmmss
     * time converted to milliseconds. An unsuccessful result, an error or an empty list inserts
     * nothing and posts no event.
     */
    private void downloadAllHistoryMessagesById(final String cid) {
        Observer<Result<ConsultDetailInfo>> observer = new Observer<Result<ConsultDetailInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Result<ConsultDetailInfo> value) {
                if (value.isSuccess()) {
                    final ConsultDetailInfo info = value.result;
                    final String cid = info.counselId;
                    for (int i = 0; info.mMessageInfos != null && i < info.mMessageInfos.size(); i++) {
                        final ConsultMessageInfo message = info.mMessageInfos.get(i);
                        RYIMManager.getManager().getdBmanager().insertMessage(message.type == 0 ? RYIMManager.MsgDirection.OUT : RYIMManager.MsgDirection.IN,
                                message.messageId, Constant.TYPE_INT_2_STR.get(message.messageType), info.counselId, info.counselId,
                                message.senderUserId, message.context, DateUtils.parse_yyyyMMddHHmmss(message.sendTime).getTime(),
                                new InsertMsgCallback(info.mMessageInfos.size(), i) {
                                    @Override
                                    public void status(boolean success, Message message1, Throwable e) {
                                        // When the count reaches the callback's size, every insert
                                        // has reported. Example: 5 messages give size 5, so the
                                        // fifth callback posts DownloadHistoryMessageOverInfo, and
                                        // because 5 <= 9999 haveMoreMsg becomes false.
                                        insertNum++;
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
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };
        HttpEngine.api()
                .getConsultInfo(cid, 1, 999, "1")
                .compose(applyDestroyEvent())
                .subscribe(observer);
        XJKLog.i(TAG, "咨询历史接口参数");

    }

    /**
     * Uploads one sent message with its IM uid and numeric type; a server-side failure or a
     * network error stores it through the presenter together with the Message.
     */
    private void msgSyncServer(String type, final String msg, String uid, final Message message) {
        Observer<Result<MessageInfo>> cb = new Observer<Result<MessageInfo>>() {
            @Override
            public void onSubscribe(Disposable disposable) {
            }

            @Override
            public void onNext(Result<MessageInfo> messageInfoResult) {
                if (messageInfoResult.isSuccess()) {
                    XJKLog.i(TAG, "消息发送服务器成功 msg = " + msg);
                } else {
                    XJKLog.i(TAG, "消息发送服务器失败");
                    mPresenter.saveSendLocalMessageInfo(cid, message, msg);
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                XJKLog.i(TAG, "消息发送服务器失败111 e = " + e.getMessage());
                mPresenter.saveSendLocalMessageInfo(cid, message, msg);
            }

            @Override
            public void onComplete() {
            }
        };
        HttpEngine.api().addConsultInfo(cid, msg, "0", uid, Constant.TYPE_STR_2_INT.get(type))
                .compose(applyDestroyEvent()).subscribe(cb);
    }

    /**
     * Maps an IM Message to a MessageInfoEntity under the current consult and user, with the type
     * converted to its numeric code.
     */
    private void saveToDb(String msg, Message value) {
        MessageInfoEntity memInfo = new MessageInfoEntity(value.getUId(), cid, SharedUtils.getString("key_user_id"),
                Constant.TYPE_STR_2_INT.get(value.getObjectName()), msg, value.getSentTime());
        DataBaseHelper.getInstance().insert(memInfo);
    }

    /**
     * A successful VIP upgrade or renewal closes the "pay" activities and reports success; other
     * successes post the same events as onClick; a failure falls back to normal back navigation.
     */
    @Override
    public void onBackPressed() {
        boolean isComplexOrderPayResult = mPayForWhat == PAY_VIP_UPGRADE || mPayForWhat == PAY_VIP_RENEW;
        if (isComplexOrderPayResult && payStatus) {
            ActivityTaskManager.exitAllActivity("pay");
            EventBus.getDefault().post(new WXPaySuccessEvent());
            finish();
        } else {
            if (payStatus) {
                EventBus.getDefault().post(new PayOverEvent(payStatus));
                if (payStatus) EventBus.getDefault().post(new GeneratorOrderOverEvent());
                ActivityTaskManager.exitAllActivity("pay");
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Requests from WeChat need no action; only pay responses matter.
     */
    @Override
    public void onReq(BaseReq req) {

    }
}
