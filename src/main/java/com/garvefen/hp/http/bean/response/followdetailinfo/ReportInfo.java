/*
 * Plain mutable holder for one report record: two string ids, a vpcInspectionId and a long
 * reportTime, built on BaseBean; InspectionProjectBean keeps a list of these as inspectionReport.
 */
package com.garvefen.hp.http.bean.response.followdetailinfo;

import com.garvefen.hp.http.bean.request.BaseBean;

public class ReportInfo extends BaseBean{

    /**
     * Both id strings stay null until their setters run.
     */
    private String reportImageId;
    private String inspectionReportId;
    private String vpcInspectionId;
    /**
     * Stays 0 until set; the setter accepts any long without checks.
     */
    private long reportTime;

    public String getReportImageId() {
        return reportImageId;
    }

    public void setReportImageId(String reportImageId) {
        this.reportImageId = reportImageId;
    }

    public String getInspectionReportId() {
        return inspectionReportId;
    }

    public void setInspectionReportId(String inspectionReportId) {
        this.inspectionReportId = inspectionReportId;
    }

    public String getVpcInspectionId() {
        return vpcInspectionId;
    }

    public void setVpcInspectionId(String vpcInspectionId) {
        this.vpcInspectionId = vpcInspectionId;
    }

    public long getReportTime() {
        return reportTime;
    }

    public void setReportTime(long reportTime) {
        this.reportTime = reportTime;
    }
}
