/*
 * Holds one coupon as a mutable bean: id, name, use condition and its amount, policy type and
 * value, status, limit, fetch and use counts, user range, creator and a fetched flag. Unlike
 * CouponInfo, each time here is a single long value with no text copy. Every accessor is a plain
 * get or set with no validation, so values are stored exactly as given and unset numbers stay 0.
 */
package com.garvefen.hp.http.bean.response;

import com.garvefen.hp.http.bean.request.BaseBean;

public class DeviceCouponInfo extends BaseBean {

    private String couponId;
    private String couponName;
    /**
     * A numeric condition code whose threshold amount is kept separately as text in
     * couponUseConditionsAmount.
     */
    private int couponUseConditions;
    private String couponUseConditionsAmount;
    private int couponPolicyType;
    /**
     * The coupon value is text, so callers parse it according to couponPolicyType.
     */
    private String couponValue;
    private int couponStatus;
    /**
     * Effective and obtain windows are raw longs; the class does not check that a start comes
     * before its end, and 0 means unset.
     */
    private long couponEffectiveStartTime;
    private long couponEffectiveEndTime;
    private long couponObtainStartTime;
    private long couponObtainEndTime;
    private String couponDescribe;
    /**
     * Limit, fetch and use counts are independent ints; nothing here checks that the fetch count
     * stays within the limit or the use count within the fetch count.
     */
    private int couponLimitNum;
    private int couponFetchNum;
    private int couponUseNum;
    private int userRange;
    /**
     * Creation time as a long, where CouponInfo keeps both text and a stamp.
     */
    private long createTime;
    private String createUserId;
    private int type;
    /**
     * Defaults to false; the getter is isFetched, so bean tools name the property "fetched".
     */
    private boolean isFetched;

    public String getCouponId() {
        return couponId;
    }

    public void setCouponId(String couponId) {
        this.couponId = couponId;
    }

    public String getCouponName() {
        return couponName;
    }

    public void setCouponName(String couponName) {
        this.couponName = couponName;
    }

    public int getCouponUseConditions() {
        return couponUseConditions;
    }

    public void setCouponUseConditions(int couponUseConditions) {
        this.couponUseConditions = couponUseConditions;
    }

    public String getCouponUseConditionsAmount() {
        return couponUseConditionsAmount;
    }

    public void setCouponUseConditionsAmount(String couponUseConditionsAmount) {
        this.couponUseConditionsAmount = couponUseConditionsAmount;
    }

    public int getCouponPolicyType() {
        return couponPolicyType;
    }

    public void setCouponPolicyType(int couponPolicyType) {
        this.couponPolicyType = couponPolicyType;
    }

    public String getCouponValue() {
        return couponValue;
    }

    public void setCouponValue(String couponValue) {
        this.couponValue = couponValue;
    }

    public int getCouponStatus() {
        return couponStatus;
    }

    public void setCouponStatus(int couponStatus) {
        this.couponStatus = couponStatus;
    }

    public long getCouponEffectiveStartTime() {
        return couponEffectiveStartTime;
    }

    public void setCouponEffectiveStartTime(long couponEffectiveStartTime) {
        this.couponEffectiveStartTime = couponEffectiveStartTime;
    }

    public long getCouponEffectiveEndTime() {
        return couponEffectiveEndTime;
    }

    public void setCouponEffectiveEndTime(long couponEffectiveEndTime) {
        this.couponEffectiveEndTime = couponEffectiveEndTime;
    }

    public long getCouponObtainStartTime() {
        return couponObtainStartTime;
    }

    public void setCouponObtainStartTime(long couponObtainStartTime) {
        this.couponObtainStartTime = couponObtainStartTime;
    }

    public long getCouponObtainEndTime() {
        return couponObtainEndTime;
    }

    public void setCouponObtainEndTime(long couponObtainEndTime) {
        this.couponObtainEndTime = couponObtainEndTime;
    }

    public String getCouponDescribe() {
        return couponDescribe;
    }

    public void setCouponDescribe(String couponDescribe) {
        this.couponDescribe = couponDescribe;
    }

    public int getCouponLimitNum() {
        return couponLimitNum;
    }

    public void setCouponLimitNum(int couponLimitNum) {
        this.couponLimitNum = couponLimitNum;
    }

    public int getCouponFetchNum() {
        return couponFetchNum;
    }

    public void setCouponFetchNum(int couponFetchNum) {
        this.couponFetchNum = couponFetchNum;
    }

    public int getCouponUseNum() {
        return couponUseNum;
    }

    public void setCouponUseNum(int couponUseNum) {
        this.couponUseNum = couponUseNum;
    }

    public int getUserRange() {
        return userRange;
    }

    public void setUserRange(int userRange) {
        this.userRange = userRange;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getCreateUserId() {
        return createUserId;
    }

    public void setCreateUserId(String createUserId) {
        this.createUserId = createUserId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isFetched() {
        return isFetched;
    }

    /**
     * Assigns the field directly, since the parameter name differs from the field.
     */
    public void setFetched(boolean fetched) {
        isFetched = fetched;
    }
}
