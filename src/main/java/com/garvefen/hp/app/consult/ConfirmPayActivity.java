/*
 * Confirms and pays for an order passed in the launching Intent as JSON. An int extra selects one
 * of three purposes: consultation, ECG or expert reading. Startup parses the extras, saves or
 * reloads file messages in the local database, shows the totals and asks the presenter for usable
 * coupons. Confirming sends the order number, chosen coupon and pay type to the presenter, and its
 * success callback either confirms the order at once or starts an Alipay or WeChat payment.
 * Results come back through mHandler, an EventBus subscriber and presenter callbacks, which
 * confirm or query the order by purpose and then open a result screen or finish.
 */
package com.garvefen.hp.app.consult;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.garvefen.baseutils.androidtools.uactivity.ActivityTaskManager;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.user.VipCenterActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.entity.SensorFileInfo;
import com.garvefen.hp.entity.WeiXinPayResualtEntity;
import com.garvefen.hp.event.CancelEcgPayEvent;
import com.garvefen.hp.event.EcgPaySuccessEvent;
import com.garvefen.hp.event.GeneratorOrderOverEvent;
import com.garvefen.hp.http.bean.response.CouponInfo;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.GeneratorOrderInfo;
import com.garvefen.hp.http.bean.response.MyCouponsInfo;
import com.garvefen.hp.http.bean.response.NormalMessageInfo;
import com.garvefen.hp.http.bean.response.OrderStatusInfo;
import com.garvefen.hp.http.bean.response.PayGeneratorOrderInfo;
import com.garvefen.hp.http.bean.response.PayResult;
import com.garvefen.hp.http.bean.response.PaySuccessInfo;
import com.garvefen.hp.http.bean.response.PaySuccessOrderInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.MoneyRound;
import com.garvefen.hp.utils.ThreadPoolUtils;
import com.garvefen.hp.utils.ToastUtils;
import com.garvefen.hp.widget.ChooseCouponDialog;
import com.garvefen.hp.wxapi.WXPayEntryActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 确认支付
 */
public class ConfirmPayActivity extends BaseActivity implements ConfirmPayView {

    /**
     * Required JSON of a GeneratorOrderInfo; when it is empty, initData shows an error toast and
     * finishes.
     */
    public static final String EXT_ORDER_INFO = "ext_order_info";
    public static final String EXT_ECG_INFO = "ext_ecg_info";
    /**
     * Written into the VipCenterActivity intent by onClick rather than read here, together with
     * EXT_ORDER_ID.
     */
    public static final String EXT_ECG_ID = "ext_ecg_id";
    public static final String EXT_SENSORFILE_INFO = "ext_sensorfile_info";
    public static final String EXT_ORDER_ID = "ext_order_id";
    /**
     * Serializable ArrayList of NormalMessageInfo that gets linked to the order number and saved,
     * unless EXT_IS_FROM_NO_PAY_ITEM is true.
     */
    public static final String EXT_FILE_MESSAGE = "ext_file_message";
    /**
     * Request code for VipCenterActivity; a RESULT_OK answer to it makes onActivityResult finish
     * this screen.
     */
    private static final int RQ_UPDATE_VIP = 1638;
    /**
     * When true, file messages are reloaded from the database by outTradeNo instead of being taken
     * from the intent and saved again.
     */
    public static final String EXT_IS_FROM_NO_PAY_ITEM = "ext_is_from_no_pay_item";

    private TextView mTvAllSum;
    private TextView mTvSaleSum;
    private TextView mTvAmountSum;
    private TextView mTvCouponNum;

    private TextView mTvRamaining;
    private TextView mTvConfirm;
    private CheckBox mCbRamaining;
    private CheckBox mCbAlipay;
    private CheckBox mCbWeichat;

    private ConfirmPayPresenter mPresenter;

    /**
     * One of the PAYFORTYPE_* values, defaulting to consultation; it picks the coupon type, the
     * presenter pay method and the way a success is confirmed.
     */
    private int mPayForType;

    /**
     * 2 for Alipay and 1 for WeChat, as set in onClick; it is 0 until a confirm click sets it and
     * is never reset afterwards.
     */
    private int mPayType;
    private IWXAPI api;
    /**
     * Read from shared preferences under key_vip_type, defaulting to 0, and handed to the coupon
     * dialog.
     */
    private int mVipType;
    /**
     * Taken from the "ext_operation_type" extra and forwarded unchanged to payGeneratorOrder and
     * queryOrderStatus.
     */
    private String mOperateType;
    /**
     * Stays null until onQueryCouponSuccess receives a non-empty list; showCouponDialog toasts
     * instead of showing the dialog while it is null.
     */
    private ArrayList<CouponInfo> mCouponList;
    /**
     * Built lazily on first use and then reused, so it keeps the coupon list it was created with.
     */
    private ChooseCouponDialog mCouponDialog;

    private LinearLayout llChooseAlipay;
    private LinearLayout llChooseWx;
    private LinearLayout llChooseRama;

    private ECGInfo mEcgInfo;
    private SensorFileInfo mSensorFileInfo;
    /**
     * Values for mPayForType and for the EXT_PAY_FOR_TYPE extra.
     */
    public final static int PAYFORTYPE_CONSULT = 0;
    public final static int PAYFORTYPE_ECG = 1;
    public final static int PAYFORTYPE_EXPERT_READ = 2;
    // 支付是否成功了
    private boolean isPaySuccess;
    /**
     * Most methods read this without a null check; they rely on initData finishing the activity
     * and returning early when the order extra is empty.
     */
    private GeneratorOrderInfo mOrderInfo;
    public static final String EXT_PAY_FOR_TYPE = "ext_pay_for_type"; // 支付类型，也就是数据分流
    public static final String EXT_DOC_NAME = "ext_doc_name"; // 医生的名字
    private RelativeLayout mRlBecomeVip;
    private TextView mTvNotSave;
    private String mDocName;
    /**
     * Carries the same instances that saveFileMessages stamps with outTradeNo, and these are later
     * handed to WXPayEntryActivity.
     */
    private ArrayList<NormalMessageInfo> mFileMessages;
    private boolean isFromNoPayItem;
    /**
     * The last coupon confirmed in the dialog; its id is sent with pay requests, or an empty
     * string when no coupon was chosen.
     */
    private CouponInfo mChooseCoupon;

    /**
     * Created on the main thread as a field, so handleMessage runs there. It takes messages from
     * aliPayPay's pool thread and turns them into UI and presenter calls.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: { // 发送SDK_PAY_FLAG到达这里
                    @SuppressWarnings("unchecked")
                    PayResult payResult =new PayResult((Map<String, String>) msg.obj);
                    /*
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    XJKLog.e("alipay","收到支付Handler消息："+resultStatus);
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // On success, consultation confirms with the user id, expert reading uses
                        // the public confirm, and any other purpose queries the order status. This
                        // matches the free-order branch of onPayGeneratorOrderSuccess.
                        if (mPayForType == PAYFORTYPE_CONSULT) {
                            mPresenter.confirmPaySuccess(mOrderInfo.outTradeNo,
                                    SharedUtils.getString("key_user_id"));
                        } else if (mPayForType == PAYFORTYPE_EXPERT_READ) {
                            mPresenter.confirmPaySuccessPublic(mOrderInfo.outTradeNo);
                        } else {
                            mPresenter.queryOrderStatus(mOrderInfo.outTradeNo,
                                    SharedUtils.getString("key_user_id"),
                                    mOperateType);
                        }
                    } else {
                        // On a failed consultation payment, WXPayEntryActivity opens as the result
                        // page with payType 2 and payStatus false; other purposes only show a
                        // toast.
                        if(mPayForType == PAYFORTYPE_CONSULT){
                            Intent intent = new Intent(ConfirmPayActivity.this,WXPayEntryActivity.class);
                            intent.putExtra("payType",2); //支付宝类型
                            intent.putExtra("payStatus",false);
                            startActivity(intent);
                        }else {
                            toast(R.string.pay_failed);
                        }

                    }
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_pay);
        ActivityTaskManager.insertActivity("pay", this);
        // initView must run first, because initData writes into the views that initView looks up.
        initView();
        initData();
        // The event is posted one second later on the main thread, after initData has run; it is
        // still posted when initData finished the activity for a missing order.
        mHandler.postDelayed(()->
        // 订单数据生成后发送通知
        EventBus.getDefault().post(new GeneratorOrderOverEvent()),1000);
    }

    private void initView() {
        title().setTitle(R.string.confirm_pay);
        title().setLeftClick(new Runnable() {
            @Override
            public void run() {
                onBackPressed();
            }
        });

        mTvAllSum = findViewById(R.id.tv_all_sum);
        mTvSaleSum = findViewById(R.id.tv_sale_sum);
        mTvAmountSum = findViewById(R.id.tv_amount_sum);

        mTvCouponNum = findViewById(R.id.tv_coupon_num);
        mTvRamaining = findViewById(R.id.tv_ramaining);
        mTvConfirm = findViewById(R.id.tv_confirm);

        mCbRamaining = findViewById(R.id.cb_remaining);
        mCbAlipay = findViewById(R.id.cb_alipay);
        mCbWeichat = findViewById(R.id.cb_weichat);

        llChooseAlipay = findViewById(R.id.ll_choose_alipay);
        llChooseWx = findViewById(R.id.ll_choose_wx);
        llChooseRama = findViewById(R.id.ll_choose_rama);

        mRlBecomeVip = findViewById(R.id.rl_become_vip);
        mTvNotSave = findViewById(R.id.tv_not_save);

        findViewById(R.id.ll_coupon).setOnClickListener(this);
        findViewById(R.id.tv_become_vip).setOnClickListener(this);
        findViewById(R.id.tv_not_save).setOnClickListener(this);

        // Each row makes its own box the only checked one. If Alipay is checked and WeChat is
        // tapped, WeChat becomes true and Alipay becomes true && !true, which is false. Tapping a
        // row that is already checked does nothing, so one box always stays checked. Taps are
        // ignored for free orders.
        llChooseAlipay.setOnClickListener(v -> {
            if (!isFreeCharge()) {
                if (!mCbAlipay.isChecked()) {
                    mCbAlipay.setChecked(!mCbAlipay.isChecked());
                    mCbWeichat.setChecked(mCbWeichat.isChecked() && !mCbAlipay.isChecked());
                    mCbRamaining.setChecked(mCbRamaining.isChecked() && !mCbAlipay.isChecked());
                }
            }
        });

        llChooseWx.setOnClickListener(v -> {
            if (!isFreeCharge()) {
                if (!mCbWeichat.isChecked()) {
                    mCbWeichat.setChecked(!mCbWeichat.isChecked());
                    mCbAlipay.setChecked(mCbAlipay.isChecked() && !mCbWeichat.isChecked());
                    mCbRamaining.setChecked(mCbRamaining.isChecked() && !mCbWeichat.isChecked());
                }
            }
        });

        // onClick assigns mPayType only from the Alipay and WeChat boxes, and this row unchecks
        // both of them.
        llChooseRama.setOnClickListener(v -> {
            if (!isFreeCharge()) {
                if (!mCbRamaining.isChecked()) {
                    mCbRamaining.setChecked(!mCbRamaining.isChecked());
                    mCbWeichat.setChecked(mCbWeichat.isChecked() && !mCbRamaining.isChecked());
                    mCbAlipay.setChecked(mCbAlipay.isChecked() && !mCbRamaining.isChecked());
                }
            }
        });

        mTvConfirm.setOnClickListener(this);

        // Alipay starts checked, so a pay type can be resolved without any taps.
        mCbAlipay.setChecked(true);
    }

    // 如果是免费的，那么不能去修改选择类型
    private boolean isFreeCharge() {
        // Exact comparison with zero. The toast is shown here as a side effect, so callers only
        // need the boolean result.
        if (mOrderInfo.totalAmount == 0) {
            ToastUtils.show(this,getString(R.string.order_is_free_only_click_isok));
            return true;
        }
        return false;
    }

    private void initData() {
        EventBus.getDefault().register(this);
        mPresenter = new ConfirmPayPresenter(this, this);
        // regToWx below assigns api again, using an application-context instance that is
        // registered with the same app id.
        api = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER");// appid：微信支付分配的公众账号ID
        // （企业号corpid即为此appId）
        regToWx("WX_APP_ID_PLACEHOLDER");
        Intent intent = getIntent();
        String orderInfoJson = intent.getStringExtra(EXT_ORDER_INFO);
        String ecgInfoJson = intent.getStringExtra(EXT_ECG_INFO);
        String sensorFile = intent.getStringExtra(EXT_SENSORFILE_INFO);
        // Unchecked cast that yields null when the extra is absent; it is replaced when
        // isFromNoPayItem is true.
        mFileMessages = (ArrayList<NormalMessageInfo>) intent.getSerializableExtra(EXT_FILE_MESSAGE);
        isFromNoPayItem = intent.getBooleanExtra(EXT_IS_FROM_NO_PAY_ITEM,false);
        if (!TextUtils.isEmpty(ecgInfoJson)) {
            mEcgInfo = new Gson().fromJson(ecgInfoJson, ECGInfo.class);
        }
        if (!TextUtils.isEmpty(sensorFile)) {
            mSensorFileInfo = new Gson().fromJson(sensorFile, SensorFileInfo.class);
        }

        mOperateType = intent.getStringExtra("ext_operation_type");
        mVipType = SharedUtils.getInt("key_vip_type", 0);
        mPayForType = intent.getIntExtra(EXT_PAY_FOR_TYPE, PAYFORTYPE_CONSULT);
        mDocName = intent.getStringExtra(EXT_DOC_NAME);
        // Both the full total and the payable amount start at the order total. The deduction line
        // is set only after a coupon is priced.
        if (!TextUtils.isEmpty(orderInfoJson)) {
            mOrderInfo = new Gson().fromJson(orderInfoJson, GeneratorOrderInfo.class);
            mTvAllSum.setText(MoneyRound.floatScaleToString(mOrderInfo.totalAmount) + "元");
            mTvAmountSum.setText(MoneyRound.floatScaleToString(mOrderInfo.totalAmount) + "元");
            mTvConfirm.setText(getString(R.string.confirm_pay_money,
                    MoneyRound.floatScaleToString(mOrderInfo.totalAmount)));
        } else {
            // finish() does not stop this method, so the return is needed to keep the code below
            // from dereferencing a null mOrderInfo.
            toast(R.string.order_information_error_please_retry);
            finish();
            return;
        }

        // 需要判断入口是从哪里进来的
        if (isFromNoPayItem) {
            mFileMessages = new ArrayList<>();
            if (mOrderInfo != null) {
                List<NormalMessageInfo> list = DataBaseHelper.getInstance().query(QueryBuilder.create(
                        NormalMessageInfo.class).whereEquals("outTradeNo", mOrderInfo.outTradeNo));
                if (list != null) {
                    mFileMessages.addAll(list);
                }
            }
        } else {
            saveFileMessages(); // 保存数据到对应的表中(等待支付)
        }

        if (mPayForType == PAYFORTYPE_ECG) {
            mRlBecomeVip.setVisibility(View.VISIBLE);
            mTvNotSave.setVisibility(View.VISIBLE);
        } else {
            mRlBecomeVip.setVisibility(View.GONE);
            mTvNotSave.setVisibility(View.GONE);
        }

        // Coupon type per purpose: 1 for consultation, 2 for ECG and 4 for expert reading. Any
        // other mPayForType value leaves it at -1.
        int couponType = -1;

        if (mPayForType == PAYFORTYPE_CONSULT) {
            couponType = 1;
        } else if (mPayForType == PAYFORTYPE_ECG) {
            couponType = 2;
        } else if (mPayForType == PAYFORTYPE_EXPERT_READ) {
            couponType = 4;
        }
        // Sends the user id, coupon type, VIP type, 0 and the total as a string; the answer
        // arrives in onQueryCouponSuccess.
        mPresenter.queryUserCouponList(SharedUtils.getString("key_user_id"), couponType,
                SharedUtils.getInt("key_vip_type", 0), 0,String.valueOf(mOrderInfo.totalAmount));

    }

    /**
     * 将文件消息关联到当前订单号并保存到数据库
     */
    private void saveFileMessages() {
        // Changes each message in place, setting outTradeNo before the insert. A null or empty
        // list inserts nothing.
        if(mOrderInfo != null){
            if (mFileMessages != null && mFileMessages.size() > 0) {
                for (int i = 0; i < mFileMessages.size(); i++) {
                    mFileMessages.get(i).outTradeNo = mOrderInfo.outTradeNo;
                    DataBaseHelper.getInstance().insert(mFileMessages.get(i));
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_coupon:
                if (!isFreeCharge()) {
                    showCouponDialog();
                }
                break;
            case R.id.tv_become_vip:
                Intent intent = new Intent(this, VipCenterActivity.class);
                // Dereferences mEcgInfo; the VIP row is visible only for the ECG purpose, where
                // the ECG extra is expected.
                intent.putExtra(EXT_ECG_ID, mEcgInfo.id);
                intent.putExtra(EXT_ORDER_ID, mOrderInfo.outTradeNo);
                startActivityForResult(intent, RQ_UPDATE_VIP);
                break;
            case R.id.tv_not_save:
                onBackPressed();
                break;
            case R.id.tv_confirm:
                // A free order ignores the checkboxes and sends pay type 1. Because the total is
                // 0, onPayGeneratorOrderSuccess then confirms it directly.
                if (mOrderInfo.totalAmount == 0.00f) {
                    mPayType = 1;
                    if (mPayForType == PAYFORTYPE_EXPERT_READ) { //公众号支付
                        // Expert reading uses the public variant, with a fixed description string
                        // and the total as a string; other purposes pass null and mOperateType.
                        mPresenter.payGeneratorOrderPublic(mOrderInfo.outTradeNo,
                                mChooseCoupon == null ? "" : mChooseCoupon.getCouponId(),
                                mPayType, "专家读图",String.valueOf(mOrderInfo.totalAmount));
                    }else{
                        mPresenter.payGeneratorOrder(mOrderInfo.outTradeNo,
                                mChooseCoupon == null ? "" : mChooseCoupon.getCouponId(),
                                mPayType, null, mOperateType);
                    }

                    return;
                }
                // WeChat is tested after Alipay, so it would win if both were checked; the row
                // listeners keep only one checked.
                if (mCbAlipay.isChecked()) {
                    mPayType = 2;
                }
                if (mCbWeichat.isChecked()) {
                    mPayType = 1;
                }
                // mPayType is still 0 only if no earlier confirm set it and neither pay box is
                // checked.
                if (mPayType <= 0) {
                    toast(R.string.please_choose_pay_type);
                } else {
                    if(mPayForType == PAYFORTYPE_EXPERT_READ){
                        mPresenter.payGeneratorOrderPublic(mOrderInfo.outTradeNo,
                                mChooseCoupon == null ? "" : mChooseCoupon.getCouponId(),
                                mPayType, "专家读图",String.valueOf(mOrderInfo.totalAmount));
                    }else{
                        mPresenter.payGeneratorOrder(mOrderInfo.outTradeNo,
                                mChooseCoupon == null ? "" : mChooseCoupon.getCouponId(),
                                mPayType, null, mOperateType);
                    }

                }
                break;
        }
        super.onClick(view);
    }

    @Override
    public void btnEnable(boolean enable) {
        mTvConfirm.setEnabled(enable);
        mTvConfirm.setFocusable(enable);
        mTvConfirm.setClickable(enable);
    }

    @Override
    public void onPayGeneratorOrderSuccess(PayGeneratorOrderInfo payGeneratorOrderInfo) {
        // Payment is skipped when the local total is 0 or the server reports isFreePay 0. The
        // order is then confirmed by purpose, with the same routing as the Alipay success path.
        if (mOrderInfo.totalAmount == 0 || payGeneratorOrderInfo.isFreePay == 0) { // 免费订单直接确认
            if (mPayForType == PAYFORTYPE_CONSULT) {
                mPresenter.confirmPaySuccess(mOrderInfo.outTradeNo, SharedUtils.getString("key_user_id"));
            } else if (mPayForType == PAYFORTYPE_EXPERT_READ) {
                mPresenter.confirmPaySuccessPublic(mOrderInfo.outTradeNo);
            } else {
                mPresenter.queryOrderStatus(mOrderInfo.outTradeNo,
                        SharedUtils.getString("key_user_id"),
                        mOperateType);
            }
            return;
        }

        if (mPayType == 2) { // 支付宝支付
            // The order number is stored on WXPayEntryActivity before the SDK call. The Alipay
            // result returns through mHandler.
            WXPayEntryActivity.setOutTradeNo(mOrderInfo.outTradeNo);
            // alipayResult is the order string passed to PayTask.payV2; if it is null, the pay
            // runnable returns without posting anything.
            aliPayPay(payGeneratorOrderInfo.alipayResult);
        } else if (mPayType == 1) { // 微信支付
            boolean isPaySupported = api.isWXAppInstalled() && api.isWXAppInstalled();
            if (isPaySupported) { // 微信是否支持
                WXPayEntryActivity.setOutTradeNo(mOrderInfo.outTradeNo);
                // Static fields on WXPayEntryActivity set up the result page. Consultation passes
                // the file messages and keeps the page shown; ECG and expert reading hide it and
                // set payForWhat to 3 or 4.
                switch (mPayForType) {
                    case PAYFORTYPE_CONSULT:
                        WXPayEntryActivity.mDataMessages = mFileMessages;
                        WXPayEntryActivity.setPayForWhat(PAYFORTYPE_CONSULT);
                        WXPayEntryActivity.setDontShowThisPage(false);
                        break;
                    case PAYFORTYPE_ECG:
                        WXPayEntryActivity.setDontShowThisPage(true);
                        WXPayEntryActivity.setPayForWhat(3);
                        break;
                    case PAYFORTYPE_EXPERT_READ:
                        WXPayEntryActivity.setDontShowThisPage(true);
                        WXPayEntryActivity.setPayForWhat(4); // 公众号支付
                        break;
                }
                WXPayEntryActivity.setDocName(mDocName);
                // PayReq is filled only from the server response and handed to WeChat by sendReq.
                // wxpayResult handles a WeiXinPayResualtEntity posted on EventBus.
                PayReq request = new PayReq();
                request.appId = payGeneratorOrderInfo.appid;
                request.partnerId = payGeneratorOrderInfo.partnerid;
                request.prepayId = payGeneratorOrderInfo.prepayid;
                request.nonceStr = payGeneratorOrderInfo.noncestr;
                request.timeStamp = payGeneratorOrderInfo.timestamp;
                request.packageValue = payGeneratorOrderInfo.packageName;
                request.sign = payGeneratorOrderInfo.sign;
                api.sendReq(request);
            } else {
                toast(R.string.wx_notinstall);
            }

        }
    }

    @Override
    public void onModifyUploadFiledImgsSuccess() {

    }

    @Override
    public void onPaySuccess(PaySuccessInfo paySuccessInfo) {
        XJKLog.e("alipay","跳转到支付成功界面");
        WXPayEntryActivity.setDocName(mDocName);
        WXPayEntryActivity.setOutTradeNo(mOrderInfo.outTradeNo);
        WXPayEntryActivity.mDataMessages = mFileMessages;
        Intent intent = new Intent(this,WXPayEntryActivity.class);
        intent.putExtra("payType",2); // 支付宝支付
        intent.putExtra("payStatus",true);
        intent.putExtra("cid",JsonUtils.toJson(paySuccessInfo));
        startActivity(intent);
        finish();
    }

    @Override
    public void onPaySuccessPublic(String result) {
        toast(R.string.pay_success); // 弹出支付成功的Toast
        if (mPayForType == PAYFORTYPE_EXPERT_READ) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onVipPaySuccess(PaySuccessOrderInfo paySuccessOrderInfo) {

    }

    @Override
    public void onVipPayFiled(String errMsg) {

    }

    /**
     * A failed server confirm is only logged; the screen stays open.
     */
    @Override
    public void onPayFailed(String errMsg) {
        XJKLog.e("alipay","服务器confirmPaySuccess：返回失败");
    }

    @Override
    public void onQueryCouponSuccess(MyCouponsInfo myCouponsInfo) {
        // The coupon count text and list change only for a non-empty result; otherwise the list
        // stays null.
        if (myCouponsInfo != null && myCouponsInfo.getList() != null &&
                myCouponsInfo.getList().size() > 0) {
            mTvCouponNum.setText(getString(R.string.canbe_use_coupons, myCouponsInfo.getList().size()));
            mCouponList = myCouponsInfo.getList();
        }
    }

    @Override
    public void onPayGeneratorOrderFailed(String errMsg) {

    }

    @Override
    public void onQueryOrderStatusSuccess(OrderStatusInfo orderStatusInfo) {
        if (orderStatusInfo.payStatus == 1) {
            toast(R.string.pay_success);
            isPaySuccess = true; // 设置支付成功标记
            // 支付成功后保存当前的心电数据到数据库
            if (mEcgInfo != null) {
                mEcgInfo.isShow = true;
                mEcgInfo.isUpload = true;
                DataBaseHelper.getInstance().insert(mEcgInfo);
                if (mSensorFileInfo != null) {
                    mSensorFileInfo.isUpload = true;
                    DataBaseHelper.getInstance().insert(mSensorFileInfo);
                    EventBus.getDefault().post(new EcgPaySuccessEvent(mEcgInfo));
                }
            }
            finish();
        } else {
            toast(R.string.pay_failed);
        }
    }

    @Override
    public void onQueryOrderStatusFailed(String errMsg) {
        toast(R.string.query_order_status_failed);
    }


    @Override
    public void onGetAlipayLoginSuccess(String orderInfo) {
        authV2(orderInfo);
    }

    @Override
    public void calculateCouponCostSuccess(float payAmount) {
        // The deduction is the total minus the discounted amount: a total of 30 with payAmount 20
        // gives 10, formatted by the string resource rather than MoneyRound.
        mTvSaleSum.setText(getString(R.string.deduction_amount, mOrderInfo.totalAmount - payAmount));
        mTvAmountSum.setText(MoneyRound.floatScaleToString(payAmount) + "元");
        mTvConfirm.setText(getString(R.string.confirm_pay_money,
                MoneyRound.floatScaleToString(payAmount)));
    }

    /**
     * PayTask.payV2 blocks until the payment flow ends, so it runs on a pool thread and hands its
     * result to mHandler.
     */
    private void aliPayPay(final String orderInfo) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                if (orderInfo == null) {
                    return;
                }
                PayTask alipay = new PayTask(ConfirmPayActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("msp", result.toString());
                Message msg = new Message();
                // SDK_PAY_FLAG is 1, matching case 1 in mHandler.
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        // 必须异步调用
        ThreadPoolUtils.execute(payRunnable);
    }

    /**
     * 该方法用于注册到微信
     */
    private void regToWx(String registId) {
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(XJKApplication.getInstance(), registId, false);
        // 将该app注册到微信
        api.registerApp(registId);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Message codes that tag results posted to mHandler from the pay and auth threads.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;

    /**
     * The dialog is shown only when coupons were loaded; otherwise a toast says none are
     * available.
     */
    private void showCouponDialog() {
        if (mCouponList != null && mCouponList.size() > 0) {
            if (mCouponDialog == null) {
                mCouponDialog = new ChooseCouponDialog(this, mCouponList, mVipType);
                mCouponDialog.setOnConfirmClickListener(new ChooseCouponDialog.OnConfirmClickListener() {
                    @Override
                    public void onConfirmClick(CouponInfo couponInfo) {
                        // A null selection is ignored, so the previous coupon choice stays in
                        // place.
                        if (couponInfo != null) {
                            mChooseCoupon = couponInfo;
                            // The presenter prices the coupon against the total; the discounted
                            // amount comes back in calculateCouponCostSuccess.
                            mPresenter.calculateCouponCost(couponInfo.getCouponId(),String.valueOf(mOrderInfo.totalAmount));
                        }
                    }
                });
            }
            mCouponDialog.show();
        } else {
            toast(R.string.no_coupons_for_now);
        }
    }

    // 关于微信支付的回调商户在此进行的逻辑处理
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void wxpayResult(WeiXinPayResualtEntity weiXinPayResualtEntity) {
        // A successful ECG payment queries the order status, and a successful expert reading
        // confirms through the public call. Failed results and consultation payments get no
        // handling here.
        if (weiXinPayResualtEntity.isSuccess && mPayForType == PAYFORTYPE_ECG) {
            mPresenter.queryOrderStatus(weiXinPayResualtEntity.outTradeNo,
                    SharedUtils.getString("key_user_id"), mOperateType);
        } else if (weiXinPayResualtEntity.isSuccess && mPayForType == PAYFORTYPE_EXPERT_READ) {
            mPresenter.confirmPaySuccessPublic(weiXinPayResualtEntity.outTradeNo);
        }
    }

    @Override
    public void onBackPressed() {
        // CancelEcgPayEvent is posted on every back press, including from the tv_not_save button.
        // The mEcgInfo it carries may be null.
        super.onBackPressed();
        EventBus.getDefault().post(new CancelEcgPayEvent(mEcgInfo));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register call at the top of initData, which runs before the order check, so
        // this unregister is also reached after an early finish.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A completed VIP upgrade closes this payment screen.
        if (requestCode == RQ_UPDATE_VIP && resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * 支付宝授权，调用authV2接口，结果通过mHandler发送。
     */
    public void authV2(final String authInfo) {
        // The outer runnable submits the auth work to the pool again. The AuthTask result is
        // posted to mHandler tagged SDK_AUTH_FLAG.
        Runnable authRunnable = new Runnable() {
            @Override
            public void run() {
                ThreadPoolUtils.execute(new Runnable() {
                    public void run() {
                        // 构造AuthTask 对象
                        AuthTask authTask = new AuthTask(ConfirmPayActivity.this);

                        // 调用授权接口，获取授权结果
                        Map<String, String> result = authTask.authV2(authInfo, true);

                        Message msg = new Message();
                        msg.what = SDK_AUTH_FLAG;
                        msg.obj = result;
                        mHandler.sendMessage(msg);
                    }
                });
            }
        };
        // 必须异步调用
        ThreadPoolUtils.execute(authRunnable);
    }
}
