/*
 * Holds an order number string and a float amount, read from the JSON keys outTradeNo and
 * totalAmount.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;

public class GeneratorOrderInfo {
    /**
     * 内部订单号
     */
    @SerializedName("outTradeNo")
    public String outTradeNo;
    /**
     * 支付金额
     */
    @SerializedName("totalAmount")
    public float totalAmount;
}
