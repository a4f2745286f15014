/*
 * Static entry points for the VIP membership and coupon features: each method forwards its
 * arguments unchanged to the matching call on HttpEngine.api() and returns that Observable of a
 * Result wrapper. No method here subscribes, adds threading or handles errors, so callers own all
 * of that. The calls cover membership status, activation and renewal, order creation and payment
 * confirmation, coupons keyed by user or member id, and device-side coupons that take no id at
 * all.
 */
package com.garvefen.hp.model;

import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.CouponInfo;
import com.garvefen.hp.http.bean.response.DeviceCouponInfo;
import com.garvefen.hp.http.bean.response.MyCouponsInfo;
import com.garvefen.hp.http.bean.response.PaySuccessOrderInfo;
import com.garvefen.hp.http.bean.response.RenewInfo;
import com.garvefen.hp.http.bean.response.VipStatusInfo;
import com.garvefen.hp.http.bean.response.VipUpgradeOrderInfo;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

/**
 * VIP升级实体
 */
public class VipModel {

    /**
     * VIP状态查询
     */
    public static Observable<Result<VipStatusInfo>> queryVipStatus(String userId){
        return HttpEngine.api().queryVipStatus(userId);
    }

    /**
     * VIP卡激活
     */
    public static Observable<Result<String>> activationVipCard(String userId, String vipcode, int deviceType, int vipType, int monthNum){
        // Arguments pass straight through in the same order; the Result payload is a bare String.
        return HttpEngine.api().activationVipCard(userId, vipcode, deviceType, vipType, monthNum);
    }

    /**
     * 会员续期列表
     */
    public static Observable<Result<ArrayList<RenewInfo>>>  queryRenewList(String userId){
        return HttpEngine.api().queryRenewList(userId);
    }

    /**
     * vip 续费订单生成(升级、续费、升级到健康管家)
     */
    public static Observable<Result<VipUpgradeOrderInfo>> generateOrder(String userId, int deviceType, int vipType, String payType){
        // payType is a String while deviceType and vipType are ints, matching the API signature.
        return HttpEngine.api().generateOrder(userId, deviceType, vipType, payType);
    }

    /**
     * 待领取优惠券列表
     */
    public static Observable<Result<ArrayList<CouponInfo>>> getWaitForGetCouponList(String userId, int vipType, int deviceType){
        return HttpEngine.api().getWaitForGetCouponList(userId, vipType, deviceType);
    }

    /***
     * VIP升级支付成功
     */
    public static Observable<Result<PaySuccessOrderInfo>> confirmVipPaySuccess(String orderid, int deviceType, int vipType, String payType){
        // Forwards to the API method confirmPayVipSuccess; the names differ but the arguments keep
        // the same order.
        return HttpEngine.api().confirmPayVipSuccess(orderid, deviceType, vipType, payType);
    }

    /**
     * 用户优惠券列表
     */
    public static Observable<Result<MyCouponsInfo>> queryUserCouponList(String memberId, int vipType, int pageNum, int pageSize, String vipDeviceType){
        // pageNum and pageSize go through untouched, and vipDeviceType is a String, unlike the int
        // deviceType used by the other calls.
        return HttpEngine.api().queryUserCouponList(memberId, vipType, pageNum, pageSize, vipDeviceType);
    }


    /**
     * 用户领取优惠券
     */
    public static Observable<Result<String>> fetchCoupon(String memberId, String couponMbId){
        return HttpEngine.api().fetchCoupon(memberId, couponMbId);
    }

    /**
     * vip升级检测  提交sn号
     */
    public static Observable<Result<String>> updateEcgForUpgradevip(String memberId,String byWatchId){
        return HttpEngine.api().updateEcgForUpgradevip(memberId,byWatchId);
    }

    /**
     * 获取设备端待领取的优惠券
     */
    public static Observable<Result<List<DeviceCouponInfo>>> queryWaitFetchCoupon(){
        // Device-side coupon calls pass no user or member id from here.
        return HttpEngine.api().queryWaitFetchCoupon();
    }

    /**
     * 领取设备端优惠券
     */
    public static Observable<Result<String>> fetchDeviceCoupon(String couponId){
        return HttpEngine.api().fetchDeviceCoupon(couponId);
    }

    /**
     *  设备端用户优惠券列表
     */
    public static Observable<Result<List<DeviceCouponInfo>>> queryUserDeviceCouponList(){
        // Forwards to the API method queryUserDeviceCoupon and returns the same DeviceCouponInfo
        // list type as queryWaitFetchCoupon.
        return HttpEngine.api().queryUserDeviceCoupon();
    }

}
