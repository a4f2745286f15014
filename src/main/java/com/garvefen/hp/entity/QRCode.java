/*
 * Parses scanned QR text of the form prefix?json into a QRCode. It deserializes the part after the
 * question mark into the annotated fields and keeps the full scanned text in url.
 */
package com.garvefen.hp.entity;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.JsonUtils;

public class QRCode {
    @SerializedName("data")
    public String data;
    @SerializedName("mac")
    public String mac;
    @SerializedName("type")
    public String type;
    @SerializedName("version")
    public String version;
    @SerializedName("relatedData")
    public String relatedData;
    /**
     * transient, so url never comes from or goes into the JSON; parse sets it to the whole scanned
     * text.
     */
    public transient String url;

    public final static String TYPE_WATCH_SCAN = "1";
    public final static String TYPE_USER_INFO = "2";
    public final static String TYPE_USER_ACCOUNT = "3";
    public final static String TYPE_WATCH_INPUT = "4";

    public static QRCode parse(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return null;
        }

        // Rejects text with no '?' or with '?' as its last character, since either leaves no
        // payload.
        int start = uri.indexOf("?");
        if (start == -1 || start == (uri.length() - 1)) {
            return null;
        }

        // split takes a regex, so the '?' sits inside a character class. Trailing empty pieces are
        // dropped, so "a??" yields one piece and returns null here. Only the text between the
        // first and second '?' is parsed.
        String[] splits = uri.split("[?]");
        if (splits.length <= 1) {
            return null;
        }
        QRCode qrCode = null;
        try {
            qrCode = JsonUtils.fromJson(splits[1], QRCode.class);
        }catch (Exception e){
            // JSON-like payloads only log the error; anything else is reported as a foreign code
            if (splits[1].startsWith("{")&&splits[1].endsWith("}")&&splits[1].contains("data")&&splits[1].contains("mac")) {
                // qrCode stays null in this branch, so the method still returns null after
                // logging.
                XJKLog.e("XJKApplication", e.toString());
            } else {
                XJKLog.e("XJKApplication", e.toString()+"\n"+"您正使用安禾APP扫描功能扫描其他非安禾手表二维码，该扫码功能只能扫描安禾手表二维码");
                return null;
            }

        }
        if (qrCode != null) {
            qrCode.url = uri;
        }

        return qrCode;
    }
}
