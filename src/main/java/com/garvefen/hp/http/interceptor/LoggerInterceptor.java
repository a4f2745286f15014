/*
 * After each request, this logs what happened. A mock result gets only its URL logged. Otherwise,
 * in non-release or debug builds, it logs the URL, HTTP verb and params, then the response code,
 * length, headers and body. The same record is stored through DebugUtils.insert. A streamed
 * response is logged by its length only, so the stream is never read here.
 */
package com.garvefen.hp.http.interceptor;

import android.util.Log;

import com.mivatec.lororutil.http.HttpClient;
import com.mivatec.lororutil.http.RequestParams;
import com.mivatec.lororutil.http.Responce;
import com.mivatec.lororutil.http.api.ApiRequest;
import com.mivatec.lororutil.http.api.ApiResult;
import com.mivatec.lororutil.http.api.OnRequestListener;
import com.garvefen.baseutils.debuger.DebugUtils;
import com.garvefen.hp.Config;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.logger.XJKLog;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LoggerInterceptor implements OnRequestListener {

    private static final String TAG = "LoggerInterceptor";

    @Override
    public void onRequestBegin(HttpClient httpClient, ApiRequest apiRequest) {
    }

    @Override
    public void onRequestEnd(HttpClient httpClient, ApiResult apiResult) {
        if (apiResult.isMock()) {
            Log.i(TAG, "mock ========> " + apiResult.getUrl());
        } else {
            // Stays "UNKNOWN" for any type other than the four listed.
            String type = "UNKNOWN";
            switch (apiResult.getApiRequest().getType()) {
                case ApiRequest.TYPE_GET:
                    type = "GET";
                    break;
                case ApiRequest.TYPE_POST:
                    type = "POST";
                    break;
                case ApiRequest.TYPE_DELETE:
                    type = "DELETE";
                    break;
                case ApiRequest.TYPE_PUT:
                    type = "PUT";
                    break;
            }
            RequestParams params = apiResult.getApiRequest().getParams();
            if (!Config.isRelease() || Config.isDebug()){
                XJKLog.i(TAG, "req ========> " + apiResult.getUrl() + " " + type + " \nparams:" + params);
                Responce responce =  apiResult.getResponce();
                String body = null;
                // The response body is built only when there is no stream; otherwise only its
                // length is recorded.
                if (responce.getInputStream() == null) {//非流
                    // For a failed request, the stack trace stands in as the body.
                    if (responce.getThrowable() != null) {//异常
                        body = getStackTraceString(responce.getThrowable());
                    }else {
                        body = responce.toString();
                    }
                    XJKLog.i(TAG, "resp ========> " + apiResult.getUrl() + "\ncode:" + responce.getCode() + "  contentLength:" + responce.getContentLength() +
                            "\nheader:" + responce.getHeaders() + "\nbody:" + body);
                }else {//流
                    body = "stream "+responce.getContentLength();
                    XJKLog.i(TAG, "resp ========> " + apiResult.getUrl() + "\ncode:" + responce.getCode() + "  contentLength:" + responce.getContentLength() +
                            "\nheader:" + responce.getHeaders() + "\nbody:" + body);
                }
                // Receives the same body string that was just logged, whether it came from a
                // stream, an error or the response text.
                DebugUtils.insert(XJKApplication.getInstance(), apiResult.getUrl(), params.toString(), responce.getCode(), body);
            }
        }
    }

    /**
     * Returns "" for null. Otherwise it returns the full stack trace as printed by
     * printStackTrace, which includes the cause chain.
     */
    public String getStackTraceString(Throwable tr) {
        if (tr == null) {
            return "";
        }
        Throwable t = tr;
        while (t != null) {
            t = t.getCause();
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        // Flushes the PrintWriter so all of its output reaches the StringWriter before it is read.
        pw.flush();
        return sw.toString();
    }
}
