/*
 * Callbacks through which ConfirmPayPresenter reports order creation, payment confirmation, VIP
 * payment, coupon lookups, order-status queries and local message regeneration. It also holds
 * btnEnable, which the presenter switches off and on around its order, payment and status
 * requests.
 */
package com.garvefen.hp.app.consult;

import com.garvefen.hp.base.BaseView;
import com.garvefen.hp.http.bean.response.MyCouponsInfo;
import com.garvefen.hp.http.bean.response.OrderStatusInfo;
import com.garvefen.hp.http.bean.response.PayGeneratorOrderInfo;
import com.garvefen.hp.http.bean.response.PaySuccessInfo;
import com.garvefen.hp.http.bean.response.PaySuccessOrderInfo;

/**
 * @func 确认支付界面
 */
public interface ConfirmPayView extends BaseView {
    //支付成功,获取订单信息
    void onPaySuccess(PaySuccessInfo paySuccessInfo);

    //支付失败
    void onPayFailed(String failedReason);

    //按钮是否可以点击
    void btnEnable(boolean isEnable);

    //订单创建失败
    void onPayGeneratorOrderFailed(String generatorFailedReason);

    //订单创建成功，生成订单信息
    void onPayGeneratorOrderSuccess(PayGeneratorOrderInfo orderInfo);

    //支付成功
    void onVipPaySuccess(PaySuccessOrderInfo orderInfo);

    //支付失败
    void onVipPayFiled(String reason);

    //获取支付宝登录结果成功
    void onGetAlipayLoginSuccess(String aliPayUserInfo);

    //获取我的优惠券成功
    void onQueryCouponSuccess(MyCouponsInfo couponsInfo);

    /**
     * Receives only the float from CouponCostInfo.getCouponCost(); failures of that request never
     * reach this interface.
     */
    void calculateCouponCostSuccess(float couponCost);

    /**
     * 本地消息重新生成完成
     */
    void onModifyUploadFiledImgsSuccess();

    /**
     * 查询订单状态成功
     */
    void onQueryOrderStatusSuccess(OrderStatusInfo orderInfo);

    /**
     * 查询订单状态失败
     */
    void onQueryOrderStatusFailed(String failedReason);

    /**
     * 通知服务器支付完成成功
     */
    void onPaySuccessPublic(String orderNo);

}
