/*
 * Callbacks the presenter invokes on the coupon screen: the loaded account and device coupon
 * lists, a successful fetch carrying the fetched CouponInfo or DeviceCouponInfo, and a failure
 * reason.
 */
package com.garvefen.hp.app.user;

import com.garvefen.hp.base.BaseView;
import com.garvefen.hp.http.bean.response.CouponInfo;
import com.garvefen.hp.http.bean.response.DeviceCouponInfo;

import java.util.ArrayList;
import java.util.List;

public interface GetCouponsView extends BaseView {
    /**
     * 获得的优惠券列表
     */

    void onGetCouponsListSuccess(ArrayList<CouponInfo> couponInfos);

    /**
     * 领取优惠券成功
     */
    void onFetchCouponSuccess(Object object);

    /**
     *领取失败
     * @param reason
     */
    void onFetchConponFailed(String reason);

    void onGetDeviceWaitFetchCouponListSuccess(List<DeviceCouponInfo> couponInfos);
}
