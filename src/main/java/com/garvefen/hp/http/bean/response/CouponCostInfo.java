/*
 * Wraps one coupon cost as a float with a getter and setter.
 */
package com.garvefen.hp.http.bean.response;

public class CouponCostInfo {
    private float couponCost;

    public float getCouponCost() {
        return couponCost;
    }

    public void setCouponCost(float couponCost) {
        this.couponCost = couponCost;
    }
}
