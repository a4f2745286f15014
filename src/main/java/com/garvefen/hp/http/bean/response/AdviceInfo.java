/*
 * Carries one medical advice record between Gson and LiteOrm, where each field names its JSON key
 * and its column separately. The two names sometimes differ, as adviceTime is stored in
 * advice_time. The record is keyed by an id that the caller assigns.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.enums.AssignType;

public class AdviceInfo {

    /**
     * Column names are exposed as constants so that queries can name the id, patient and doctor
     * columns without repeating the strings.
     */
    public static final String COL_ID = "id";
    public static final String COL_PATIENTID = "patient_id";
    public static final String COL_DOCTORID = "doctor_id";

    /**
     * The JSON key id fills medicalAdvId, which is also the caller-assigned primary key, so it
     * must be set before saving.
     */
    @SerializedName(COL_ID)
    @Column(COL_ID)
    @PrimaryKey(AssignType.BY_MYSELF)
    public String medicalAdvId;

    @SerializedName("readFlag")
    @Column("readFlag")
    public int readFlag;
    @SerializedName("visitPlanTime")
    @Column("visitPlanTime")
    public String visitPlanTime;
    @SerializedName("adviceTime")
    @Column("advice_time")
    public String adviceTime;
    @SerializedName("context")
    @Column("context")
    public String context;
    @SerializedName("department")
    @Column("department")
    public String department;
    /**
     * The JSON key is camelCase doctorId while the column is doctor_id, the same string as
     * COL_DOCTORID.
     */
    @SerializedName("doctorId")
    @Column("doctor_id")
    public String doctorId;
    @SerializedName("doctorName")
    @Column("doctor_name")
    public String doctorName;
    @SerializedName("doctorPhoto")
    @Column("doctor_photo")
    public String doctorPhoto;
    @SerializedName("hospital")
    @Column("hospital")
    public String hospital;
    /**
     * The column comes from COL_PATIENTID, so a query built with that constant targets this field.
     */
    @SerializedName("patientId")
    @Column(COL_PATIENTID)
    public String patientId;
    @SerializedName("patientName")
    @Column("patient_name")
    public String patientName;
    @SerializedName("patientPhoto")
    @Column("patient_photo")
    public String patientPhoto;
    @SerializedName("adviceid")
    @Column("adviceid")
    public String adviceid;
    @SerializedName("visitPlanId")
    @Column("visitPlanId")
    public String visitPlanId;
    @SerializedName("inspectionProjectId")
    @Column("inspectionProjectId")
    public String inspectionProjectId;



}
