/*
 * Fans one OnRequestListener slot out to a list run in insertion order, so ApiClient can hold
 * several interceptors through its single setOnRequestListener.
 */
package com.mivatec.lororutil.http.api;

import com.mivatec.lororutil.http.HttpClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 按添加顺序依次调用多个拦截器。
 * 某个拦截器拦截了请求（ApiRequest.intercept()）后，后面的onRequestBegin不再调用；
 * 某个拦截器接管了结果（ApiResult.setAccept(true)）后，后面的onRequestEnd不再调用。
 */
public class MultiOnRequestListener implements OnRequestListener {

    /**
     * Copy-on-write so listeners may be added while a request iterates.
     */
    private final List<OnRequestListener> listeners = new CopyOnWriteArrayList<>();

    public MultiOnRequestListener addOnRequestListener(OnRequestListener listener) {
        listeners.add(listener);
        return this;
    }

    @Override
    public void onRequestBegin(HttpClient httpClient, ApiRequest apiRequest) {
        for (OnRequestListener listener : listeners) {
            // Checked before each listener, so an intercept already set on entry skips all of
            // them.
            if (apiRequest.isIntercept()) {
                return;
            }
            listener.onRequestBegin(httpClient, apiRequest);
        }
    }

    @Override
    public void onRequestEnd(HttpClient httpClient, ApiResult apiResult) {
        for (OnRequestListener listener : listeners) {
            // Likewise, an accept already set on entry skips every listener.
            if (apiResult.isAccept()) {
                return;
            }
            listener.onRequestEnd(httpClient, apiResult);
        }
    }
}
