/*
 * Parameters of a consultation order, parsed by Gson. They pair the patient's question and
 * attached files with cost, coupon and team details.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class OrderNumParamInfo {
    @SerializedName("symptom")
    public String symptom;
    @SerializedName("question")
    public String question;
    @SerializedName("userName")
    public String userName;
    @SerializedName("symptomId")
    public String symptomId;
    @SerializedName("orderId")
    public String orderId;
    /**
     * Costs arrive as floats while couponAmount stays a string, so working out a discount requires
     * parsing couponAmount first.
     */
    @SerializedName("actualCost")
    public float actualCost;
    /**
     * Null, not empty, when the JSON has no files key.
     */
    @SerializedName("files")
    public ArrayList<ConsultFileInfo> files;
    @SerializedName("doctorId")
    public String doctorId;
    @SerializedName("userId")
    public String userId;
    @SerializedName("operateType")
    public String operateType;
    @SerializedName("couponId")
    public String couponId;
    @SerializedName("teamId")
    public String teamId;
    @SerializedName("originalCost")
    public float originalCost;
    @SerializedName("fileId")
    public String fileId;
    @SerializedName("isModify")
    public int isModify;
    @SerializedName("couponAmount")
    public String couponAmount;
}
