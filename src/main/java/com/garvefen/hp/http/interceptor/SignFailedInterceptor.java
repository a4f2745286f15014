/*
 * After each non-mock, non-stream response, this parses the body as JSON. If the code is an
 * access-token error and the request is not the refresh call itself, the request is replayed; the
 * new response then replaces the old one and the result is marked accepted. A static lock lets one
 * thread refresh the token while the others wait. Once it is released, each waiting thread replays
 * its own request without refreshing, up to a use count of 3. getAccessToken performs the refresh
 * synchronously and saves the new tokens. For codes 10117 and 10067 it posts
 * FreshAccessTokenErrorEvent instead.
 */
package com.garvefen.hp.http.interceptor;

import android.text.TextUtils;
import android.util.Log;

import com.mivatec.lororutil.http.HttpClient;
import com.mivatec.lororutil.http.Responce;
import com.mivatec.lororutil.http.api.ApiRequest;
import com.mivatec.lororutil.http.api.ApiResult;
import com.mivatec.lororutil.http.api.OnRequestListener;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.event.FreshAccessTokenErrorEvent;
import com.garvefen.hp.http.ErrorMap;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.AccessTokenInfo;
import com.garvefen.hp.logger.XJKLog;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 *     desc   : 签名错误拦截器，accessToken失效时刷新并重新请求
 * </pre>
 */
public class SignFailedInterceptor implements OnRequestListener {

    /**
     * Static, so one refresh at a time is coordinated across all instances and threads.
     */
    private static final Lock LOCK = new ReentrantLock();
    private static final String TAG = SignFailedInterceptor.class.getSimpleName();

    @Override
    public void onRequestBegin(HttpClient httpClient, ApiRequest apiRequest) {
    }

    @Override
    public void onRequestEnd(HttpClient httpClient, ApiResult apiResult) {
        if (apiResult.isMock()) {
            return;
        }

        Responce responce = apiResult.getResponce();
        // Streamed responses are skipped so their body is not consumed here.
        if (responce.getInputStream() != null) {//流
            return;
        }

        String body = responce.toString();
        Log.i(TAG, "contentLength=" + responce.getContentLength());
        if (!TextUtils.isEmpty(body)) {
            try {
                // A body that is not a JSON object throws JSONException and leaves the result
                // unchanged; optInt yields 0 when "code" is absent.
                JSONObject jsonObject = new JSONObject(body);
                int code = jsonObject.optInt("code");
                // Excluding the refresh method keeps a failed refresh response from starting
                // another refresh.
                if (!apiResult.getApiRequest().getMethod().equals("userService/user/freshAccessToken") && ErrorMap.isAccessTokenError(code)) {
                    //accessToken过期
                    if (LOCK.tryLock()) {
                        try {
                            if (getAccessToken()) {
                                Responce newResponce = apiResult.getApiTask().request();//重新请求
                                apiResult.setAccept(true);
                                apiResult.setResponce(newResponce);
                            }
                        } finally {
                            LOCK.unlock();
                        }
                    } else {
                        // Blocks until the refreshing thread releases the lock, then retries with
                        // whatever tokens it stored. A request on its fourth use is not retried.
                        LOCK.lock();
                        try {
                            if (apiResult.getApiRequest().getUseTimes() <= 3) {//使用次数不超过3次时重试
                                Responce newResponce = apiResult.getApiTask().request();//重新请求
                                apiResult.setAccept(true);
                                apiResult.setResponce(newResponce);
                            }
                        } finally {
                            LOCK.unlock();
                        }
                    }
                }
            } catch (JSONException e) {
            }

        }
        XJKLog.e("interceptor", "SignFailedInterceptor");
    }

    private boolean getAccessToken() {
        XJKLog.d("getAccessToken", "调用accessToken 一次");
        String freshToken = SharedUtils.getString("key_fresh_access_token");
        String phone = SharedUtils.getString("key_user_id");
        String secret = SharedUtils.getString("key_secret");
        int userType = SharedUtils.getInt("key_login_user_type", 0);
        String registrationId = SharedUtils.getString("key_registration_id");
        try {
            // Runs the refresh call synchronously on the current thread, using the stored refresh
            // token and credentials.
            Result<AccessTokenInfo> body = HttpEngine.api().freshAccessToken(freshToken, phone, secret, userType, registrationId).execute().body();
            boolean isWrong = false;
            if (body != null) {
                if (body.code == 10117 ||body.code==10067){
                    isWrong=true;
                }
            }
            if (body != null && body.result != null && body.isSuccess()) {
                SharedUtils.putString("key_access_token", body.result.accessToken);
                SharedUtils.putString("key_fresh_access_token", body.result.freshAccessToken);
                // On success, waits 500 ms before returning true, while the caller still holds
                // LOCK.
                Thread.sleep(500);
                return true;
            } else if (isWrong) {
                //刷新失败，通知外部处理
                FreshAccessTokenErrorEvent event = new FreshAccessTokenErrorEvent();
                // body is non-null here because isWrong is set only when body exists.
                event.code = body.code;
                // Nothing was stored in this branch, so this is the same refresh token that was
                // just rejected.
                String fresh = SharedUtils.getString("key_fresh_access_token");
                event.freshAccessToken = fresh;
                EventBus.getDefault().post(event);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // Any other failure code, a null body or an exception returns false without posting an
        // event.
        return false;
    }
}
