/*
 * Maps the same four values as BeatDisease to dhr_beats_disdata_info. It names its columns with
 * constants and uses primitive ints, so an absent value reads as 0.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;
import com.garvefen.hp.http.bean.request.BaseBean;

@Table("dhr_beats_disdata_info")
public class BeatsDisDataInfo extends BaseBean {

    /**
     * The constants let queries name these columns without repeating the strings.
     */
    public static final String COLUMN_CBEATSDIS_TYPE = "cBeatsDisType";
    public static final String COLUMN_BEGIN = "begin";
    public static final String COLUMN_HEART_COUNT = "heartCount";
    public static final String COLUMN_CBEATS_DISCOUNT = "cBeatsDisCount";
    // 主键可以用Integer或long,但是不能省略，框架会检测如果主键类型不是int/Integer/long时会报错
    @PrimaryKey(AssignType.AUTO_INCREMENT)
    @SerializedName("id")
    @Column("id")
    public int id;
    @Column(COLUMN_CBEATSDIS_TYPE)
    public String cBeatsDisType;
    @Column(COLUMN_BEGIN)
    public int begin;
    @Column(COLUMN_HEART_COUNT)
    public int heartCount;
    @Column(COLUMN_CBEATS_DISCOUNT)
    public int cBeatsDisCount;


}
