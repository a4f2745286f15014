/*
 * Describes one rhythm segment by its start and end values and its rhythm type code, mapped to the
 * table "dhr_disease_info", with JSON keys equal to the column names.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;
import com.garvefen.hp.http.bean.request.BaseBean;

@Table("dhr_disease_info")
public class DhrDiseaseInfo extends BaseBean {
    /**
     * These names are reused in the annotations below, so JSON keys and columns stay in step.
     */
    public static final String COLUMN_END = "end";
    public static final String COLUMN_START = "start";
    public static final String COLUMN_RHYTHMDISTYPE = "rhythmDistype";
    @SerializedName("end")
    @Column(COLUMN_END)
    public int end;
    /**
     * The id is generated on insert and stays 0 on a new object.
     */
    @PrimaryKey(AssignType.AUTO_INCREMENT)
    @Column("id")
    @SerializedName("id")
    public int id;
    @SerializedName("start")
    @Column(COLUMN_START)
    public int start;
    @SerializedName("rhythmDistype")
    @Column(COLUMN_RHYTHMDISTYPE)
    public int rhythmDistype;
}
