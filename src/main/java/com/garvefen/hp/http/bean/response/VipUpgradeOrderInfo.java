package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;

/**
 * 会员升级预支付订单 (generateOrder). out_trade_no is the order number, alipayResult the Alipay
 * order string, the rest WeChat Pay's PayReq parameters.
 */
public class VipUpgradeOrderInfo {
    public String out_trade_no;
    public String alipayResult;
    public String appid;
    public String partnerid;
    public String prepayid;
    public String noncestr;
    public String timestamp;
    @SerializedName("package")
    public String packageStr;
    public String sign;
}
