/*
 * Runs the payment screen for a consultation in one of two modes, chosen by an intent flag: paying
 * a doctor's fee before chatting, or paying for a file or ECG consultation. The mode decides which
 * entity is parsed from the intent and how the flow starts. Presenter callbacks drive the steps:
 * an order is fetched, a payment order is generated, then Alipay, WeChat or a zero-amount shortcut
 * completes it, and paySuccess confirms with the server. On success the doctor mode returns a
 * result, while the file mode sends the stored file messages to the chat, opens the chat screen
 * and closes the activities grouped under "timely".
 */
package com.garvefen.hp.app.newecgconsultactivitys.pay;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.garvefen.baseutils.androidtools.uactivity.ActivityTaskManager;
import com.garvefen.baseutils.androidtools.uview.freecheckbox.PVFreeCheckBox;
import com.garvefen.baseutils.androidtools.uview.freecheckbox.listeners.OnCheckedChangeListener;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.newecgconsultactivitys.chat.ConsultChatActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.entity.ConsultingPayParameterEntity;
import com.garvefen.hp.entity.DoctorCostEntity;
import com.garvefen.hp.entity.WeiXinPayResualtEntity;
import com.garvefen.hp.event.SendOneMessageEvent;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.GeneratorOrderInfo;
import com.garvefen.hp.http.bean.response.MessageInfo;
import com.garvefen.hp.http.bean.response.NormalMessageInfo;
import com.garvefen.hp.http.bean.response.PayGeneratorOrderInfo;
import com.garvefen.hp.http.bean.response.PayResult;
import com.garvefen.hp.http.bean.response.PaySuccessInfo;
import com.garvefen.hp.im.Constant;
import com.garvefen.hp.im.RYIMManager;
import com.garvefen.hp.im.db.MessageInfoEntity;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.ThreadPoolUtils;
import com.garvefen.hp.wxapi.PayOverEvent;
import com.garvefen.hp.wxapi.WXPayEntryActivity;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves both as the view the presenter reports back to and as the listener for the three payment
 * checkboxes, so presenter results and selection changes all update the fields below.
 */
public class ConsultingPayActivity extends BaseActivity implements IConsultingPayView, OnCheckedChangeListener {
    /**
     * 支付宝支付结果消息的what
     */
    private static final int WHAT_SDK_PAY_FLAG = 1000;
    /**
     * 微信支付
     */
    private static final int PAY_TYPE_WX = 1;
    /**
     * 支付宝支付
     */
    private static final int PAY_TYPE_ZFB = 2;
    /**
     * 余额支付
     */
    private static final int PAY_TYPE_REMAIND = 3;
    /**
     * 配置支付宝回调handler
     */
    private Handler handler;
    /**
     * 支付类型
     */
    private int payType = -1;
    /**
     * Copy of payType taken when a payment starts. onPayGeneratorOrderSuccess branches on this
     * copy, so changing the checkbox selection while a payment is under way does not change which
     * SDK is called.
     */
    private int oldType = -1;
    /**
     * 微信支付
     */
    private ConstraintLayout clWxBox;
    /**
     * 支付宝支付
     */
    private ConstraintLayout clZfbBox;
    /**
     * 余额支付
     */
    private PVFreeCheckBox cbRemain;
    /**
     * 支付宝选择框
     */
    private PVFreeCheckBox cbZfb;
    /**
     * 微信选择框
     */
    private PVFreeCheckBox cbWx;
    /**
     * 是否正在支付
     */
    private boolean isBeingPay = false;
    /**
     * 费用
     */
    private float amount = -1;
    /**
     * 确定支付
     */
    private TextView tvConfirm;
    /**
     * Parameters of a file consultation, parsed from the "key_data" extra; set only in file mode
     * and null in doctor mode, where doctorCostEntity is used instead.
     */
    private ConsultingPayParameterEntity entity;
    /**
     * 是否进入医生聊天(非一键咨询)
     */
    public static final String KEY_IS_GO_ON_DOCTOR = "goon";
    /**
     * 文件消息
     */
    public static final String KEY_FILE_MESSAGES = "key_file_messages";
    /**
     * Read once in initData; false selects the file consultation path in every branch below.
     */
    private boolean isGoOnDoctor = false;
    /**
     * File messages to send into the chat after payment; parsed from the intent or replaced by
     * onUploadImgSuccess.
     */
    private ArrayList<NormalMessageInfo> mFileMessages;
    /**
     * 附件类型
     */
    public static final String KEY_ATTA_TYPE = "atta_type";
    /**
     * 拍心电
     */
    public static final int ATTA_ECG = 1;
    /**
     * 图文附件咨询
     */
    public static final int ATTA_IMG = 2;
    /**
     * Created in initData only after the intent parses, so it is still null while initView runs.
     */
    private ConsultingPayPresenter mPresenter;
    /**
     * Doctor fee data from the "key_data" extra in doctor mode; null in file mode.
     */
    private DoctorCostEntity doctorCostEntity;
    /**
     * 咨询附件类型（如果是非一键咨询，这里的值为0，非0就是一键咨询）
     */
    private int attaType;
    /**
     * 订单信息
     */
    private GeneratorOrderInfo orderInfo;
    /**
     * 微信支付api
     */
    private IWXAPI api;

    /**
     * initView must run before initData, because initData may call amount(), which writes to the
     * tvConfirm view that initView looks up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consulting_pay);
        // Joins the "timely" group, which onPaySuccess later closes as a whole.
        ActivityTaskManager.insertActivity("timely", this);
        EventBus.getDefault().register(this);
        Intent intent = new Intent();
        intent.putExtra("key_data", false);
        // The default result is RESULT_OK with no data; only onPaySuccess in doctor mode replaces
        // it with "key_data" set to true.
        setResult(RESULT_OK);
        // Bound to the main looper so the Alipay result, produced on a pool thread in
        // onPayGeneratorOrderSuccess, is handled on the UI thread.
        handler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case WHAT_SDK_PAY_FLAG: {
                        // msg.obj holds the map returned by PayTask.payV2.
                        PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                        /**
                         * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                         */
                        String resultInfo = payResult.getResult();
                        String resultStatus = payResult.getResultStatus();
                        // 判断resultStatus 为9000则代表支付成功
                        if (TextUtils.equals(resultStatus, "9000")) {
                            // 支付成功
                            paySuccess();
                        } else {
                            // Clearing the flag lets the user press confirm again; on success it
                            // stays set while the confirmation request runs.
                            isBeingPay = false;
                            // 支付失败
                            toast(getString(R.string.pay_failed));
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        };
        initView();
        initData();
    }

    /**
     * 微信支付回调
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void weiXinPayResualtEntity(WeiXinPayResualtEntity weiXinPayResualtEntity) {
        isBeingPay = false;
        if (weiXinPayResualtEntity.isSuccess) {
            // 支付成功
            paySuccess();
        } else {
            // 支付失败
            toast(getString(R.string.pay_failed));
        }

    }


    /**
     * Any exception while parsing finishes the activity before the presenter is built, for example
     * when the parsed entity is null and writing fileType throws.
     */
    private void initData() {
        try {
            isGoOnDoctor = getIntent().getBooleanExtra(KEY_IS_GO_ON_DOCTOR, false);
            String fileMessages = getIntent().getStringExtra(KEY_FILE_MESSAGES);
            if (!isGoOnDoctor) {
                attaType = getIntent().getIntExtra(KEY_ATTA_TYPE, 0);
                XJKLog.i(TAG, "attaType=" + attaType);
                String data = getIntent().getStringExtra("key_data");
                entity = JsonUtils.fromJson(data, ConsultingPayParameterEntity.class);
                // Copies the attachment type into the entity, which is later handed to the
                // presenter.
                entity.fileType = attaType;
                XJKLog.i(TAG, "entity=" + entity.toString());
                if (!TextUtils.isEmpty(fileMessages)) {
                    // The TypeToken keeps the generic element type, so Gson builds
                    // NormalMessageInfo objects rather than plain maps.
                    Type type = new TypeToken<ArrayList<NormalMessageInfo>>() {
                    }.getType();
                    mFileMessages = new Gson().fromJson(fileMessages, type);
                    // For an ECG consultation that arrives with file messages, no payment runs:
                    // onPaySuccess sends the messages and opens the chat at once.
                    if (attaType == ATTA_ECG) {
                        //冗余支付成功回调设计
                        onPaySuccess(null);
                    }
                }
            } else {
                String data = getIntent().getStringExtra("key_data");
                doctorCostEntity = JsonUtils.fromJson(data, DoctorCostEntity.class);
                // Shows the doctor's fee on the confirm button; in file mode amount stays -1 until
                // amount() is called.
                amount(doctorCostEntity.counselFee);
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        mPresenter = new ConsultingPayPresenter(this, isGoOnDoctor, entity, doctorCostEntity);
        // Doctor mode waits for the user to pick a method and press confirm; file mode goes on to
        // start the flow immediately.
        if (isGoOnDoctor) return;
        findViewById(R.id.include).setVisibility(View.GONE);
        if (orderInfo != null) {
            getOrderInfoSuccess(orderInfo);
            return;
        }
        // File mode defaults to Alipay and marks a payment as running, which blocks the confirm
        // button until a failure callback clears isBeingPay.
        payType = PAY_TYPE_ZFB;
        oldType = payType;
        isBeingPay = true;
        // An image consultation uploads its files first; onUploadImgSuccess then runs
        // onPaySuccess, while uploadImgFialed clears the running flag.
        if (attaType == ATTA_IMG) {
            // 上传图片，上传成功调支付接口
            mPresenter.uploadPicture(entity.files);
            return;
        }
        switch (attaType) {
            case ATTA_ECG:
                break;
            case ATTA_IMG:
                break;
            default:
                break;
        }
    }

    /**
     * Wraps each file id as an outgoing image message from the current user, using the same string
     * as the small image URL and as params.fileId. For example two ids give two "img" messages
     * with sender 1. A null or empty list gives an empty list, never null.
     */
    private ArrayList<NormalMessageInfo> getFiles(ArrayList<String> files) {
        ArrayList<NormalMessageInfo> mFiles = new ArrayList<>();
        if (files != null && files.size() > 0) {
            for (int i = 0; i < files.size(); i++) {
                NormalMessageInfo entity = new NormalMessageInfo();
                entity.type = "img";
                entity.small_img_url = files.get(i);
                entity.sender = 1;
                entity.senderUserId = SharedUtils.getString("key_user_id");
                NormalMessageInfo.Params params = new NormalMessageInfo.Params();
                params.fileId = files.get(i);
                entity.params = params;
                mFiles.add(entity);
            }
        }
        return mFiles;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        ConsultingPayActivity activity = this;
        clWxBox = findViewById(R.id.cl_wx_box);
        clZfbBox = findViewById(R.id.cl_zfb_box);
        cbRemain = findViewById(R.id.cb_remain_choose);
        cbZfb = findViewById(R.id.cb_zfb_choose);
        cbWx = findViewById(R.id.cb_wx_choose);
        tvConfirm = findViewById(R.id.tv_confirm);
        cbRemain.setOnCheckedChangeListener(this);
        cbZfb.setOnCheckedChangeListener(this);
        cbWx.setOnCheckedChangeListener(this);
        // Returning true consumes the touch, so while amount is zero or the unknown value -1 the
        // checkboxes cannot be toggled and a toast explains why; a positive amount lets the touch
        // through.
        View.OnTouchListener touchListener = (v, event) -> {
            if (amount <= 0) {
                if (activity.isGoOnDoctor) {
                    activity.toast(activity.getString(R.string.current_doc_is_free_please_click_pay));
                } else {
                    activity.toast(activity.getString(R.string.current_atta_is_free_please_click_pay));
                }
            }
            return amount <= 0;
        };
        cbRemain.setOnTouchListener(touchListener);
        cbZfb.setOnTouchListener(touchListener);
        cbWx.setOnTouchListener(touchListener);
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while a payment is running.
                if (isBeingPay) return;
                // An order fetched earlier is reused instead of requesting a new one.
                if (orderInfo != null) {
                    getOrderInfoSuccess(orderInfo);
                    return;
                }
                if (isGoOnDoctor) {
                    //进入医生咨询支付
                    if (doctorCostEntity.counselFee != 0 && payType == -1) {
                        activity.toast(activity.getString(R.string.please_choose_pay_type));
                        return;
                    }
                    if (doctorCostEntity.counselFee == 0) {
                        payType = PAY_TYPE_ZFB;
                    }
                    // The snapshot is taken before the request, so the later callback uses the
                    // method chosen at this moment.
                    oldType = payType;
                    isBeingPay = true;
                    mPresenter.generatorOrderByConsulting(doctorCostEntity.counselFee, null);
                } else {
                    //进入文件咨询支付
                    if (amount == -1) {
                        toast(getString(R.string.atta_price_not_obtained));
                        return;
                    }
                    // Reaching here means a price is known; the checks mirror the doctor path,
                    // with a zero price forcing Alipay.
                    if (amount != 0 && payType == -1) {
                        activity.toast(activity.getString(R.string.please_choose_pay_type));
                        return;
                    }
                    if (amount == 0) {
                        payType = PAY_TYPE_ZFB;
                    }
                    oldType = payType;
                    isBeingPay = true;
                    // Only image consultations start work here; the ECG case does nothing on
                    // confirm.
                    switch (attaType) {
                        case ATTA_ECG:
                            break;
                        case ATTA_IMG:
                            // 上传图片，上传成功调支付接口
                            mPresenter.uploadPicture(entity.files);
                            break;
                        default:
                            break;
                    }

                }


            }
        });
    }

    /**
     * 取消所有选择框选中
     */
    private void cancelChoiceAll() {
        cbRemain.setChecked(false);
        cbZfb.setChecked(false);
        cbWx.setChecked(false);
    }

    /**
     * Makes the three boxes act like radio buttons: all are cleared, then the touched box is set
     * back to its new state and payType follows it, falling back to -1 when the box ends up
     * unchecked. For example checking WeChat after Alipay leaves only WeChat checked and payType
     * equal to PAY_TYPE_WX.
     */
    @Override
    public void onCheckedChanged(View buttonView, boolean isChecked) {
        //先取消所有选择
        cancelChoiceAll();
        //再针对点击选择
        PVFreeCheckBox cb = (PVFreeCheckBox) buttonView;
        cb.setChecked(isChecked);
        switch (buttonView.getId()) {
            case R.id.cb_remain_choose:
                if (cb.isChecked()) {
                    payType = PAY_TYPE_REMAIND;
                } else {
                    payType = -1;
                }
                break;
            case R.id.cb_zfb_choose:
                if (cb.isChecked()) {
                    payType = PAY_TYPE_ZFB;
                } else {
                    payType = -1;
                }
                break;
            case R.id.cb_wx_choose:
                if (cb.isChecked()) {
                    payType = PAY_TYPE_WX;
                } else {
                    payType = -1;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void amount(float amount) {
        this.amount = amount;
        tvConfirm.setText(getString(R.string.confirm_pay_content, amount));
    }

    @Override
    public void onPayGeneratorOrderSuccess(PayGeneratorOrderInfo payGeneratorOrderInfo) {
        ConsultingPayActivity activity = this;
        switch (oldType) {
            case PAY_TYPE_WX: {
                if (amount == 0) {
                    paySuccess();
                    break;
                }
                if (amount > 0) {
                    // WeChat must be installed before a request is sent.
                    boolean isWxInstalled = api.isWXAppInstalled() && api.isWXAppInstalled();
                    if (!isWxInstalled) {
                        toast(R.string.wx_notinstall);
                        break;
                    }
                    // Passes the order number to WXPayEntryActivity before the request goes out;
                    // orderInfo must already be set by getOrderInfoSuccess.
                    WXPayEntryActivity.setOutTradeNo(orderInfo.outTradeNo);
                    PayReq request = new PayReq();
                    // Every PayReq field, the signature included, is copied unchanged from the
                    // server's prepay response.
                    request.appId = payGeneratorOrderInfo.appid;
                    request.partnerId = payGeneratorOrderInfo.partnerid;
                    request.prepayId = payGeneratorOrderInfo.prepayid;
                    request.nonceStr = payGeneratorOrderInfo.noncestr;
                    request.timeStamp = payGeneratorOrderInfo.timestamp;
                    request.packageValue = payGeneratorOrderInfo.packageName;
                    request.sign = payGeneratorOrderInfo.sign;
                    // sendReq only reports whether the request was handed to WeChat; the payment
                    // outcome is handled in weiXinPayResualtEntity.
                    XJKLog.i(TAG, "调用微信支付：" + api.sendReq(request));
                    WXPayEntryActivity.setDontShowThisPage(true);
                }
                break;
            }
            case PAY_TYPE_ZFB: {
                if (amount == 0) {
                    paySuccess();
                    break;
                }
                if (amount > 0) {
                    // payV2 blocks until the Alipay flow ends, so it runs on a pool thread and
                    // posts the result map to the main-thread handler under WHAT_SDK_PAY_FLAG.
                    ThreadPoolUtils.execute(() -> {
                        // Without an order there is nothing to pay, so the running flag is cleared
                        // and no SDK call is made.
                        if (orderInfo == null) {
                            isBeingPay = false;
                            return;
                        }
                        PayTask alipay = new PayTask(activity);
                        Map<String, String> result = alipay.payV2(payGeneratorOrderInfo.alipayResult, true);
                        Log.i("msp", result.toString());
                        Message msg = new Message();
                        msg.what = WHAT_SDK_PAY_FLAG;
                        msg.obj = result;
                        handler.sendMessage(msg);
                    });
                }
                break;
            }
            default:
                break;
        }


    }

    @Override
    public void onPayGeneratorOrderFailed(String msg) {
        isBeingPay = false;
    }

    @Override
    public void getOrderInfoSuccess(GeneratorOrderInfo orderInfo) {
        //获取订单信息成功
        this.orderInfo = orderInfo;
        if (orderInfo.totalAmount > 0) {
            //有费用需要支付，提示支付信息生成异常并关闭页面
            toast(R.string.payment_information_generation_error);
            finish();
            return;
        }
        //无费用，生成支付订单
        mPresenter.payGeneratorOrder(orderInfo.outTradeNo, "", oldType, isGoOnDoctor ? doctorCostEntity.consultId : entity.consultId);
    }

    @Override
    public void getOrderInfoFailed(String msg) {
        isBeingPay = false;
        toast(msg);
    }

    @Override
    public void onPaySuccess(PaySuccessInfo paySuccessInfo) {
        if (isGoOnDoctor) {
            Intent intent = new Intent();
            intent.putExtra("key_data", true);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            sendFirstMessage();
            EventBus.getDefault().post(new PayOverEvent(true));
            Intent intent = new Intent(this, ConsultChatActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            mSuperHandler.postDelayed(() -> ActivityTaskManager.exitAllActivityFlashback("timely"), 500);
        }
    }

    /**
     * Needs orderInfo to be set, since its order number is sent with the user id to confirm the
     * payment; the success toast is skipped for free orders.
     */
    private void paySuccess() {
        mPresenter.confirmPaySuccess(orderInfo.outTradeNo, SharedUtils.getString("key_user_id"));
        if (amount > 0) {
            toast(R.string.pay_success);
        }
    }

    /**
     * Sends each stored file message as JSON text to the consultation's doctor, one request per
     * message. Each successful send is announced with SendOneMessageEvent and mirrored to the
     * server, while a failed send is only logged. Reads entity, so it applies only in file mode.
     */
    private void sendFirstMessage() {
        if (mFileMessages != null && mFileMessages.size() > 0) {
            for (int i = 0; i < mFileMessages.size(); i++) {
                String msgContent = new Gson().toJson(mFileMessages.get(i));
                RYIMManager.getManager()
                        .sendTextMsg("app:msg",
                                entity.consultId, entity.doctorId, msgContent)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(new Observer<io.rong.imlib.model.Message>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onNext(io.rong.imlib.model.Message msg) {
                                //发送成功
                                XJKLog.d(TAG, "--------------------------消息发送成功");
                                // Lets listeners show the sent message for this consultation.
                                EventBus.getDefault().post(new SendOneMessageEvent(entity.consultId, msg));
                                //消息发送存服务器
                                msgSyncServer("app:msg", msgContent, msg.getUId(), msg);
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                //发送失败
                                XJKLog.d(TAG, "--------------------------消息发送失败 error = " + e.getMessage());

                            }

                            @Override
                            public void onComplete() {
                            }
                        });
            }
        }
    }


    @Override
    public void onPayFailed(String msg) {
        isBeingPay = false;
    }

    @Override
    public void uploadImgFialed() {
        isBeingPay = false;
    }

    @Override
    public void queryFileFeeFailed() {
        amount = -1;
    }

    @Override
    public void onUploadImgSuccess(ArrayList<NormalMessageInfo> mFileMessages) {
        this.mFileMessages = mFileMessages;
        //冗余支付成功回调设计
        onPaySuccess(null);
    }

    public void doCancel(View view) {
        if (isGoOnDoctor) finish();
        //图文咨询和心电咨询不可取消
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Mirrors a sent IM message to the server with its message id and the numeric type looked up
     * from appMsg; when the server reports failure or the request errors, the message is saved to
     * the local database instead.
     */
    private void msgSyncServer(String appMsg, final String msgContent, String msgId, io.rong.imlib.model.Message message) {
        Observer<Result<MessageInfo>> observer = new Observer<Result<MessageInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Result<MessageInfo> result) {
                if (result.isSuccess()) {
                    XJKLog.i(TAG, "消息发送服务器成功 msg = " + msgContent);
                } else {
                    XJKLog.i(TAG, "消息发送服务器失败");
                    saveToDb(msgContent, message);
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                XJKLog.i(TAG, "消息发送服务器失败 e = " + e);
                saveToDb(msgContent, message);
            }

            @Override
            public void onComplete() {

            }
        };
        HttpEngine.api().addConsultInfo(
                entity.consultId, msgContent, "0", msgId,
                Constant.TYPE_STR_2_INT.get(appMsg))
                .compose(applyDestroyEvent())
                .subscribe(observer);
    }

    /**
     * The local variable shadows the field, so the consultation id is read through this.entity;
     * the type comes from the message's object name, not from the "app:msg" key used for the
     * server call.
     */
    private void saveToDb(String msgContent, io.rong.imlib.model.Message message) {
        MessageInfoEntity entity = new MessageInfoEntity(message.getUId(),
                this.entity.consultId,
                SharedUtils.getString("key_user_id"),
                Constant.TYPE_STR_2_INT.get(message.getObjectName()),
                msgContent,
                message.getSentTime());
        DataBaseHelper.getInstance().insert(entity);
    }

}
