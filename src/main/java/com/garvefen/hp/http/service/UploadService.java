/*
 * Declares the POST upload requests: most take a RequestParams built by the caller, while the
 * @UrlEnCode ones send a few named fields. Paths come from Method constants or literal strings.
 */
package com.garvefen.hp.http.service;

import com.mivatec.lororutil.annotation.POST;
import com.mivatec.lororutil.annotation.Param;
import com.mivatec.lororutil.annotation.UrlEnCode;
import com.mivatec.lororutil.http.RequestParams;
import com.garvefen.hp.http.Call;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.LogInfo;
import com.garvefen.hp.http.bean.response.UploadPPGFileInfo;
import com.garvefen.hp.http.bean.response.UserParas;

import io.reactivex.Observable;

import java.util.List;

public interface UploadService {
    @POST(Method.COMMON_UPLOAD_FILE)
    Call<Result<List<Object>>> commonUploadFile(RequestParams params);

    @POST(Method.UPLOAD)
    @Deprecated
    Call<Result<String>> uploadFile(RequestParams params);

    @POST(Method.UPLOAD_FILE)
    Call<Result<UploadPPGFileInfo>> uploadPpgFile(RequestParams params);

    /**
     * Literal path with a zuul prefix; uploadAFile below targets ADDAF_PHOTO, the same path
     * without that prefix, and sends only fileId.
     */
    @POST("zuul/eventService/telepathy/updateECGImg")
    Call<Result<String>> uploadAFile1(RequestParams params);

    @POST("zuul/eventService/telepathy/updateGrnImg")
    Call<Result<String>> uploadGrnImg(RequestParams params);

    @POST("zuul/eventService/telepathy/uploadProductReport")
    Call<Result<String>> manufacturerUploadReport(RequestParams params);

    @POST(Method.ADDAF_PHOTO)
    @UrlEnCode
    Call<Result<String>> uploadAFile(
            @Param("fileId") String fileId
    );
    /**
     * did and version are sent as url-encoded fields, and the result comes back as an Observable
     * rather than a Call.
     */
    @POST(Method.WATCH_VERSION_UPLOAD)
    @UrlEnCode
    Observable<Result<String>> updateWatchVersion(
            @Param("did") String did,
            @Param("version") String version
    );

    @POST(Method.IS_LOG_UPLOAD)
    @UrlEnCode
    Observable<Result<UserParas<LogInfo>>> isLogUpload(
            @Param("clUserId") String userId,
            @Param("time") long time
    );
}
