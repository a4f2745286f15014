/*
 * Groups one plan entry's descriptive fields with the list of InspectionProjectBean items it
 * contains and two unread counts, one for each side. It has no logic of its own: getters return
 * stored values and setters overwrite them without checks.
 */
package com.garvefen.hp.http.bean.response.followdetailinfo;

import java.util.List;

public class VisitPlanContentBean {

    /**
     * Kept as a String, unlike the int afterOperationNum, so no parsing or ordering of times
     * happens here.
     */
    private String afterOperationTime;
    private String afterOperationDesc;
    private int afterOperationNum;
    private String afterOperationId;
    private String vpContentId;
    /**
     * The getter returns this stored list, not a copy, so callers that change it change this
     * entry; it stays null until set, and each item decides its own empty state through isEmpty.
     */
    private List<InspectionProjectBean> inspectionProject;
    
    /**
     * Both counts start at 0 and accept any int, negatives included, since their setters do not
     * check.
     */
    private int patientContentUnReadMessageCount;
    private int doctorContentUnReadMessageCount;

    public String getAfterOperationTime() {
        return afterOperationTime;
    }

    public void setAfterOperationTime(String afterOperationTime) {
        this.afterOperationTime = afterOperationTime;
    }

    public String getAfterOperationDesc() {
        return afterOperationDesc;
    }

    public void setAfterOperationDesc(String afterOperationDesc) {
        this.afterOperationDesc = afterOperationDesc;
    }

    public int getAfterOperationNum() {
        return afterOperationNum;
    }

    public void setAfterOperationNum(int afterOperationNum) {
        this.afterOperationNum = afterOperationNum;
    }

    public String getAfterOperationId() {
        return afterOperationId;
    }

    public void setAfterOperationId(String afterOperationId) {
        this.afterOperationId = afterOperationId;
    }

    public List<InspectionProjectBean> getInspectionProject() {
        return inspectionProject;
    }

    public void setInspectionProject(List<InspectionProjectBean> inspectionProject) {
        this.inspectionProject = inspectionProject;
    }

    public String getVpContentId() {
        return vpContentId;
    }

    public void setVpContentId(String vpContentId) {
        this.vpContentId = vpContentId;
    }

    public int getPatientContentUnReadMessageCount() {
        return patientContentUnReadMessageCount;
    }

    public void setPatientContentUnReadMessageCount(int patientContentUnReadMessageCount) {
        this.patientContentUnReadMessageCount = patientContentUnReadMessageCount;
    }

    public int getDoctorContentUnReadMessageCount() {
        return doctorContentUnReadMessageCount;
    }

    public void setDoctorContentUnReadMessageCount(int doctorContentUnReadMessageCount) {
        this.doctorContentUnReadMessageCount = doctorContentUnReadMessageCount;
    }
}
