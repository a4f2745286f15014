package com.garvefen.hp.http.bean.response.followdetailinfo;

import com.garvefen.hp.utils.JsonUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * 随访单详情 (queryFollowUpDetail). currentSystemTime is the server time in milliseconds, as text;
 * a deleteFlag of 1 marks a follow-up the doctor has ended.
 */
public class FollowUpDetailInfo {
    private String flowId;
    private String planName;
    private String operationTime;
    private String operationType;
    private String doctorId;
    private String doctorName;
    private String doctorPhoto;
    private String doctorWork;
    private int deleteFlag;
    private String currentSystemTime;
    /**
     * The plan stages. The server may send them as an array or as an array held in a string, so
     * the raw value is kept and read into beans on first use.
     */
    private JsonElement visitPlanContent;
    private transient List<VisitPlanContentBean> visitPlanContentBeans;

    public String getFlowId() {
        return flowId;
    }

    public String getPlanName() {
        return planName;
    }

    public String getOperationTime() {
        return operationTime;
    }

    public String getOperationType() {
        return operationType;
    }

    public String getDoctorId() {
        return doctorId;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public String getDoctorPhoto() {
        return doctorPhoto;
    }

    public String getDoctorWork() {
        return doctorWork;
    }

    public int getDeleteFlag() {
        return deleteFlag;
    }

    public String getCurrentSystemTime() {
        return currentSystemTime;
    }

    /**
     * Null when the reply has no stages.
     */
    public List<VisitPlanContentBean> getVisitPlanContent() {
        if (visitPlanContentBeans == null && visitPlanContent != null && !visitPlanContent.isJsonNull()) {
            JsonElement array = visitPlanContent.isJsonPrimitive()
                    ? JsonParser.parseString(visitPlanContent.getAsString()) : visitPlanContent;
            visitPlanContentBeans = JsonUtils.fromJson(array.toString(),
                    new TypeToken<List<VisitPlanContentBean>>() {}.getType());
        }
        return visitPlanContentBeans;
    }

    /**
     * The same stages as getVisitPlanContent: the presenters read them, set their own copies here
     * (with the ECG start times shifted) and the screens then read those through either getter.
     */
    public List<VisitPlanContentBean> getVisitPlanContents() {
        return getVisitPlanContent();
    }

    public void setVisitPlanContents(List<VisitPlanContentBean> visitPlanContents) {
        this.visitPlanContentBeans = visitPlanContents;
    }
}
