/*
 * Static entry points for blood pressure records. Each one forwards its arguments unchanged to the
 * matching HttpEngine.api() call and returns that Observable for the caller to subscribe to.
 */
package com.garvefen.hp.model;

import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Page;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.BPInfo;

import io.reactivex.Observable;

public class BPModel {

    /**
     * Paged list for one user; page and limit are passed exactly as given.
     */
    public static Observable<Result<Page<BPInfo>>> getBloodPressure(String userId, int page, int limit) {
        return HttpEngine.api().getBloodPressure(userId, page, limit);
    }

    /**
     * Same paging as getBloodPressure, narrowed by the start and end date strings and dateType; no
     * format checking happens here.
     */
    public static Observable<Result<Page<BPInfo>>> getBloodPressureByDate(String userId, String startDate, String endDate, String dateType, int page, int limit) {
        return HttpEngine.api().getBloodPressureByDate(userId, startDate, endDate, dateType, page, limit);
    }

    /**
     * Readings are plain ints and are not range-checked before sending.
     */
    public static Observable<Result<String>> addBloodPressure(String userId, int systolic, int diastolic) {
        return HttpEngine.api().addBloodPressure(userId, systolic, diastolic);
    }

    public static Observable<Result<String>> updateBloodPressure(String userId, String bpId, int systolic, int diastolic) {
        return HttpEngine.api().updateBloodPressure(userId, bpId, systolic, diastolic);
    }

    public static Observable<Result<String>> deleteBloodPressure(String bpId) {
        return HttpEngine.api().deleteBloodPressure(bpId);
    }
}
