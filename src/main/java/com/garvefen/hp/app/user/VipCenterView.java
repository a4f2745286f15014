/*
 * Callback contract that the VIP center screen implements so VipCenterPresenter can deliver VIP
 * status, status failure reasons and the pending coupon lists. Each method here is called from a
 * presenter subscriber.
 */
package com.garvefen.hp.app.user;

import com.garvefen.hp.base.BaseView;
import com.garvefen.hp.http.bean.response.CouponInfo;
import com.garvefen.hp.http.bean.response.DeviceCouponInfo;
import com.garvefen.hp.http.bean.response.VipStatusInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * onGetAllCouponsListSuccess receives a mixed list of DeviceCouponInfo and CouponInfo objects, so
 * implementations must check each item's type.
 */
public interface VipCenterView extends BaseView {

    /**
     * 查询账号Vip状态成功
     * @param info
     */
    void onGetStatusSuccess(VipStatusInfo info);

    /**
     * 查询账号Vip状态失败
     * @param info
     */
    void onGetStatusFailed(String info);

    /**
     * 获得优惠劵列表信息成功
     * @param info
     */
    void onGetCouponsListSuccess(ArrayList<CouponInfo> info);

    /**
     * 获得设备待领取的优惠劵列表信息成功
     * @param info
     */
    void onGetDeviceWaitFetchCouponListSuccess(List<DeviceCouponInfo> info);
    /**
     * 获得设备待领取和qm待领取的优惠劵列表信息成功
     * @param info
     */
    void onGetAllCouponsListSuccess(List<Object>  info);
}
