/*
 * Holds a heart rate summary for one ECG recording and stores it in the table "ecg_hr_info", keyed
 * by ecgId. from copies the average, maximum and minimum rates, their times and the grouped
 * per-point rates out of a Txj3HeatResult. The id and file path are not set by from, so the caller
 * must fill them before saving.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;
import com.garvefen.hp.db.bean.Txj3HeatResult;
import com.garvefen.hp.http.bean.request.BaseBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Table("ecg_hr_info")
public class ECGHrInfo extends BaseBean implements Cloneable, Serializable {

    /**
     * Name strings equal to the key and path column names.
     */
    public static final String EXT_ECG_ID = "ecgId";
    public static final String EXT_FILE_PATH = "path";

    /**
     * The key is never generated, so ecgId must be set before the row is saved.
     */
    @PrimaryKey(AssignType.BY_MYSELF)
    @Column("ecgId")
    @SerializedName(value = "ecgId")
    public String ecgId;
    @Column("path")
    @SerializedName(value = "path")
    public String path;
    @Column("AVGHr")
    @SerializedName(value = "AVGHr")
    public int AVGHr;
    @Column("maxTime")
    @SerializedName(value = "maxTime")
    public int maxTime;
    @Column("minTime")
    @SerializedName(value = "minTime")
    public int minTime;
    @Column("maxHr")
    @SerializedName(value = "maxHr")
    public int maxHr;
    @Column("minHr")
    @SerializedName(value = "minHr")
    public int minHr;
    /**
     * A list of groups, each an ordered list of rate and index pairs; it keeps the grouping of the
     * source details.
     */
    @Column("resultList")
    @SerializedName(value = "resultList")
    public ArrayList<ArrayList<ECGHrTimeInfo>> resultList;

    /**
     * 数据从Txj3HeatResult 转换
     */
    public static ECGHrInfo from(Txj3HeatResult result) {
        // A null source yields null instead of an empty summary.
        if (result == null) {
            return null;
        }

        ECGHrInfo ecgHrInfo = new ECGHrInfo();
        // The times and rates are copied as plain ints; AVGHr takes its value from getHeartRate.
        ecgHrInfo.maxTime = result.getMaxTime();
        ecgHrInfo.minTime = result.getMinTime();
        ecgHrInfo.AVGHr = result.getHeartRate();
        ecgHrInfo.maxHr = result.getMaxHeartRate();
        ecgHrInfo.minHr = result.getMinHeartRate();

        // resultList stays null when the source has no details; otherwise each detail group
        // becomes one inner list in the same order, so groups [[a, b], [c]] give two lists of
        // sizes 2 and 1.
        if (result.getDetails() != null) {
            ecgHrInfo.resultList = new ArrayList<>();
            for (List<Txj3HeatResult.ECGHeartDataDetail> details : result.getDetails()) {
                ArrayList<ECGHrTimeInfo> arrayList = new ArrayList<>();
                for (Txj3HeatResult.ECGHeartDataDetail dtl : details) {
                    // Each entry keeps the detail's heart rate and index.
                    arrayList.add(new ECGHrTimeInfo(dtl.heartRate, dtl.index));
                }
                ecgHrInfo.resultList.add(arrayList);
            }
        }

        return ecgHrInfo;
    }

    /**
     * Narrows the return type to ECGHrInfo so callers need no cast, but the declared
     * CloneNotSupportedException must still be handled.
     */
    @Override
    public ECGHrInfo clone() throws CloneNotSupportedException {
        return (ECGHrInfo) super.clone();
    }
}
