/*
 * Static wrappers that forward doctor, medical advice and consultation requests to
 * HttpEngine.api() and return its Observables unchanged, with no caching and no local storage.
 */
package com.garvefen.hp.model;

import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Page;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.AdviceInfo;
import com.garvefen.hp.http.bean.response.DocInfo;
import com.garvefen.hp.http.bean.response.QRCodeDocInfo;

import io.reactivex.Observable;

public class MedicalModel {

    /**
     * The API takes the user id between page and page size, so the arguments are reordered here;
     * callers pass page, pagesize and then userid.
     */
    public static Observable<Result<Page<Object>>> getMyDoctor(int page, int pagesize, String userid) {

        return HttpEngine.api().getMyDoctor(page, userid, pagesize);
    }

    public static Observable<Result<String>> deleteDoctor(String useId, String doctorId) {

        return HttpEngine.api().deleteDoctor(useId, doctorId);
    }

    public static Observable<Result<QRCodeDocInfo>> getDoctorByQrCode(String doctorId, String branchId, String userId) {

        return HttpEngine.api().getDoctorByQrCode(doctorId, branchId, userId);
    }

    public static Observable<Result<Page<AdviceInfo>>> getMedicalAdvice(String userId, int page, int pageSize) {

        // The first API argument is always "1" for advice queries; only the user and the paging
        // values vary.
        return HttpEngine.api().getMyAdvice("1", page, userId, pageSize);
    }

    public static Observable<Result<Page<Object>>> getRecomedDocs(int page, int pageSize) {

        return HttpEngine.api().getRecomendDoctorList(page, pageSize);
    }

    public static Observable<Result<String>> addDoctor(String doctorId, String branch, String userId) {

        return HttpEngine.api().addDoctor(doctorId, branch, userId);
    }

    public static Observable<Result<DocInfo>> queryDoctorDetail(String userId, String doctorId) {

        // userId is supplied for both of the first two API parameters, followed by doctorId.
        return HttpEngine.api().queryDoctorDetail(userId, userId, doctorId);
    }

    public static Observable<Result<Integer>> queryUnFinishConsult(String userId) {

        return HttpEngine.api().queryUnFinishConsultNum(userId);
    }

}
