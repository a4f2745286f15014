/*
 * Adds a "Connection: close" header to every request before it is sent, and does nothing once the
 * response arrives.
 */
package com.garvefen.hp.http.interceptor;

import com.mivatec.lororutil.http.HttpClient;
import com.mivatec.lororutil.http.api.ApiRequest;
import com.mivatec.lororutil.http.api.ApiResult;
import com.mivatec.lororutil.http.api.OnRequestListener;

public class ParamIntercepor implements OnRequestListener {
    @Override
    public void onRequestBegin(HttpClient httpClient, ApiRequest apiRequest) {
        apiRequest.getParams().addHeader("Connection", "close");
    }

    @Override
    public void onRequestEnd(HttpClient httpClient, ApiResult apiResult) {
    }
}
