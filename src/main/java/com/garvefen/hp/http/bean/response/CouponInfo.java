/*
 * Holds one coupon record as a mutable bean: its id and name, type and policy codes with display
 * names, amounts, usage count, user range, and a set of time fields. Every field is read and
 * written only through a plain getter and setter that does no checking or conversion, so null,
 * zero or any other value is stored exactly as given. Several times exist twice, once as a String
 * and once as a long stamp, and the two copies are separate fields: setting one leaves the other
 * as it was.
 */
package com.garvefen.hp.http.bean.response;

import com.garvefen.hp.http.bean.request.BaseBean;

public class CouponInfo extends BaseBean{

    /**
     * Named codes 1, 2 and 3 for the policy type; nothing in this class checks that policyType or
     * policyTypeVal holds one of them.
     */
    public static final int POLICY_TYPE_SALE = 1;
    public static final int POLICY_TYPE_DERATE = 2;
    public static final int POLICY_TYPE_TIMES = 3;

    private String couponId;
    private String couponName;
    /**
     * The numeric type and its display text in typeName are stored independently, so changing one
     * does not update the other.
     */
    private int type;
    private String typeName;
    /**
     * A second int policy field beside policyType; the class never relates the two, so callers
     * must decide which one they read.
     */
    private int policyTypeVal;
    /**
     * Kept as an int rather than a boolean; it stays 0 until set.
     */
    private int isTop;
    /**
     * Plain counter; ints left unset default to 0, which cannot be told apart from a real count of
     * zero.
     */
    private int useNum;
    private String describe;
    private String useTime;
    /**
     * Numeric range code, paired with the display text in userRangeName, which is set separately.
     */
    private int userRange;
    private String userRangeName;
    private String userId;
    /**
     * Amounts are held as text, so no rounding or parsing happens here; callers must parse them
     * and handle null or non-numeric values.
     */
    private String discount;//discount
    private String deductionAmount;//减免
    private String satisfyAmount;//使用条件金额
    /**
     * Time values as text; their format is whatever the setter was given.
     */
    private String receiveStartTime;
    private String receiveEndTime;
    private String effectiveStartTime;
    private String effectiveEndTime;
    private String createTime;
    private int status;
    private int policyType;
    private String policyTypeName;
    /**
     * Long stamps default to 0 when never set, so a 0 here means the value was not supplied rather
     * than a real time.
     */
    private long receiveEndTimeStamp;
    private long receiveStartTimeStamp;
    private long createTimeStamp;
    private long effectiveStartTimeStamp;
    private long effectiveEndTimeStamp;
    /**
     * Defaults to false until setFetched is called.
     */
    private boolean isFetched;

    public String getCouponName() {
        return couponName;
    }

    public void setCouponName(String couponName) {
        this.couponName = couponName;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getSatisfyAmount() {
        return satisfyAmount;
    }

    public void setSatisfyAmount(String satisfyAmount) {
        this.satisfyAmount = satisfyAmount;
    }

    public String getCouponId() {
        return couponId;
    }

    public void setCouponId(String couponId) {
        this.couponId = couponId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getPolicyTypeVal() {
        return policyTypeVal;
    }

    public void setPolicyTypeVal(int policyTypeVal) {
        this.policyTypeVal = policyTypeVal;
    }

    public int getUserRange() {
        return userRange;
    }

    public void setUserRange(int userRange) {
        this.userRange = userRange;
    }

    public String getDeductionAmount() {
        return deductionAmount;
    }

    public void setDeductionAmount(String deductionAmount) {
        this.deductionAmount = deductionAmount;
    }

    public int getUseNum() {
        return useNum;
    }

    public void setUseNum(int useNum) {
        this.useNum = useNum;
    }

    public String getUseTime() {
        return useTime;
    }

    public void setUseTime(String useTime) {
        this.useTime = useTime;
    }

    public String getUserRangeName() {
        return userRangeName;
    }

    public void setUserRangeName(String userRangeName) {
        this.userRangeName = userRangeName;
    }

    public long getReceiveStartTimeStamp() {
        return receiveStartTimeStamp;
    }

    public void setReceiveStartTimeStamp(long receiveStartTimeStamp) {
        this.receiveStartTimeStamp = receiveStartTimeStamp;
    }

    public long getCreateTimeStamp() {
        return createTimeStamp;
    }

    public void setCreateTimeStamp(long createTimeStamp) {
        this.createTimeStamp = createTimeStamp;
    }

    public String getEffectiveEndTime() {
        return effectiveEndTime;
    }

    public void setEffectiveEndTime(String effectiveEndTime) {
        this.effectiveEndTime = effectiveEndTime;
    }

    public String getReceiveStartTime() {
        return receiveStartTime;
    }

    public void setReceiveStartTime(String receiveStartTime) {
        this.receiveStartTime = receiveStartTime;
    }

    public String getPolicyTypeName() {
        return policyTypeName;
    }

    public void setPolicyTypeName(String policyTypeName) {
        this.policyTypeName = policyTypeName;
    }

    public long getEffectiveEndTimeStamp() {
        return effectiveEndTimeStamp;
    }

    public void setEffectiveEndTimeStamp(long effectiveEndTimeStamp) {
        this.effectiveEndTimeStamp = effectiveEndTimeStamp;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEffectiveStartTime() {
        return effectiveStartTime;
    }

    public void setEffectiveStartTime(String effectiveStartTime) {
        this.effectiveStartTime = effectiveStartTime;
    }

    public long getEffectiveStartTimeStamp() {
        return effectiveStartTimeStamp;
    }

    public void setEffectiveStartTimeStamp(long effectiveStartTimeStamp) {
        this.effectiveStartTimeStamp = effectiveStartTimeStamp;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getReceiveEndTime() {
        return receiveEndTime;
    }

    public void setReceiveEndTime(String receiveEndTime) {
        this.receiveEndTime = receiveEndTime;
    }

    public int getIsTop() {
        return isTop;
    }

    public void setIsTop(int isTop) {
        this.isTop = isTop;
    }

    public int getPolicyType() {
        return policyType;
    }

    public void setPolicyType(int policyType) {
        this.policyType = policyType;
    }

    public String getDescribe() {
        return describe;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

    public long getReceiveEndTimeStamp() {
        return receiveEndTimeStamp;
    }

    public void setReceiveEndTimeStamp(long receiveEndTimeStamp) {
        this.receiveEndTimeStamp = receiveEndTimeStamp;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * The boolean getter uses the "is" prefix, so JavaBeans tools see this as a property named
     * "fetched".
     */
    public boolean isFetched() {
        return isFetched;
    }

    /**
     * The parameter name differs from the field, so the field can be assigned without "this.".
     */
    public void setFetched(boolean fetched) {
        isFetched = fetched;
    }
}
