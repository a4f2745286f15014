/*
 * Holds four string fields behind getters and setters that store and return them unchanged. All
 * four fields start null.
 */
package com.garvefen.hp.entity;

public class FollowMsgInfo {
    private String vpContentId;

    private String doctorId;

    /**
     * A single String, not a collection; any structure it holds lives inside that text.
     */
    private String detaiDatas;

    private String inspectionProjectName;

    public String getVpContentId() {
        return vpContentId;
    }

    public void setVpContentId(String vpContentId) {
        this.vpContentId = vpContentId;
    }

    public String getDoctorId() {
        return doctorId;
    }

    public void setDoctorId(String doctorId) {
        this.doctorId = doctorId;
    }

    public String getDetaiDatas() {
        return detaiDatas;
    }

    public void setDetaiDatas(String detaiDatas) {
        this.detaiDatas = detaiDatas;
    }

    public String getInspectionProjectName() {
        return inspectionProjectName;
    }

    public void setInspectionProjectName(String inspectionProjectName) {
        this.inspectionProjectName = inspectionProjectName;
    }
}
