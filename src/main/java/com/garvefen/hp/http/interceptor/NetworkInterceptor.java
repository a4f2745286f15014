/*
 * Before each request is sent, this checks whether NetworkUtils reports a working network. If it
 * does not, it logs a localized message and throws XJKHttpException with code "-2".
 */
package com.garvefen.hp.http.interceptor;

import com.mivatec.lororutil.http.HttpClient;
import com.mivatec.lororutil.http.api.ApiRequest;
import com.mivatec.lororutil.http.api.ApiResult;
import com.mivatec.lororutil.http.api.OnRequestListener;
import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.http.XJKHttpException;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.NetworkUtils;

public class NetworkInterceptor implements OnRequestListener {

    private static final String TAG = "NetworkInterceptor";
    /**
     * Resolved once, when the class loads, through the application instance, so that instance must
     * already exist.
     */
    private final static String ERROR_MSG = XJKApplication.getInstance().getString(R.string.network_abnormal_request_interrupt);

    @Override
    public void onRequestBegin(HttpClient httpClient, ApiRequest apiRequest) {
        if (!NetworkUtils.isWork()) {
            XJKLog.i(TAG, ERROR_MSG);
            throw new XJKHttpException("-2");
        }
    }

    @Override
    public void onRequestEnd(HttpClient httpClient, ApiResult apiResult) {

    }
}
