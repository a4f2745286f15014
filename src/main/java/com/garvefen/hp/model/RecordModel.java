/*
 * Forwards medical record, accessory and inspection-project calls to HttpEngine.api(); records are
 * sent as the value of RecordInfo.form() rather than as the object itself.
 */
package com.garvefen.hp.model;

import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Page;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.AccessoryInfo;
import com.garvefen.hp.http.bean.response.InspectionInfo;
import com.garvefen.hp.http.bean.response.RecordInfo;

import io.reactivex.Observable;

import java.util.List;

public class RecordModel {

    /**
     * data must be non-null, because form() is called on it before any request is built.
     */
    public static Observable<Result<String>> addRecord(RecordInfo data) {

        return HttpEngine.api().addRecord(data.form());
    }

    public static Observable<Result<String>> deleteRecord(String userId) {

        return HttpEngine.api().deleteRecord(userId);


    }

    public static Observable<Result<String>> updateRecord(RecordInfo data) {

        return HttpEngine.api().updateRecord(data.form());
    }

    public static Observable<Result<Page<RecordInfo>>> getRecord(String userid , int page ,int pagesize ) {

        return HttpEngine.api().getRecord(userid , page , pagesize);
    }

    public static Observable<Result<List<AccessoryInfo>>> getAccessory() {

        return HttpEngine.api().getAccessory();
    }

    public static Observable<Result<InspectionInfo>> addInspection(String data) {

        // The four trailing int arguments are fixed at 0, so callers of this method cannot set
        // them.
        return HttpEngine.api().addInspectionProject(data , 0 , 0 , 0 , 0);
    }
}
