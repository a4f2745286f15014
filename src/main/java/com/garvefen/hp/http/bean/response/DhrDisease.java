/*
 * Stores one heart-rhythm result as a table row: the list of detected disease segments, a date,
 * per-beat data, advice text and a signature string. The column-name constants feed the Column
 * annotations so the same names can be reused wherever the table is queried. hasAf scans the
 * segment list for rhythm type 1.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;
import com.garvefen.hp.http.bean.request.BaseBean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Mapped to the table "dhr_disease"; the two list fields are stored in columns of this row.
 */
@Table("dhr_disease")
public class DhrDisease extends BaseBean implements Serializable {
    public static final String COLUMN_DISEASES = "diseases";
    public static final  String COLUMN_DATE = "date";
    public static final  String COLUMN_BEATS_DISDATAS = "beatsDisDatas";
    public static final  String COLUMN_ADVISE = "advise";
    public static final  String COLUMN_DHRSIGN = "dhrSign";

    /**
     * The key is assigned by the database on insert, so a new object keeps 0 until it is saved.
     */
    @PrimaryKey(AssignType.AUTO_INCREMENT)
    @Column("id")
    @SerializedName("id")
    public int id;
    @Column(COLUMN_DISEASES)
    public ArrayList<DhrDiseaseInfo> diseases;
    @Column(COLUMN_DATE)
    public String date;
    @Column(COLUMN_BEATS_DISDATAS)
    public ArrayList<BeatsDisDataInfo> beatsDisDatas;
    @Column(COLUMN_ADVISE)
    public String advise;
    @Column(COLUMN_DHRSIGN)
    public String dhrSign;

    /**
     * Returns false for a null record or a null or empty list; otherwise it stops at the first
     * entry with rhythmDistype 1, so types [3, 1, 2] give true at the second entry.
     */
    public static boolean hasAf(DhrDisease dhrDisease) {
        if (dhrDisease == null || dhrDisease.diseases == null || dhrDisease.diseases.size() == 0) {
            return false;
        }
        for (DhrDiseaseInfo dd : dhrDisease.diseases) {
            if (dd.rhythmDistype == 1) {
                return true;
            }
        }
        return false;
    }
}
