/*
 * Sends the log-upload check and watch version updates through HttpEngine.upload() instead of the
 * api() accessor that the other models use.
 */
package com.garvefen.hp.model;

import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.LogInfo;
import com.garvefen.hp.http.bean.response.UserParas;

import io.reactivex.Observable;

public class UploadModel{
    /**
     * timeStamp is passed as a long alongside the user id; no local log state is consulted.
     */
    public static Observable<Result<UserParas<LogInfo>>> isLogUpload(String userId, long timeStamp) {

        return HttpEngine.upload().isLogUpload(userId ,timeStamp);
    }

    public static Observable<Result<String>> updateWatchVersion(String userId, String version) {

        return HttpEngine.upload().updateWatchVersion(userId, version);
    }
}
