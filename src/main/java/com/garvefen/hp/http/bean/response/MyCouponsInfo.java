package com.garvefen.hp.http.bean.response;

import java.util.ArrayList;

/**
 * 我的卡券 (queryUserCouponList): the user's coupons and wfCouponCount, the number of coupons
 * still waiting to be fetched.
 */
public class MyCouponsInfo {
    private ArrayList<CouponInfo> list;
    private int wfCouponCount;

    public ArrayList<CouponInfo> getList() {
        return list;
    }

    public int getWfCouponCount() {
        return wfCouponCount;
    }
}
