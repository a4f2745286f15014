/*
 * Helpers for the HTTP layer: parsing a Result envelope with a String payload, checking a binary
 * download, signing requests, and keeping a server-synchronised clock and the access token
 * current. getTimestamp fetches the server time once and caches only its offset from the local
 * clock, so later calls need no network. The token methods read the stored refresh token and user
 * fields from SharedUtils and send the refresh request on a background thread.
 */
package com.garvefen.hp.http;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivatec.lororutil.http.Responce;
import com.garvefen.hp.Cache;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.AccessTokenInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.ParseUtils;
import com.garvefen.hp.utils.SecurityUtils;
import com.garvefen.hp.utils.ThreadPoolUtils;

public class HttpUtils {
    private static final Gson M_GSON = new Gson();

    /**
     * 带错误信息解析json
     */
    public static Result<String> fromJson(String json) {
        // The anonymous TypeToken keeps the generic argument, so the payload is read as a String;
        // malformed JSON makes Gson throw rather than return null.
        return M_GSON.fromJson(json, new TypeToken<Result<String>>(){}.getType());
    }
    /**
     * 检验下载数据的返回类型
     */
    public static boolean checkStreamType(Responce res) {
        // The whole header must equal this type, ignoring case, so a value carrying extra
        // parameters does not count as a stream.
        return res != null
                && "application/octet-stream".equalsIgnoreCase(res.getContentType());
    }

    /**
     * 获取时间戳（与服务器时间同步）
     */
    public synchronized static String getTimestamp() {
        // Long.MIN_VALUE marks that no offset has been cached yet; the cache holds server time
        // minus local time, not a timestamp.
        long cacheTime = Cache.getLong("timestamp", Long.MIN_VALUE);
        if (Long.MIN_VALUE == cacheTime) {
            long bjTime = -1;
            try {
                Result<String> res = HttpEngine.api().syncTimestamp().execute().body();
                if (res != null) {
                    //-1表示转换失败
                    bjTime = ParseUtils.tryLong(res.result, -1L);
                } else {
                    bjTime = -1;
                }
                //-1表示网络请求失败
                if (bjTime != -1) {
                    // Example: the server says 1000500 while the local clock reads 1000000, so 500
                    // is stored; a later call at local 2000000 returns "2000500".
                    cacheTime = bjTime - System.currentTimeMillis();
                    Cache.put("timestamp", cacheTime);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The first call returns the server value itself, or "-1" when the request or parsing
            // failed; a failure is not cached, so the next call tries again.
            return String.valueOf(bjTime);
        }
        return String.valueOf(cacheTime + System.currentTimeMillis());
    }

    /**
     * The lock only covers reading the stored values and queuing the task; the refresh request
     * itself runs later on the thread pool.
     */
    public synchronized static void getAccessToken() {
        final String freshAccessToken = SharedUtils.getString("key_fresh_access_token");
        final String uid = SharedUtils.getString("key_user_id");
        final int loginUserType = SharedUtils.getInt("key_login_user_type", 0);
        final String registrationId = SharedUtils.getString("key_registration_id");
        final String secret = SharedUtils.getString("key_secret");

        // Only whether the refresh token is empty is logged, never its value.
        XJKLog.d("getAccessToken : ", "freshAccessToken = " + (TextUtils.isEmpty(freshAccessToken) ? "empty" : "***"));
        XJKLog.d("HttpUtils freshAccessToken = ", (TextUtils.isEmpty(freshAccessToken) ? "empty" : "***") + "   uid = " + uid);
        // Without a stored refresh token no request is made and nothing changes.
        if (!TextUtils.isEmpty(freshAccessToken)) {
            ThreadPoolUtils.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        Result<AccessTokenInfo> res = HttpEngine.api().freshAccessToken(freshAccessToken,
                                uid, secret, loginUserType, registrationId).execute().body();
                        if (res != null && res.result != null) {
                            // Both tokens are replaced, so the next refresh uses the refresh token
                            // returned here.
                            SharedUtils.putString("key_access_token", res.result.accessToken);
                            SharedUtils.putString("key_fresh_access_token", res.result.freshAccessToken);
                        } else if (res != null) {
                            int code = res.code;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    //获取token但不储存
    public static void getAccessTokenNosave() {
        final String freshAccessToken = SharedUtils.getString("key_fresh_access_token");
        final String uid = SharedUtils.getString("key_user_id");
        final String secret = SharedUtils.getString("key_secret");
        final int loginUserType = SharedUtils.getInt("key_login_user_type", 0);
        final String registrationId = SharedUtils.getString("key_registration_id");

        XJKLog.d("getAccessToken : ", "freshAccessToken = " + (TextUtils.isEmpty(freshAccessToken) ? "empty" : "***"));
        XJKLog.d("HttpUtils freshAccessToken = ", (TextUtils.isEmpty(freshAccessToken) ? "empty" : "***") + "   uid = " + uid);
        if (!TextUtils.isEmpty(freshAccessToken)) {
            ThreadPoolUtils.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Same request as getAccessToken, but the reply is not written to
                        // SharedUtils.
                        Result<AccessTokenInfo> res = HttpEngine.api().freshAccessToken(freshAccessToken,
                                uid, secret, loginUserType, registrationId).execute().body();
                        if (res != null) {
                            Object token = res.result;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    /**
     * 获取数据签名
     */
    public static String getSecurity(String url, String timestamp) {
        // For "api/user/login" the last segment is "login"; split drops trailing empty strings, so
        // "api/user/" yields "user".
        String[] s = url.split("/");
        String part = s[s.length - 1];
        String before = SharedUtils.getString("key_secret") + timestamp + part;
        // The signature is the MD5 of the stored secret, the timestamp and that segment,
        // concatenated in this order.
        return SecurityUtils.md5(before);
    }

    public static boolean checkPost(String method) {
        return "POST".equals(method);
    }

    public static boolean checkGet(String method) {
        return "GET".equals(method);
    }
}
