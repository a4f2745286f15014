/*
 * Serializable holder for cached ECG samples stored as float arrays, with a length, start and end
 * times, and heart-rate info.
 */
package com.garvefen.hp.entity;

import com.garvefen.hp.http.bean.response.ECGHrInfo;

import java.io.Serializable;
import java.util.ArrayList;

public class ECGRealDataCacheEntity implements Serializable {
    /**
     * Starts as an empty list rather than null, so callers can add to it at once.
     */
    public ArrayList<float[]> datas = new ArrayList<>();

    public int len;

    public long startTime;
    public long endTime;
    public ECGHrInfo ecgHrInfo;
}
