/*
 * Holds one heart-rate result row in common_heat_result: an auto-increment id, a tag, a rate,
 * minimum and maximum rates with their times, and a nested detail list kept as JSON text. The list
 * lives in details and the stored text in detailsInfo. Call saveDetails before writing the row, to
 * copy the list into the column, and signDetails after reading it, to rebuild the list, because
 * neither getDetails nor setDetails converts between the two.
 */
package com.garvefen.hp.db.bean;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;
import com.garvefen.hp.utils.JsonUtils;

import java.util.List;

/**
 * 心率结果，详情以 JSON 形式存于 details 列
 */
@Table("common_heat_result")
public class Txj3HeatResult {

    @Column("id")
    @PrimaryKey(AssignType.AUTO_INCREMENT)
    private int id;

    @Column("tag")
    private String tag;

    @Column("rate")
    private int heartRate;

    @Column("min_rate")
    private int minHeartRate;

    @Column("max_rate")
    private int maxHeartRate;

    @Column("min_time")
    private int minTime;

    @Column("max_time")
    private int maxTime;

    /**
     * JSON text of details, written only by saveDetails.
     */
    @Column("details")
    private String detailsInfo;

    /**
     * Parsed form of detailsInfo, filled only by signDetails or setDetails.
     */
    private List<List<ECGHeartDataDetail>> details;

    public int getId() {
        return id;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public int getMinHeartRate() {
        return minHeartRate;
    }

    public void setMinHeartRate(int minHeartRate) {
        this.minHeartRate = minHeartRate;
    }

    public int getMaxHeartRate() {
        return maxHeartRate;
    }

    public void setMaxHeartRate(int maxHeartRate) {
        this.maxHeartRate = maxHeartRate;
    }

    public int getMinTime() {
        return minTime;
    }

    public void setMinTime(int minTime) {
        this.minTime = minTime;
    }

    public int getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(int maxTime) {
        this.maxTime = maxTime;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Null or empty text leaves details as it was, so a row loaded without JSON keeps whatever
     * list the object already held.
     */
    public void signDetails() {
        if (!TextUtils.isEmpty(detailsInfo)) {
            details = JsonUtils.fromJson(detailsInfo,
                    new TypeToken<List<List<ECGHeartDataDetail>>>() {
                    }.getType());
        }
    }

    /**
     * A null list leaves detailsInfo as it was, so setting details to null does not clear the
     * stored JSON.
     */
    public void saveDetails() {
        if (details != null) {
            detailsInfo = JsonUtils.toJson(details);
        }
    }

    public List<List<ECGHeartDataDetail>> getDetails() {
        return details;
    }

    public void setDetails(List<List<ECGHeartDataDetail>> details) {
        this.details = details;
    }

    @Override
    public String toString() {
        // Prints the JSON text but not the parsed list.
        return "Txj3HeatResult{" +
                "id=" + id +
                ", tag='" + tag + '\'' +
                ", heartRate=" + heartRate +
                ", minHeartRate=" + minHeartRate +
                ", maxHeartRate=" + maxHeartRate +
                ", minTime=" + minTime +
                ", maxTime=" + maxTime +
                ", detailsInfo='" + detailsInfo + '\'' +
                '}';
    }

    /**
     * One point of a detail series: a heart rate paired with its index.
     */
    public static class ECGHeartDataDetail {
        public int heartRate;
        public int index;
    }

}
