/*
 * Holds one process-wide ApiClient setup and the three service proxies created from it. The
 * instance is built lazily against HttpConfig.URL on first access to the nested holder.
 * resetHttpEngine rebuilds the client against either that URL or the manufacturer address and
 * swaps in new services. api, upload and download read the services from the single instance on
 * every call.
 */
package com.garvefen.hp.http;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.mivatec.lororutil.http.HttpClient;
import com.mivatec.lororutil.http.api.ApiClient;
import com.mivatec.lororutil.http.api.ApiRequest;
import com.mivatec.lororutil.http.api.ApiResult;
import com.mivatec.lororutil.http.api.MultiOnRequestListener;
import com.mivatec.lororutil.http.api.OnRequestListener;
import com.garvefen.hp.Config;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.http.interceptor.CommonInterceptor;
import com.garvefen.hp.http.interceptor.LoggerInterceptor;
import com.garvefen.hp.http.interceptor.NetworkInterceptor;
import com.garvefen.hp.http.interceptor.ParamIntercepor;
import com.garvefen.hp.http.interceptor.SignFailedInterceptor;
import com.garvefen.hp.http.interceptor.SignInterceptor;
import com.garvefen.hp.http.service.ApiService;
import com.garvefen.hp.http.service.DownloadService;
import com.garvefen.hp.http.service.UploadService;

public class HttpEngine {

    private HttpEngine() {
        initClient(HttpConfig.URL);
    }

    /**
     * Each call builds a new client and overwrites all three service fields; references obtained
     * earlier still point at services from the previous client.
     */
    private void initClient(String baseUrl){
        // Listeners are registered in this order: common, network, parameter, signing,
        // signature-refresh, logging, then the timeout setter.
        ApiClient apiClient = new ApiClient()
                .setOnRequestListener(new MultiOnRequestListener()
                        .addOnRequestListener(new CommonInterceptor())
                        .addOnRequestListener(new NetworkInterceptor())
                        .addOnRequestListener(new ParamIntercepor())
                        .addOnRequestListener(new SignInterceptor())//签名
                        .addOnRequestListener(new SignFailedInterceptor())//签名失败刷新签名
                        .addOnRequestListener(new LoggerInterceptor())
                        .addOnRequestListener(new OnRequestListener() {
                            @Override
                            public void onRequestBegin(HttpClient httpClient, ApiRequest apiRequest) {
                                    // Overrides the client's connect and read timeouts with 15000
                                    // and 30000 at the start of each request.
                                    httpClient.setTimeOut(15000);
                                    httpClient.setReadTimeOut(30000);
                            }

                            @Override
                            public void onRequestEnd(HttpClient httpClient, ApiResult apiResult) {

                            }
                        }))
                .setBaseUrl(baseUrl);
        // Mocking is switched off, so service calls go to baseUrl.
        apiClient.setMockEnable(false);

        mDownloadService = apiClient.create(DownloadService.class);
        mApiService = apiClient.create(ApiService.class);
        mUploadService = apiClient.create(UploadService.class);
    }

    public static void resetHttpEngine(){
        // A manufacturer build, or DebugController.beProducMode set, switches to the manufacturer
        // address; otherwise the default URL is restored. The first call also triggers the holder,
        // which builds against HttpConfig.URL before this rebuild.
        if(Config.isManufacturer()
                || DebugController.beProducMode){
            Create.HTTP_ENGINE.initClient(HttpConfig.getManufactureUrl());
        }else {
            Create.HTTP_ENGINE.initClient(HttpConfig.URL);
        }
    }

    private static Gson gson;

    private static class Create {

        /**
         * Created by class initialization of Create on first use; the JVM runs that initialization
         * once, even across threads.
         */
        private final static HttpEngine HTTP_ENGINE = new HttpEngine();
    }

    private DownloadService mDownloadService;

    private ApiService mApiService;

    private UploadService mUploadService;

    @NonNull
    public static ApiService api() {
        // Set by initClient before the holder finishes initializing, so it is never null here.
        return Create.HTTP_ENGINE.mApiService;
    }

    public static UploadService upload() {
        return Create.HTTP_ENGINE.mUploadService;
    }

    public static DownloadService download() {
        return Create.HTTP_ENGINE.mDownloadService;
    }
}
