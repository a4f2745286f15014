/*
 * Plain mutable holder for one report entry, with a name, a URL string and two long times;
 * InspectionProjectBean keeps a list of these in its pdfUrl field.
 */
package com.garvefen.hp.http.bean.response.followdetailinfo;

public class FollowPDFInfo {

    /**
     * No setter checks anything, so start and end may arrive in any order; unset times stay 0 and
     * unset strings stay null.
     */
    private long reportStartTime;
    private String reportName;
    private long reportEndTime;
    private String reportUrl;

    
    public long getReportStartTime() {
        return reportStartTime;
    }

    public void setReportStartTime(long reportStartTime) {
        this.reportStartTime = reportStartTime;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public long getReportEndTime() {
        return reportEndTime;
    }

    public void setReportEndTime(long reportEndTime) {
        this.reportEndTime = reportEndTime;
    }

    public String getReportUrl() {
        return reportUrl;
    }

    public void setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
    }
}
