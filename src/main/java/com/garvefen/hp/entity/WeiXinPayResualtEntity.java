/*
 * Carries a payment result: a success flag and the merchant order number. The three constructors
 * set neither, the flag, or both, and any field left out stays false or null.
 */
package com.garvefen.hp.entity;

public class WeiXinPayResualtEntity {

    public WeiXinPayResualtEntity(){

    }

    public WeiXinPayResualtEntity(boolean isSuccess){
        this.isSuccess = isSuccess;
    }

    public WeiXinPayResualtEntity(boolean isSuccess,String outTradeNo){
        this.isSuccess = isSuccess;
        this.outTradeNo = outTradeNo;
    }
    public boolean isSuccess;

    public String outTradeNo;//商户订单号
}
