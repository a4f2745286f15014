/*
 * Turns an HTML string into styled text, either returned as a Spanned or set straight onto a
 * TextView, choosing the Html.fromHtml overload by platform level.
 */
package com.garvefen.hp.utils;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

/**
 * Html 相关的工具集合
 */
public final class HtmlUtils {
    private HtmlUtils() {
    }

    /** 设置Html文本到TextView */
    public static void setHtmlSourceToTextView(String sourceStr, TextView textView) {
        // Android N (API 24) added the flags overload; FROM_HTML_MODE_LEGACY keeps the same
        // parsing as the single-argument form used below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView.setText(Html.fromHtml(sourceStr, Html.FROM_HTML_MODE_LEGACY));
        } else {
            textView.setText(Html.fromHtml(sourceStr));
        }
    }

    /** 通过Html文本获得Spanned对象 */
    public static Spanned getSpannedBySource(String sourceStr) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(sourceStr, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(sourceStr);
        }
    }

}
