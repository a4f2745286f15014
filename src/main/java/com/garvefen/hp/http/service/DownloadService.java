/*
 * Declares the GET download requests, each marked @KeepStream and returned either as an RxJava
 * Observable or as a Call. Files are fetched by full url, by url with a Range header, or by file
 * id against the download paths in Method.
 */
package com.garvefen.hp.http.service;

import com.mivatec.lororutil.annotation.GET;
import com.mivatec.lororutil.annotation.Header;
import com.mivatec.lororutil.annotation.KeepStream;
import com.mivatec.lororutil.annotation.Query;
import com.mivatec.lororutil.annotation.Url;
import com.mivatec.lororutil.http.Responce;
import com.garvefen.hp.http.Call;

import io.reactivex.Observable;

public interface DownloadService {
    @GET
    @KeepStream
    Observable<Responce> downFile(@Url String url);

    @GET
    @KeepStream
    Call<Responce> downFileAsyn(@Url String url);

    /**
     * The range string is sent unchanged as the HTTP Range header, so the caller formats it, e.g.
     * bytes=1024- to resume after the first 1024 bytes.
     */
    @GET
    @KeepStream
    Observable<Responce> downFileWithBreadPoint(@Header("Range") String range, @Url String url);

    @GET(Method.DOWNLOAD)
    @KeepStream
    Observable<Responce> downFileById(@Query("fileId") String fileId);

    @GET(Method.DOWNLOAD)
    @KeepStream
    Call<Responce> downFileByIdAsyn(@Query("fileId") String fileId);

    @GET(Method.DOWNLOADEHRORDHR)
    @KeepStream
    Observable<Responce> downloadEhrOrDhr(@Query("fileId") String fileId);

    @GET(Method.DOWNLOADBYTYPE)
    @KeepStream
    Observable<Responce> downFileByType(@Query("fileId") String fileId, @Query("fileType") String fileType);
}
