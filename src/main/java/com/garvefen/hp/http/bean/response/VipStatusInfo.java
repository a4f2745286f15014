/*
 * Carries a user's membership state from the server, with the same fields mapped to columns keyed
 * by userId, and offers getRealTime to cut a timestamp down to its calendar day.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.enums.AssignType;
import com.garvefen.hp.http.bean.request.BaseBean;
import com.garvefen.hp.utils.DateUtils;

public class VipStatusInfo extends BaseBean {

    /**
     * Codes stored in vipType.
     */
    public static final int VIP_TYPE_NORMAL = 0;
    public static final int VIP_TYPE_SVIP = 1;
    public static final int VIP_TYPE_VIP = 2;

    @SerializedName("activateTime")
    @Column("activateTime")
    public long activateTime;
    @SerializedName("activateVipStatus")
    @Column("activateVipStatus")
    public int activateVipStatus;
    @SerializedName("couponNumber")
    @Column("couponNumber")
    public int couponNumber;
    /**
     * Set by the app rather than generated, so it must be filled before the record is saved.
     */
    @SerializedName("userId")
    @Column("userId")
    @PrimaryKey(AssignType.BY_MYSELF)
    public String userId;
    @SerializedName("vipEndTime")
    @Column("vipEndTime")
    public long vipEndTime;
    @SerializedName("vipInvaildTime")
    @Column("vipInvaildTime")
    public long vipInvaildTime;
    @SerializedName("vipStartTime")
    @Column("vipStartTime")
    public long vipStartTime;
    @SerializedName("vipType")
    @Column("vipType")
    public int vipType;

    /**
     * Formats time as yyyyMMdd and parses it back. This drops the hours, minutes and seconds, so
     * the start of that day, as DateUtils reads it, is returned.
     */
    public long getRealTime(long time){
        return DateUtils.parse_yyyyMMdd(DateUtils.format_yyyyMMdd(time)).getTime();
    }
}
