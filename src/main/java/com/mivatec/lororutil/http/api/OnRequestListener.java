/*
 * Hook pair that ApiTask calls around each attempt, passing the same HttpClient instance to both.
 */
package com.mivatec.lororutil.http.api;

import com.mivatec.lororutil.http.HttpClient;

/**
 * 请求拦截器：发送前可修改参数/地址、设置超时或拦截请求，收到响应后可查看或替换响应
 */
public interface OnRequestListener {

    void onRequestBegin(HttpClient httpClient, ApiRequest apiRequest);

    void onRequestEnd(HttpClient httpClient, ApiResult apiResult);
}
