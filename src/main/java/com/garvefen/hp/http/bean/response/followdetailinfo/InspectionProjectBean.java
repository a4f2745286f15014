/*
 * Holds one inspection item (ids, a name, type and upload status, read flags and lists of attached
 * records) and adapts it for TableView through the IConponentMethod methods. Those methods share
 * one test: an item counts as empty when type is 0 with no archiveId, or when uploadStatus is 0.
 * getBackgroundDrawable, getTextColor and isEmpty each repeat that test on their own, so a change
 * to the rule must be made in all three to keep the cell look and the empty flag in step.
 */
package com.garvefen.hp.http.bean.response.followdetailinfo;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.garvefen.hp.R;
import com.garvefen.hp.app.followup.TableView;

import java.util.List;

public class InspectionProjectBean implements TableView.IConponentMethod {

    private String inspectionProjectId;
    private String vpcInspectionId;
    private String inspectionProjectName;
    /**
     * Only the value 0 is tested here; type 0 makes the item depend on archiveId being set.
     */
    private int type;
    /**
     * Only 0 is tested: an uploadStatus of 0 makes the item empty whatever type and archiveId
     * hold.
     */
    private int uploadStatus;
    private String archiveId;
    private int doctorInspectionReadFlag;//========检查项========未读消息标记
    private int patientInspectionReadFlag;//========病人检查项 已读未读

    private List<UploadUrlBean> uploadUrl;
    /**
     * Each getter returns the stored list itself, so callers that change it change this item;
     * lists stay null until set.
     */
    private List<FollowPDFInfo> pdfUrl;
    private List<BPBean> bloodPressure;
    private List<EcgBean> ecg;
    private List<ReportInfo> inspectionReport;

    public String getInspectionProjectId() {
        return inspectionProjectId;
    }

    public void setInspectionProjectId(String inspectionProjectId) {
        this.inspectionProjectId = inspectionProjectId;
    }

    public String getVpcInspectionId() {
        return vpcInspectionId;
    }

    public void setVpcInspectionId(String vpcInspectionId) {
        this.vpcInspectionId = vpcInspectionId;
    }

    public String getInspectionProjectName() {
        return inspectionProjectName;
    }

    public void setInspectionProjectName(String inspectionProjectName) {
        this.inspectionProjectName = inspectionProjectName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(int uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public List<UploadUrlBean> getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(List<UploadUrlBean> uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public List<BPBean> getBloodPressure() {
        return bloodPressure;
    }

    public void setBloodPressure(List<BPBean> bloodPressure) {
        this.bloodPressure = bloodPressure;
    }

    public List<EcgBean> getEcg() {
        return ecg;
    }

    public void setEcg(List<EcgBean> ecg) {
        this.ecg = ecg;
    }

    public List<FollowPDFInfo> getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(List<FollowPDFInfo> pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    public String getArchiveId() {
        return archiveId;
    }

    public void setArchiveId(String archiveId) {
        this.archiveId = archiveId;
    }

    public int getDoctorInspectionReadFlag() {
        return doctorInspectionReadFlag;
    }

    public void setDoctorInspectionReadFlag(int doctorInspectionReadFlag) {
        this.doctorInspectionReadFlag = doctorInspectionReadFlag;
    }

    public int getPatientInspectionReadFlag() {
        return patientInspectionReadFlag;
    }

    public void setPatientInspectionReadFlag(int patientInspectionReadFlag) {
        this.patientInspectionReadFlag = patientInspectionReadFlag;
    }

    public List<ReportInfo> getInspectionReport() {
        return inspectionReport;
    }

    public void setInspectionReport(List<ReportInfo> inspectionReport) {
        this.inspectionReport = inspectionReport;
    }

    @Override
    @NonNull
    public String getText() {
        return inspectionProjectName;
    }

    @Override
    public int getBackgroundDrawable() {
        // Example: type 0 with archiveId null or "" gives the black circle; type 0 with archiveId
        // "a1" and uploadStatus 1 falls through to black_blue.
        if (type == 0 && TextUtils.isEmpty(archiveId))
            return R.drawable.bg_followup_circle_black;
        if (uploadStatus == 0)
            return R.drawable.bg_followup_circle_black;
        return R.drawable.bg_followup_circle_black_blue;
    }

    @Override
    public int getTextColor() {
        // Empty items get dark grey text (0x19 in each channel) on the black circle, and the rest
        // get white text on black_blue.
        if (type == 0 && TextUtils.isEmpty(archiveId))
            return Color.rgb(0x19, 0x19, 0x19);
        if (uploadStatus == 0)
            return Color.rgb(0x19, 0x19, 0x19);
        return Color.WHITE;
    }

    @Override
    public boolean isEmpty() {
        // TextUtils.isEmpty counts both null and a zero-length archiveId as missing.
        if (type == 0 && TextUtils.isEmpty(archiveId)) {
            return true;
        }
        // Checked even when type is not 0, so type 1 with uploadStatus 0 is still empty.
        if (uploadStatus == 0) {
            return true;
        }
        return false;
    }
}
