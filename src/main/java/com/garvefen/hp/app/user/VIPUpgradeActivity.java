/*
 * Runs the VIP upgrade or renewal purchase screen. It loads renewal tiers through
 * VipUpgradePresenter, lets the user pick a tier and one of two payment channels, and asks the
 * presenter to create an order. Alipay orders are paid on a worker thread, and the result comes
 * back through mHandler for confirmation with the server. WeChat orders are sent as a PayReq, and
 * completion arrives as a WXPaySuccessEvent. The selected tier, pay type and order number are
 * shared fields that the adapters, click handler and payment callbacks read and write in that
 * order.
 */
package com.garvefen.hp.app.user;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.entity.BTInfo;
import com.garvefen.hp.event.WXPaySuccessEvent;
import com.garvefen.hp.http.bean.response.PayResult;
import com.garvefen.hp.http.bean.response.PaySuccessOrderInfo;
import com.garvefen.hp.http.bean.response.RenewInfo;
import com.garvefen.hp.http.bean.response.VipUpgradeOrderInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.utils.ThreadPoolUtils;
import com.garvefen.hp.utils.ToastUtils;
import com.garvefen.hp.widget.VipSuccessDialog;
import com.garvefen.hp.wxapi.WXPayEntryActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VIPUpgradeActivity extends BaseActivity implements VIPUpgradeView {

    public static final String EXT_RENEW_NUM = "ext_renew_num";
    private RecyclerView mRvVipRenew;
    private RecyclerView mRvPayType;
    private VipUpgradePresenter mPresenter;
    private VipRenewAdapter mRenewAdapter;
    /**
     * Backing list for VipRenewAdapter; onGetRenewListSuccess appends to it and the adapter reads
     * it by position.
     */
    private ArrayList<RenewInfo> mRenewList;
    /**
     * Selected tier, or null until the first row is bound or tapped; confirm refuses to proceed
     * while it is null, and both payment paths read its vipRenewNum.
     */
    private RenewInfo mChooseRenewInfo;
    private PayTypeAdapter mPayTypeAdapter;
    /**
     * 2 means Alipay (pay-type row 0) and 1 means WeChat (row 1); the default of 2 matches
     * PayTypeAdapter starting with row 0 selected.
     */
    private int mPayType = 2;
    private String mPayAmount;
    private int mVipType;
    private static final int SDK_PAY_FLAG = 1;
    /**
     * Order number of the last generated order, sent back to the server after a successful Alipay
     * payment.
     */
    private String mOutTradeNo;
    /**
     * This and mOrderId come from intent extras; only when both are non-empty are they passed on
     * for the ECG update.
     */
    private String mEcgId;
    private String mOrderId;

    /**
     * Built during activity construction on the main thread, so handleMessage runs there and can
     * touch views and fields set by onGenerateOrderSuccess.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // msg.obj is the Map returned by PayTask.payV2 in aliPayPay.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    XJKLog.e("alipay","收到支付Handler消息：" + resultStatus);
                    // Only this status leads to server confirmation; any other status, including
                    // cancellation, shows the pay_failed string.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        ToastUtils.show(VIPUpgradeActivity.this, "支付成功");
                        // mOutTradeNo is already set here: it is assigned on the main thread right
                        // after the pay thread starts, and this message is handled later on the
                        // same thread.
                        mPresenter.confirmVipPaySuccess(SharedUtils.getString("key_user_id"),1,
                                mChooseRenewInfo.vipRenewNum,mOutTradeNo);
                    } else {
                        toast(getString(R.string.pay_failed));
                    }
                    break;
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_upgrade);
        // finish() inside toastMessage does not stop onCreate, so initView and initData still run
        // and the EventBus registration stays paired with onDestroy.
        toastMessage();
        initView();
        initData();
    }

    /**
     * Looks for the first bound watch of type 0; if its free VIP is not yet activated (status 0),
     * it tells the user and closes the screen instead of selling VIP.
     */
    private void toastMessage() {
        BTInfo btInfo = null;
        List<BTInfo> btInfos = LocalModel.getAllBoundWatches();
        // The labelled break leaves both the loop and the if at the first match, so a later type-0
        // watch is never considered.
        outer:
        if (btInfos != null && btInfos.size() > 0) {
            for (int i = 0; i < btInfos.size(); i++) {
                if (btInfos.get(i).type == 0) {
                    btInfo = btInfos.get(i);
                    break outer;
                }
            }
        }
        if (btInfo != null && btInfo.activateVipStatus == 0) {
            toast(R.string.the_device_have_free_vip_please_click_activation);
            finish();
        }
    }

    private void initView() {
        mRvVipRenew = (RecyclerView) findViewById(R.id.rv_vip_renew);
        mRvPayType = (RecyclerView) findViewById(R.id.rv_pay_type);
        findViewById(R.id.tv_confirm).setOnClickListener(this);
        title().setRightTextNoBackground(getString(R.string.consumption_record));
        title().setRightClick(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    private void initData() {
        // Needed so wxPaySuccess receives the WeChat completion event; undone in onDestroy.
        EventBus.getDefault().register(this);
        mPresenter = new VipUpgradePresenter(this);
        // regToWx replaces this instance with one built on the application context and registers
        // the app id; that replacement is the one later calls use.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        regToWx("YOUR_WX_APP_ID");
        // 0 selects the upgrade title and is passed as the VIP type to order creation and the
        // WeChat entry activity; any other value means renewal.
        mVipType = getIntent().getIntExtra("ext_vip_type", 0);
        mEcgId = getIntent().getStringExtra("ext_ecg_id");
        mOrderId = getIntent().getStringExtra("ext_order_id");
        if (mVipType == 0) {
            title().setTitle(getString(R.string.upgrade_vip));
        } else {
            title().setTitle(getString(R.string.renew_vip));
        }
        // The list and adapters are created before the tier request so the success callback finds
        // them in place.
        mRenewList = new ArrayList<>();
        mRenewAdapter = new VipRenewAdapter();
        mPayTypeAdapter = new PayTypeAdapter();
        mRvVipRenew.setLayoutManager(new LinearLayoutManager(this));
        mRvVipRenew.setAdapter(mRenewAdapter);
        mRvPayType.setLayoutManager(new LinearLayoutManager(this));
        mRvPayType.setAdapter(mPayTypeAdapter);
        //请求续费档位
        mPresenter.queryRenewList(SharedUtils.getString("key_user_id"));
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_confirm:
                // Still null if the tier list is empty or no row has been bound yet.
                if (mChooseRenewInfo == null) {
                    toast(getString(R.string.please_choose_renew_type));
                    return;
                }
                if (mPayType < 1) {
                    toast(getString(R.string.please_choose_paytype));
                    return;
                }
                // The amount comes from the tier selected at confirm time, not the one stored by
                // the row click.
                mPayAmount = mChooseRenewInfo.vipRenewAmount;
                mPresenter.generateOrder(SharedUtils.getString("key_user_id"),
                        mVipType, mPayType, mPayAmount);
                break;
        }
    }

    @Override
    public void onGetRenewListSuccess(ArrayList<RenewInfo> renewInfos) {
        // Entries are appended to any already present rather than replacing them.
        if (renewInfos != null) {
            mRenewList.addAll(renewInfos);
            mRenewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onGenerateOrderSuccess(VipUpgradeOrderInfo vipUpgradeOrderInfo) {
        if (vipUpgradeOrderInfo == null) {
            return;
        }
        // The response decides the channel: a non-empty alipayResult goes to Alipay whatever
        // mPayType is; otherwise only mPayType 1 goes to WeChat, and with 2 nothing happens.
        if (!TextUtils.isEmpty(vipUpgradeOrderInfo.alipayResult)) {
            aliPayPay(vipUpgradeOrderInfo.alipayResult);
            mOutTradeNo = vipUpgradeOrderInfo.out_trade_no;
        }else if(mPayType == 1){
            boolean isInstalledSuccessful = api.isWXAppInstalled()
                    && api.isWXAppInstalled();
            if(isInstalledSuccessful){
                // These static values are stored before sendReq so they are in place whenever
                // WXPayEntryActivity reads them.
                WXPayEntryActivity.setOutTradeNo(vipUpgradeOrderInfo.out_trade_no);
                WXPayEntryActivity.setVipType(mVipType);
                if (!TextUtils.isEmpty(mEcgId) && !TextUtils.isEmpty(mOrderId)) {
                    WXPayEntryActivity.setUpdateInfo(mEcgId, mOrderId);
                }
                WXPayEntryActivity.setRenewNum(mChooseRenewInfo.vipRenewNum);
                // Upgrade (mVipType 0) maps to 1, renewal to 2.
                WXPayEntryActivity.setPayForWhat(mVipType == 0 ? 1 : 2);
                mOutTradeNo = vipUpgradeOrderInfo.out_trade_no;
                // Each field is copied one-to-one from the server's order response; packageValue
                // comes from packageStr.
                PayReq req = new PayReq();
                req.appId = vipUpgradeOrderInfo.appid;
                req.partnerId = vipUpgradeOrderInfo.partnerid;
                req.prepayId = vipUpgradeOrderInfo.prepayid;
                req.nonceStr = vipUpgradeOrderInfo.noncestr;
                req.timeStamp = vipUpgradeOrderInfo.timestamp;
                req.packageValue = vipUpgradeOrderInfo.packageStr;
                req.sign = vipUpgradeOrderInfo.sign;
                // This screen then waits for WXPaySuccessEvent, handled by wxPaySuccess, rather
                // than onVipPaySuccess.
                api.sendReq(req);
            }else{
                toast(R.string.wx_notinstall);
            }
        }
    }

    @Override
    public void onVipPaySuccess(PaySuccessOrderInfo paySuccessOrderInfo) {
        if (!TextUtils.isEmpty(mEcgId) && !TextUtils.isEmpty(mOrderId)){
            mPresenter.updateEcgForUpgradevip(mEcgId,mOrderId);
        }
        SharedUtils.putInt("key_vip_type",1);
        VipSuccessDialog vipSuccessDialog = new VipSuccessDialog(this);
        vipSuccessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Set in the dismiss listener, so the caller receives RESULT_OK only after the
                // user closes the dialog.
                setResult(RESULT_OK);
                finish();
            }
        });
        vipSuccessDialog.show();
    }

    @Override
    public void onVipPayFiled(String msg) {
        toast(msg);
    }


    /**
     * 支付宝支付业务
     */
    private void aliPayPay(final String orderInfo) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                if (orderInfo == null) {
                    return;
                }
                // 构造PayTask 对象
                PayTask alipay = new PayTask(VIPUpgradeActivity.this);
                // 调用支付接口，获取支付结果
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("msp", result.toString());

                // Carries the raw result map to the main thread for parsing in handleMessage.
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        // 必须异步调用
        Thread payThread = ThreadPoolUtils.getThread(payRunnable);
        payThread.start();
    }


    /**
     * Single-choice list of tiers; mChooseItem starts at 0, so row 0 is drawn selected and becomes
     * mChooseRenewInfo when first bound.
     */
    class VipRenewAdapter extends RecyclerView.Adapter<VipRenewAdapter.ViewHolder> {

        int mChooseItem = 0;

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.list_item_vip_renew, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
            final RenewInfo renewInfo = mRenewList.get(position);
            // With three tiers, binding row 0 first sets it as chosen, matching mChooseItem 0, so
            // confirm works without any tap.
            if (mChooseRenewInfo == null && position == 0) {
                mChooseRenewInfo = renewInfo;
            }
            holder.mTvRenewMoney.setText(renewInfo.vipRenewAmount + getString(R.string.yuan));
            holder.mTvRenewContent.setText(renewInfo.vipRenewDesc);
            holder.mRlRenew.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the already chosen row changes nothing; the full refresh redraws
                    // every row's circle from mChooseItem.
                    if (position != mChooseItem) {
                        mChooseItem = position;
                        mChooseRenewInfo = renewInfo;
                        mPayAmount = renewInfo.vipRenewAmount;
                    }
                    notifyDataSetChanged();
                }
            });

            if (mChooseItem > -1 && mChooseItem == position) {
                holder.mIvChoose.setImageResource(R.drawable.pic_cb_golden_circle);
            } else {
                holder.mIvChoose.setImageResource(R.drawable.pic_cb_gray_circle);
            }
        }

        @Override
        public int getItemCount() {
            return mRenewList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            TextView mTvRenewContent;
            TextView mTvRenewMoney;
            ImageView mIvChoose;
            RelativeLayout mRlRenew;

            public ViewHolder(View itemView) {
                super(itemView);
                mTvRenewContent = itemView.findViewById(R.id.tv_renew_content);
                mTvRenewMoney = itemView.findViewById(R.id.tv_renew_money);
                mIvChoose = itemView.findViewById(R.id.iv_choose);
                mRlRenew = itemView.findViewById(R.id.rl_renew);
            }

        }

    }

    /**
     * Fixed two-row chooser: row 0 is Alipay (mPayType 2) and row 1 is WeChat (mPayType 1).
     */
    class PayTypeAdapter extends RecyclerView.Adapter<PayTypeAdapter.ViewHolder> {

        int mChooseItem = 0;

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.list_item_paytype, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
            if (position == 0) {
                holder.mIvPayLogo.setImageResource(R.drawable.pay_alipay);
                holder.mTvPayName.setText(R.string.alipay);
            } else {
                holder.mIvPayLogo.setImageResource(R.drawable.pay_weixinpay);
                holder.mTvPayName.setText(R.string.weichat);
            }
            holder.mRlPayType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap updates both the highlighted row and the activity's mPayType; repeat
                    // taps on the same row leave them unchanged.
                    if (mChooseItem != position) {
                        mChooseItem = position;
                        if (position == 0) {
                            mPayType = 2;
                        } else {
                            mPayType = 1;
                        }
                    }
                    notifyDataSetChanged();
                }
            });

            if (mChooseItem == position) {
                holder.mIvPayType.setImageResource(R.mipmap.ic_login_radio_selected);
            } else {
                holder.mIvPayType.setImageResource(R.mipmap.ic_login_radio_normal);
            }
        }

        @Override
        public int getItemCount() {
            return 2;
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            ImageView mIvPayLogo;
            TextView mTvPayName;
            ImageView mIvPayType;
            RelativeLayout mRlPayType;

            public ViewHolder(View itemView) {
                super(itemView);
                mIvPayLogo = itemView.findViewById(R.id.iv_pay_logo);
                mTvPayName = itemView.findViewById(R.id.tv_pay_name);
                mIvPayType = itemView.findViewById(R.id.iv_pay_type);
                mRlPayType = itemView.findViewById(R.id.rl_choose_paytype);
            }

        }

    }

    /**
     * WeChat API handle used in onGenerateOrderSuccess to check installation and send the pay
     * request.
     */
    private IWXAPI api;
       /** 将该app注册到微信 */
    private void regToWx(String appID) {
        api = WXAPIFactory.createWXAPI(XJKApplication.getInstance(),appID,false);
        // 将该app注册到微信
        api.registerApp(appID);
    }

    /**
     * Runs on the main thread; records VIP status, returns RESULT_OK and closes without the
     * success dialog used on the Alipay path.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void wxPaySuccess(WXPaySuccessEvent event){
        SharedUtils.putInt("key_vip_type",1);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Unregisters before the superclass teardown so no event is delivered to a destroyed
        // activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
