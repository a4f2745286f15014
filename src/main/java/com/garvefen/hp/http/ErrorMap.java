/*
 * Maps server error codes to localized messages and groups the codes for token-refresh and
 * re-login handling. The static initializer reads the messages from app string resources once, so
 * XJKApplication.getInstance() must be usable when ErrorMap is first touched. get looks up a code
 * and falls back to the caller's text. The is* checks compare against fixed code sets that
 * overlap.
 */
package com.garvefen.hp.http;

import android.util.SparseArray;

import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;

public class ErrorMap {

    public static final int CODE_FRESH_ACCESS_TOKEN_ERROR = 10117;
    //access_token过期或失效
    public static final int CODE_ACCESS_TOKEN_ERROR = 99910;

    public static final int CODE_TIMESTAMP_DIFF = 10052;
    public static final int CODE_USER_FROZEN = 10067;
    public static final int CODE_PARAM_ERROR = 10105;
    public static final int CODE_SECRET_ERROR = 10104;
    public static final int CODE_TOKEN_ERROR = 10116;
    public static final int CODE_USER_NOT_EXIST = 10076;

    //文件已上传
    public static final int CODE_FILE_UPLOADED = -10001;

    public static final int CODE_HAVE_UNCLOSE_CONSULT = 10191;

    /**
     * Keyed by the int code. It is filled only in the static block and read only by get.
     */
    private static final SparseArray<String> MAP = new SparseArray<>();

    static {
        MAP.put(CODE_FILE_UPLOADED, XJKApplication.getInstance().getString(R.string.file_have_upload));

        MAP.put(CODE_USER_FROZEN, XJKApplication.getInstance().getString(R.string.account_blocked_Please_relogin));
        // These three codes share the same re-login message.
        MAP.put(CODE_PARAM_ERROR, XJKApplication.getInstance().getString(R.string.login_invalid_please_relogin));
        MAP.put(CODE_SECRET_ERROR, XJKApplication.getInstance().getString(R.string.login_invalid_please_relogin));
        MAP.put(CODE_TOKEN_ERROR, XJKApplication.getInstance().getString(R.string.login_invalid_please_relogin));
        MAP.put(CODE_USER_NOT_EXIST, XJKApplication.getInstance().getString(R.string.account_is_not_exist_please_relogin));
    }

    /**
     * Example: get(CODE_USER_NOT_EXIST, fallback) gives the account-missing string, while
     * get(CODE_TIMESTAMP_DIFF, fallback) returns fallback because that code has no entry.
     */
    public static String get(int code, String defaultMessage) {
        String message = MAP.get(code);
        return message == null ? defaultMessage : message;
    }

    public static boolean isAccessTokenError(int code) {
        // True for three codes: the expired-token code, the literal 11009 and the refresh-token
        // code.
        return code == CODE_ACCESS_TOKEN_ERROR
                || code == 11009
                || code == CODE_FRESH_ACCESS_TOKEN_ERROR;
    }

    public static boolean isFreshAccessTokenError(int code) {
        // The refresh-token code also passes isAccessTokenError, and a frozen user passes this
        // check as well.
        return code == CODE_FRESH_ACCESS_TOKEN_ERROR
                || code == CODE_USER_FROZEN;
    }

    public static boolean isNeedReLogin(int code) {
        // Exactly the codes that have map entries, minus CODE_FILE_UPLOADED.
        return code == CODE_USER_FROZEN
                || code == CODE_PARAM_ERROR
                || code == CODE_SECRET_ERROR
                || code == CODE_TOKEN_ERROR
                || code == CODE_USER_NOT_EXIST;
    }

    public static boolean isUserNotExist(int code) {
        return code == CODE_USER_NOT_EXIST;
    }

}
