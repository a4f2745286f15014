/*
 * Consultation order as returned by the server and parsed by Gson. It joins the patient's symptom
 * and question with the doctor, the payment state, the amount and the trade number.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;

public class OrderInfo {
    @SerializedName("status")
    public int status;
    @SerializedName("symptom")
    public String symptom;
    @SerializedName("question")
    public String question;
    @SerializedName("doctorName")
    public String doctorName;
    /**
     * payStatus is a numeric code and payStatusName is its text. As an int, payStatus reads 0 when
     * the key is absent.
     */
    @SerializedName("payStatus")
    public int payStatus;
    @SerializedName("orderNum")
    public String orderNum;
    @SerializedName("userName")
    public String userName;
    @SerializedName("consultTime")
    public String consultTime;
    @SerializedName("type")
    public int type;
    @SerializedName("doctorId")
    public String doctorId;
    @SerializedName("detail")
    public String detail;
    @SerializedName("payStatusName")
    public String payStatusName;
    @SerializedName("symptomId")
    public String symptomId;
    @SerializedName("orderId")
    public String orderId;
    /**
     * The JSON key is spelled invaildTime while the field is invalidTime. The key must match the
     * server exactly, so only the field name may be changed.
     */
    @SerializedName("invaildTime")
    public String invalidTime;
    /**
     * A float cannot hold most decimal cents exactly; 0.1, for example, is stored as a nearby
     * binary value.
     */
    @SerializedName("amount")
    public float amount;
    @SerializedName("doctorLogo")
    public String doctorLogo;

    @SerializedName("outTradeNo")
    public String outTradeNo;
}
