/*
 * Carries one finished request to OnRequestListener.onRequestEnd: the URL actually sent, including
 * its query string, the request, its task for retries, and a replaceable response. ApiTask.request
 * returns whatever response is set here after the listener runs.
 */
package com.mivatec.lororutil.http.api;

import com.mivatec.lororutil.http.Responce;

/**
 * 一次请求的结果，交给拦截器的onRequestEnd。拦截器可用setResponce替换响应（如重新请求后的结果），
 * setAccept(true)表示已接管结果，后面的拦截器不再处理。
 */
public class ApiResult {

    private final String url;

    private final ApiRequest apiRequest;

    private final ApiTask apiTask;

    /**
     * Non-final so a listener can swap in another response, e.g. the result of a second
     * apiTask.request().
     */
    private Responce responce;

    private final boolean mock;

    /**
     * MultiOnRequestListener checks this before each listener to stop the chain.
     */
    private boolean accept;

    public ApiResult(String url, ApiRequest apiRequest, ApiTask apiTask, Responce responce, boolean mock) {
        this.url = url;
        this.apiRequest = apiRequest;
        this.apiTask = apiTask;
        this.responce = responce;
        this.mock = mock;
    }

    /**
     * @return 实际请求的地址
     */
    public String getUrl() {
        return url;
    }

    public ApiRequest getApiRequest() {
        return apiRequest;
    }

    public ApiTask getApiTask() {
        return apiTask;
    }

    public Responce getResponce() {
        return responce;
    }

    public void setResponce(Responce responce) {
        this.responce = responce;
    }

    public boolean isMock() {
        return mock;
    }

    public boolean isAccept() {
        return accept;
    }

    public void setAccept(boolean accept) {
        this.accept = accept;
    }
}
