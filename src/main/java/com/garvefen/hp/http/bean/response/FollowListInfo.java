package com.garvefen.hp.http.bean.response;

import com.garvefen.hp.http.bean.response.followdetailinfo.VisitPlanContentBean;

import java.util.List;

/**
 * One follow-up (随访) in the patient's list (queryFollowUpList), with its doctor and its plan
 * stages. currentSystemTime is the server time in milliseconds; a non-zero deleteFlag marks a
 * follow-up the doctor has ended.
 */
public class FollowListInfo {
    private String flowId;
    private String doctorId;
    private String doctorName;
    private String doctorPhoto;
    private String doctorWork;
    private String doctorProfession;
    private String doctorDepartment;
    private String operationType;
    private int patientUnReadMsgNum;
    private int deleteFlag;
    private long currentSystemTime;
    private List<VisitPlanContentBean> visitPlanContent;

    public String getFlowId() {
        return flowId;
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

    public String getDoctorProfession() {
        return doctorProfession;
    }

    public String getDoctorDepartment() {
        return doctorDepartment;
    }

    public String getOperationType() {
        return operationType;
    }

    public int getPatientUnReadMsgNum() {
        return patientUnReadMsgNum;
    }

    public int getDeleteFlag() {
        return deleteFlag;
    }

    public long getCurrentSystemTime() {
        return currentSystemTime;
    }

    public List<VisitPlanContentBean> getVisitPlanContent() {
        return visitPlanContent;
    }
}
