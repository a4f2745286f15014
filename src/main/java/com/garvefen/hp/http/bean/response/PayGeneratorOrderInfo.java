package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;

/**
 * 预支付订单 (payGeneratorOrder / generatorWxAlipayPulicOrder). alipayResult is the order string
 * for Alipay; the other fields are WeChat Pay's PayReq parameters.
 */
public class PayGeneratorOrderInfo {
    /**
     * 0 means the order is free and is confirmed without a payment SDK. A reply without the key
     * keeps 1, so it is paid as usual.
     */
    public int isFreePay = 1;
    public String alipayResult;
    public String appid;
    public String partnerid;
    public String prepayid;
    public String noncestr;
    public String timestamp;
    @SerializedName("package")
    public String packageName;
    public String sign;
}
