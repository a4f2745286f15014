/*
 * Holds one blood pressure reading: record id, user id, measure time, and the high and low values.
 * It defines value equality over all five fields, so two readings with the same data compare equal
 * and hash alike in sets and maps.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public class BPInfo implements Serializable {

    @SerializedName("bloodId")
    public String bloodId;
    @SerializedName("userId")
    public String userId;
    @SerializedName("measureTime")
    public String measureTime;
    @SerializedName("highPressure")
    public int highPressure;
    @SerializedName("lowPressure")
    public int lowPressure;


    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

//如果对象为空或者类不相同则不相等
        if (o == null || getClass() != o.getClass())
            return false;

        //将对象转换为当前类型
        BPInfo nursingInfo = (BPInfo) o;

//逐个者比对实例变量
        return highPressure == nursingInfo.highPressure &&
                lowPressure == nursingInfo.lowPressure &&
                Objects.equals(bloodId, nursingInfo.bloodId) &&
                Objects.equals(userId, nursingInfo.userId) &&
                Objects.equals(measureTime, nursingInfo.measureTime);
    }

    /**
     * 与equals（）配合使用，由相同的实例变量计算散列值
     */

    @Override
    public int hashCode() {
        // Any change to the fields compared in equals needs the same change here, or equal
        // readings could land in different hash buckets.
        return Objects.hash(bloodId, userId, measureTime, highPressure, lowPressure);
    }

}
