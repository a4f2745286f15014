/*
 * Wraps consultation order creation, fee and coupon lookups, payment, and payment confirmation
 * calls on HttpEngine.api(). generatorOrder is the one method that does more than forward: it
 * packs its arguments into an OrderNumParamInfo and sends it as a single Gson JSON string. The
 * other methods pass their arguments straight through and return the API's Observable.
 */
package com.garvefen.hp.model;

import com.google.gson.Gson;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.ConsultFileInfo;
import com.garvefen.hp.http.bean.response.CouponCostInfo;
import com.garvefen.hp.http.bean.response.FileFeeInfo;
import com.garvefen.hp.http.bean.response.GeneratorOrderInfo;
import com.garvefen.hp.http.bean.response.OrderDetailInfo;
import com.garvefen.hp.http.bean.response.OrderNumParamInfo;
import com.garvefen.hp.http.bean.response.OrderStatusInfo;
import com.garvefen.hp.http.bean.response.PayGeneratorOrderInfo;
import com.garvefen.hp.http.bean.response.PaySuccessInfo;

import io.reactivex.Observable;

import java.util.ArrayList;

public class PayModel {

    /**
     * Each argument maps to the OrderNumParamInfo field of the same name; the files list is
     * assigned by reference, not copied.
     */
    public static Observable<Result<GeneratorOrderInfo>> generatorOrder(String doctorId, String symptom
            , String userId, String userName, String symptomId, String question, float originalCost
            , float actualCost, ArrayList<ConsultFileInfo> files, String operateType, String couponId
            , String couponAmount, String fileId, String orderId, String teamId, boolean isModify) {

        OrderNumParamInfo orderNumParamInfo = new OrderNumParamInfo();
        orderNumParamInfo.doctorId = doctorId;
        orderNumParamInfo.symptom = symptom;
        orderNumParamInfo.userId = userId;
        orderNumParamInfo.userName = userName;
        orderNumParamInfo.symptomId = symptomId;
        orderNumParamInfo.question = question;
        orderNumParamInfo.originalCost = originalCost;
        orderNumParamInfo.actualCost = actualCost;
        orderNumParamInfo.files = files;
        orderNumParamInfo.operateType = operateType;
        orderNumParamInfo.couponId = couponId;
        orderNumParamInfo.couponAmount = couponAmount;
        orderNumParamInfo.fileId = fileId;
        orderNumParamInfo.orderId = orderId;
        orderNumParamInfo.teamId = teamId;
        // The server receives isModify as a number: true becomes 1 and false becomes 0.
        orderNumParamInfo.isModify = isModify ? 1 : 0;
        // Gson by default leaves null fields out of the JSON, so any null String or list argument
        // is absent from the payload rather than sent as null.
        String json = new Gson().toJson(orderNumParamInfo);
        return HttpEngine.api().generatorOrder(json);
    }


    public static Observable<Result<FileFeeInfo>> queryConsultFileFee(String closeTime
            , String bigData, String doctorId) {

        return HttpEngine.api().queryConsultFileFee(closeTime, bigData, doctorId);
    }
    /**
     * Overload that adds teamId as the first API argument; the three-argument form leaves it out
     * entirely.
     */
    public static Observable<Result<FileFeeInfo>> queryConsultFileFee(String teamId ,String closeTime
            , String bigData, String doctorId) {

        return HttpEngine.api().queryConsultFileFee(teamId ,closeTime, bigData, doctorId);
    }

    /**
     * orderId and orderid are separate parameters, and both go through in the order given.
     */
    public static Observable<Result<PayGeneratorOrderInfo>> payGeneratorOrder(String orderId, String orderid
            , int payRef, String userId, String couponid) {

        return HttpEngine.api().payGeneratorOrder(orderId, orderid, payRef, userId, couponid);
    }

    public static Observable<Result<PayGeneratorOrderInfo>> payGeneratorOrderPublic(String orderId, String orderid
            , int payRef, String userId, String couponid) {

        // The public variant hands couponid and userId to the API before payRef, an order
        // different from payGeneratorOrder, so keep each call's own order when editing.
        return HttpEngine.api().generatorWxAlipayPulicOrder(orderId, orderid, couponid, userId, payRef);
    }

    public static Observable<Result<String>> confirmPayStatusPublic(String orderId) {

        return HttpEngine.api().confirmPayStatusPublic(orderId);
    }

    public static Observable<Result<PaySuccessInfo>> confirmPaySuccess(String paySource, String orderId) {

        return HttpEngine.api().confirmPaySuccess(paySource, orderId);
    }

    /**
     * This calls queryOrderInfo with the same three arguments that the short form of
     * queryConsultFileFee takes.
     */
    public static Observable<Result<OrderStatusInfo>> queryOrderStatus(String closeTime
            , String bigData, String doctorId) {

        return HttpEngine.api().queryOrderInfo(closeTime, bigData, doctorId);
    }

    public static Observable<Result<OrderDetailInfo>> queryOrderDetail(String orderId) {

        return HttpEngine.api().queryOrderDetail(orderId);
    }

    public static Observable<Result<String>> getAlipayLoginLink() {

        // Takes no arguments and forwards to getAlipayLoginResult.
        return HttpEngine.api().getAlipayLoginResult();
    }

    public static Observable<Result<CouponCostInfo>> calculateCouponCost(String couponId, String doctorId) {

        return HttpEngine.api().calculateCouponCost(couponId, doctorId);
    }
}
