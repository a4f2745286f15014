/*
 * Holds one heart rate reading at an index within an ECG recording, stored in the table
 * "ecg_hr_time_info" with a generated id.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;
import com.garvefen.hp.http.bean.request.BaseBean;

import java.io.Serializable;

@Table("ecg_hr_time_info")
public class ECGHrTimeInfo extends BaseBean implements Serializable {
    /**
     * Generated on insert, so it stays 0 on objects built by from.
     */
    @PrimaryKey(AssignType.AUTO_INCREMENT)
    @Column("timeInfoId")
    @SerializedName("timeInfoId")
    public int timeInfoId;
    @Column("index")
    @SerializedName("index")
    public int index;
    @Column("ecgHr")
    @SerializedName("ecgHr")
    public int ecgHr;

    /**
     * The only declared constructor; it stores heartRate in ecgHr, and timeInfoId stays 0 until
     * the row is saved.
     */
    public ECGHrTimeInfo(int heartRate, int index) {
        super();
        this.ecgHr = heartRate;
        this.index = index;
    }
}
