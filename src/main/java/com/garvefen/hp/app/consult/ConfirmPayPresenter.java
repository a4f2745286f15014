/*
 * Drives the confirm-payment screen: each request method calls a model or HttpEngine endpoint,
 * binds it with applyDestroyEvent, and hands the outcome to ConfirmPayView through an
 * ObserverHandler. Order creation, payment confirmation and order-status queries disable the
 * view's button before the request. They re-enable it in each of their success, failure and error
 * callbacks, so the user cannot resubmit while a call is pending. The other requests report only
 * some outcomes or only log them. The last three methods write LocalMessageInfo rows through
 * DataBaseHelper, each with an outgoing RYIMManager message whose id is the consult id followed by
 * the current millisecond time.
 */
package com.garvefen.hp.app.consult;

import android.content.Context;

import com.google.gson.Gson;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.CouponCostInfo;
import com.garvefen.hp.http.bean.response.LocalMessageInfo;
import com.garvefen.hp.http.bean.response.MyCouponsInfo;
import com.garvefen.hp.http.bean.response.OrderStatusInfo;
import com.garvefen.hp.http.bean.response.PayGeneratorOrderInfo;
import com.garvefen.hp.http.bean.response.PaySuccessInfo;
import com.garvefen.hp.http.bean.response.PaySuccessOrderInfo;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.im.RYIMManager;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.PayModel;
import com.garvefen.hp.model.VipModel;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.rong.imlib.model.Message;

import java.util.List;

/**
 * @func 确认支付页面
 */
public class ConfirmPayPresenter extends BasePresenter<ConfirmPayView> {
    /**
     * Used only to look up the fallback error text shown when the VIP confirmation call throws.
     */
    private final Context mContext;

    /**
     * The view is attached first, so view() works in every request method called after
     * construction.
     */
    public ConfirmPayPresenter(ConfirmPayView view, Context mContext) {
        attach(view);
        this.mContext = mContext;
    }

    //生成订单
    void payGeneratorOrder(String healthId, String doctorId, int orderType, String couponId, String userDescription) {
        // Disabled before the request starts; each of the three callbacks below turns it back on,
        // so any new outcome path must also re-enable it or the button stays off.
        view().btnEnable(false);
        PayModel.payGeneratorOrder(healthId, doctorId, orderType, couponId, userDescription)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<PayGeneratorOrderInfo>>(this) {
                    // Runs the handler's default failure handling first, then passes the server's
                    // reason string to the view.
                    @Override
                    public void failed(Result<PayGeneratorOrderInfo> result) {
                        super.failed(result);
                        view().onPayGeneratorOrderFailed(result.reason);
                        view().btnEnable(true);
                    }

                    @Override
                    public void success(Result<PayGeneratorOrderInfo> result) {
                        view().onPayGeneratorOrderSuccess(result.result);
                        view().btnEnable(true);
                    }

                    // A transport or parsing error only re-enables the button;
                    // onPayGeneratorOrderFailed is not called.
                    @Override
                    public void error(Throwable throwable) {
                        throwable.printStackTrace();
                        view().btnEnable(true);
                    }
                });
    }

    //生成订单
    void payGeneratorOrderPublic(String healthId, String doctorId, int orderType, String couponId, String userDescription) {
        // Same flow as payGeneratorOrder, but the request goes through
        // PayModel.payGeneratorOrderPublic. Results reach the same view callbacks, so the view
        // cannot tell which variant produced them.
        view().btnEnable(false);
        PayModel.payGeneratorOrderPublic(healthId, doctorId, orderType, couponId, userDescription)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<PayGeneratorOrderInfo>>(this) {
                    @Override
                    public void failed(Result<PayGeneratorOrderInfo> result) {
                        super.failed(result);
                        view().onPayGeneratorOrderFailed(result.reason);
                        view().btnEnable(true);
                    }

                    @Override
                    public void success(Result<PayGeneratorOrderInfo> result) {
                        view().onPayGeneratorOrderSuccess(result.result);
                        view().btnEnable(true);
                    }

                    @Override
                    public void error(Throwable throwable) {
                        throwable.printStackTrace();
                        view().btnEnable(true);
                    }
                });
    }

    //获取支付宝登录结果
    void getAlipayLoginResult() {
        // Only success is overridden, and it always reports an empty string; the Result<String>
        // body is not passed on.
        HttpEngine.api().getAlipayLoginResult()
                .compose(applyDestroyEvent())
                .safeSubscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> result) {
                        view().onGetAlipayLoginSuccess("");
                    }
                });
    }

    /**
     * @param orderNo 服务器支付单号
     * @param payNo   第三方支付单号（支付宝和微信的交易流水号）
     * @func 通知服务器进行支付成功处理
     */
    public void confirmPaySuccess(String orderNo, String payNo) {
        // orderNo and payNo tie the server's order to the Alipay or WeChat transaction. The button
        // stays disabled until the server answers or the call errors.
        view().btnEnable(false);
        PayModel.confirmPaySuccess(orderNo, payNo)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<PaySuccessInfo>>(this) {
                    @Override
                    public void failed(Result<PaySuccessInfo> result) {
                        super.failed(result);
                        XJKLog.e("alipay", "通知服务器支付完成接口调用服务器返回失败：" + result.reason + "   code:" + result.code);
                        view().onPayFailed(result.reason);
                        view().btnEnable(true);
                    }

                    @Override
                    public void success(Result<PaySuccessInfo> result) {
                        XJKLog.e("alipay", "通知服务器支付完成接口调用成功");
                        view().onPaySuccess(result.result);
                        view().btnEnable(true);
                    }

                    @Override
                    public void error(Throwable throwable) {
                        // Errors are logged and re-enable the button but do not reach onPayFailed.
                        XJKLog.e("alipay", "通知服务器支付完成接口调用出现错误：" + throwable.getMessage());
                        throwable.printStackTrace();
                        view().btnEnable(true);
                    }
                });
    }

    /**
     * @param orderNo 服务器支付单号
     * @func 通知服务器进行支付成功处理
     */
    public void confirmPaySuccessPublic(String orderNo) {
        view().btnEnable(false);
        // Unlike confirmPaySuccess, this sends only the server order number, expects a string
        // payload, and reports success through onPaySuccessPublic; server failures still go to
        // onPayFailed.
        PayModel.confirmPayStatusPublic(orderNo)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void failed(Result<String> result) {
                        super.failed(result);
                        XJKLog.e("alipay", "通知服务器支付完成接口调用服务器返回失败：" + result.reason + "   code:" + result.code);
                        view().onPayFailed(result.reason);
                        view().btnEnable(true);
                    }

                    @Override
                    public void success(Result<String> result) {
                        XJKLog.e("alipay", "通知服务器支付完成接口调用成功");
                        view().onPaySuccessPublic(result.result);
                        view().btnEnable(true);
                    }

                    @Override
                    public void error(Throwable throwable) {
                        XJKLog.e("alipay", "通知服务器支付完成接口调用出现错误：" + throwable.getMessage());
                        throwable.printStackTrace();
                        view().btnEnable(true);
                    }
                });
    }

    /**
     * 查询订单状态
     */
    public void queryOrderStatus(String orderNo, String consultId, String payNo) {
        // Same disable and re-enable pattern. Server failures go to onQueryOrderStatusFailed,
        // while thrown errors only re-enable the button. The log texts are the same as in the
        // payment confirmation calls.
        view().btnEnable(false);
        PayModel.queryOrderStatus(orderNo, consultId, payNo).compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<OrderStatusInfo>>(this) {
                    @Override
                    public void failed(Result<OrderStatusInfo> result) {
                        super.failed(result);
                        XJKLog.e("alipay", "通知服务器支付完成接口调用服务器返回失败：" + result.reason + "   code:" + result.code);
                        view().onQueryOrderStatusFailed(result.reason);
                        view().btnEnable(true);
                    }

                    @Override
                    public void success(Result<OrderStatusInfo> result) {
                        XJKLog.e("alipay", "通知服务器支付完成接口调用成功");
                        view().onQueryOrderStatusSuccess(result.result);
                        view().btnEnable(true);
                    }

                    @Override
                    public void error(Throwable throwable) {
                        XJKLog.e("alipay", "通知服务器支付完成接口调用出现错误：" + throwable.getMessage());
                        throwable.printStackTrace();
                        view().btnEnable(true);
                    }
                });
    }

    /**
     * @param vipType          会员类型
     * @param duration         会员时长（月）
     * @param recordId         服务器支付单号
     * @param paymentTradeNo   第三方支付单号（支付宝和微信的交易流水号）
     * @func 通知服务器进行会员支付成功处理
     */
    public void confirmVipPaySuccess(String recordId, int vipType, int duration, String paymentTradeNo) {
        // Leaves the button alone. Server failures pass their reason to onVipPayFiled without the
        // handler's default failure handling. Thrown errors pass the localized pay_abnormal text
        // instead, so the view gets a message in both cases.
        VipModel.confirmVipPaySuccess(recordId, vipType, duration, paymentTradeNo)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<PaySuccessOrderInfo>>(this) {
                    @Override
                    public void failed(Result<PaySuccessOrderInfo> result) {
                        view().onVipPayFiled(result.reason);
                    }

                    @Override
                    public void success(Result<PaySuccessOrderInfo> result) {
                        view().onVipPaySuccess(result.result);
                    }

                    @Override
                    public void error(Throwable throwable) {
                        throwable.printStackTrace();
                        view().onVipPayFiled(mContext.getString(R.string.pay_abnormal));
                    }
                });

    }

    /**
     * 获取我的优惠券列表
     *
     * @param userId    所要查询用户id
     * @param pageIndex 页码
     * @param pageSize  每页数量
     * @param status    优惠券状态
     * @param orderType 使用订单类型
     */
    public void queryUserCouponList(String userId, int pageIndex, int pageSize, int status, String orderType) {
        // Only success is handled; the paging and filter arguments go straight to the model, and
        // the whole MyCouponsInfo reaches the view.
        VipModel.queryUserCouponList(userId, pageIndex, pageSize, status, orderType)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<MyCouponsInfo>>(this) {
                    @Override
                    public void success(Result<MyCouponsInfo> result) {
                        view().onQueryCouponSuccess(result.result);
                    }
                });
    }

    //升级会员添加ecg--绑定
    public void updateEcgForUpgradevip(String userId, String ecdId) {
        // Nothing is reported back: failures and errors are logged after the handler's defaults
        // run, and success does nothing.
        VipModel.updateEcgForUpgradevip(userId, ecdId)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void failed(Result<String> result) {
                        super.failed(result);
                        XJKLog.d(ConfirmPayPresenter.this.tag, "非会员升级会员ECG状态修改失败，失败原因 = " + result.reason);
                    }

                    @Override
                    public void error(Throwable throwable) {
                        super.error(throwable);
                        XJKLog.d(ConfirmPayPresenter.this.tag, "非会员升级会员ECG状态修改错误，错误原因 = " + throwable.getMessage());
                    }

                    @Override
                    public void success(Result<String> result) {
                    }
                });
    }

    /**
     * Only success is handled, and the view receives just the float cost rather than the whole
     * CouponCostInfo.
     */
    public void calculateCouponCost(String couponId, String orderId) {
        PayModel.calculateCouponCost(couponId, orderId)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<CouponCostInfo>>(this) {
                    @Override
                    public void success(Result<CouponCostInfo> result) {
                        view().calculateCouponCostSuccess(result.result.getCouponCost());
                    }
                });

    }

    /**
     * 重新生成本地保存的消息：删除旧记录并写入新的消息记录
     */
    public void getImgLocalMessageInfo(final String messageId, final String consultId) {
        // Looks up stored rows and builds one replacement per row, deleting the old one. Each
        // replacement is inserted in onNext, and the view is notified once in onComplete.
        // subscribeOn(Schedulers.io()) moves the query, delete and insert work onto the io
        // scheduler.
        Observable.just(messageId)
                .compose(ConfirmPayPresenter.this.applyDestroyEvent())
                .flatMap(new Function<String, ObservableSource<LocalMessageInfo>>() {
                    @Override
                    public ObservableSource<LocalMessageInfo> apply(String s) throws Exception {
                        // The consultId column is matched against the messageId argument; the
                        // stream value s itself is not used.
                        List<LocalMessageInfo> list = DataBaseHelper.getInstance().query(new QueryBuilder<LocalMessageInfo>(LocalMessageInfo.class)
                                        .whereEquals("consultId", messageId)
                                , DataBaseHelper.OperateType.Single, false);

                        // Each stored row is emitted on its own, so the next step rebuilds them
                        // one at a time.
                        if (list != null && list.size() > 0) {
                            return Observable.fromIterable(list);
                        }

                        // A null or empty result still completes, so
                        // onModifyUploadFiledImgsSuccess fires even when nothing was regenerated.
                        return Observable.empty();
                    }
                }).flatMap(new Function<LocalMessageInfo, ObservableSource<LocalMessageInfo>>() {
            @Override
            public ObservableSource<LocalMessageInfo> apply(LocalMessageInfo o) throws Exception {
                //1.生成messageId和发送消息时间
                //2.写一个新的消息
                //3.删除旧的本地数据
                //4.写入新的消息

                long sendTime = System.currentTimeMillis();

                // The IM message id and the new row's messageId are the same string: consultId
                // "42" with sendTime 1234 gives "421234". The consult id fills both of the
                // following two arguments, and the sender is the user id stored under key_user_id.
                Message newMessage = RYIMManager.getManager().getdBmanager()
                        .getMessageByContent(RYIMManager.MsgDirection.OUT,
                                String.valueOf(consultId + String.valueOf(sendTime)),
                                "app:msg",
                                consultId,consultId,
                                SharedUtils.getString("key_user_id"),
                                o.normalMessageInfo,
                                sendTime);

                // The replacement keeps the old row's localPath and normalMessageInfo but sets
                // every status flag to false, including isUploadSuccess.
                LocalMessageInfo lmi = new LocalMessageInfo();
                lmi.consultId = consultId;
                lmi.isSendRYSuccess = false;
                lmi.isSyncServerSuccess = false;
                lmi.localPath = o.localPath;
                lmi.messageId = consultId + String.valueOf(sendTime);
                lmi.sendTime = sendTime;
                lmi.message = new Gson().toJson(newMessage);
                lmi.normalMessageInfo = o.normalMessageInfo;
                lmi.type = "app:msg";
                lmi.isNeedSend = false;
                lmi.isUploadSuccess = false;

                // The old row is removed here, inside the mapping step; its replacement is written
                // later, in onNext.
                DataBaseHelper.getInstance().delete(o);

                return Observable.just(lmi);
            }
        }).subscribeOn(Schedulers.io())
                .subscribe(new SampleObserver<LocalMessageInfo>() {
                    @Override
                    public void onNext(LocalMessageInfo value) {
                        // Runs once per replacement row emitted by the second flatMap.
                        DataBaseHelper.getInstance().insert(value);
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        // Called once after every row has been handled, and also when there were
                        // none.
                        ConfirmPayPresenter.this.view().onModifyUploadFiledImgsSuccess();
                    }
                });

    }

    /**
     * Runs synchronously on the caller's thread. It builds an outgoing IM message from the text,
     * stores it with isUploadSuccess true, an empty localPath and the send and sync flags false,
     * then returns the inserted row. The messageId is unique only per consult and millisecond: two
     * calls in the same millisecond for one consult produce the same id.
     */
    public LocalMessageInfo saveSendLocalMessageInfo(final String consultId, final String message) {
        long sendTime = System.currentTimeMillis();

        Message newMessage = RYIMManager.getManager().getdBmanager()
                .getMessageByContent(RYIMManager.MsgDirection.OUT,
                        String.valueOf(consultId + String.valueOf(sendTime)),
                        "app:msg",
                        consultId,consultId,
                        SharedUtils.getString("key_user_id"),
                        message,
                        sendTime);

        LocalMessageInfo lmi = new LocalMessageInfo();
        lmi.consultId = consultId;
        lmi.isSendRYSuccess = false;
        lmi.isSyncServerSuccess = false;
        lmi.isUploadSuccess = true;
        lmi.localPath = "";
        lmi.messageId = consultId + String.valueOf(sendTime);
        lmi.sendTime = sendTime;
        lmi.message = new Gson().toJson(newMessage);
        lmi.normalMessageInfo = message;
        lmi.type = "app:msg";
        lmi.isNeedSend = false;

        DataBaseHelper.getInstance().insert(lmi);

        return lmi;
    }

    /**
     * For a message the IM layer already holds: isSendRYSuccess starts true and the given Message
     * is serialized as it is. The stored messageId is still built from consultId and the current
     * time, not taken from that Message.
     */
    public LocalMessageInfo saveSendLocalMessageInfo(String consultId, Message message, String strMsgInfo) {
        long sendTime = System.currentTimeMillis();

        LocalMessageInfo lmi = new LocalMessageInfo();
        lmi.consultId = consultId;
        lmi.isSendRYSuccess = true;
        lmi.isSyncServerSuccess = false;
        lmi.isUploadSuccess = true;
        lmi.localPath = "";
        lmi.messageId = consultId + String.valueOf(sendTime);
        lmi.sendTime = sendTime;
        lmi.message = new Gson().toJson(message);
        lmi.normalMessageInfo = strMsgInfo;
        lmi.type = "app:msg";
        lmi.isNeedSend = false;

        DataBaseHelper.getInstance().insert(lmi);

        return lmi;
    }

}
