package com.garvefen.hp.http.bean.response;

import java.io.Serializable;

/**
 * 租赁信息
 */
public class RentInfo implements Serializable {

    /**
     * deviceNum : 设备编号
     * leaseEndTime : 租赁结束时间
     * leaseStartTime : 租赁开始时间
     * charterDay : 租赁时长
     * charterMoney : 租赁总金额
     * status : 状态
     * isSettlementBalance : 是否使用上期余额
     * isPayBalance : 是否补齐余额
     * leaseRemark : 备注
     * deviceType : 设备类型
     * buyType : 购买方式
     */

    public String deviceNum;
    public String leaseEndTime;
    public String leaseStartTime;
    public int    charterDay;
    public String charterMoney;
    /**
     * Integer fields stay null when the key is absent, while the int fields become 0.
     */
    public Integer status;
    public int isSettlementBalance;
    public int isPayBalance;
    public String leaseRemark;
    public Integer deviceType;
    public Integer buyType;

    public String goodsId;

    public String charterUnitPrice; //每月租金

    public String deposit; //押金

    public String deviceCouponId;
}
