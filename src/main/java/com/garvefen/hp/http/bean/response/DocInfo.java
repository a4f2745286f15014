/*
 * Holds a doctor's profile as parsed from JSON and stored as a database row: identity, team,
 * personal and professional details, fees, an extra fee list, relation status and a collect flag.
 * Several JSON keys map to columns with other names, so the key read and the column written are
 * not always the same.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.enums.AssignType;

import java.util.ArrayList;

public class DocInfo {
    /**
     * name : string
     * photo : string
     * sex : 0
     * work : string
     * department : string
     * profession : string
     * introduction : string
     * age : 0
     * workTime : 0
     * counselFee : 0
     * teamCounselFee : 0
     */
    public static final String COL_DOC_ID = "doc_id";
    /**
     * The key is not generated: docId, read from JSON "doctorId", must be filled before the row is
     * saved.
     */
    @PrimaryKey(AssignType.BY_MYSELF)
    @Column(COL_DOC_ID)
    @SerializedName("doctorId")
    public String docId;
    /**
     * Read from the JSON key spelled "patienId" and written to the column "patient_id".
     */
    @SerializedName("patienId")
    @Column("patient_id")
    public String patientId;
    @SerializedName("tid")
    @Column("team_id")
    public String tid;
    /**
     * Either "name" or "doctorName" fills this field; if both appear, the one parsed last wins.
     */
    @SerializedName(value = "name", alternate = "doctorName")
    @Column("name")
    public String name;
    @SerializedName("photo")
    @Column("avatar_url")
    public String photo;
    @SerializedName("sex")
    @Column("sex")
    public int sex;
    /**
     * The JSON key "work" lands in the field hospital and the column "hospital".
     */
    @SerializedName("work")
    @Column("hospital")
    public String hospital;
    @SerializedName("department")
    @Column("department")
    public String department;
    @SerializedName("profession")
    @Column("profession")
    public String profession;
    /**
     * Read from "introduction", stored in the column "self_intro".
     */
    @SerializedName("introduction")
    @Column("self_intro")
    public String selfIntro;
    @SerializedName("age")
    @Column("age")
    public int age;
    @SerializedName("workTime")
    @Column("work_time")
    public int workTime;
    /**
     * Single and team fees are floats; they are stored in columns named with a "_money" suffix.
     */
    @SerializedName("counselFee")
    @Column("consult_fee_money")
    public float counselFee;
    @SerializedName("teamCounselFee")
    @Column("team_consult_fee_money")
    public float teamCounselFee;
    /**
     * The whole list of extra fee entries is stored in the single column "consult_fee".
     */
    @SerializedName("dcCounselFee")
    @Column("consult_fee")
    public ArrayList<DocConsultFee> dcCounselFee;

    @SerializedName("relationStatus")
    @Column("relation_status")
    public int relationStatus;
    @SerializedName("isCollect")
    @Column("is_collect")
    public boolean isCollect;


}
