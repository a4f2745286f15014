/*
 * Callbacks the presenter uses to deliver coupon results to the screen; the last two take Object
 * lists that mix CouponInfo and DeviceCouponInfo items.
 */
package com.garvefen.hp.app.user;

import com.garvefen.hp.base.BaseView;
import com.garvefen.hp.http.bean.response.DeviceCouponInfo;
import com.garvefen.hp.http.bean.response.MyCouponsInfo;

import java.util.List;

public interface MyCouponsView extends BaseView {

    void onQueryCouponListSuccess(MyCouponsInfo data);
    void onQueryUserDeviceCouponSuccess(List<DeviceCouponInfo> couponInfoList);
    void onGetMyCouponsSuccess(List<Object> lists);
    void onGetDeviceWaitFetchCouponListSuccess(List<Object> waitFetchCoupons);
}
