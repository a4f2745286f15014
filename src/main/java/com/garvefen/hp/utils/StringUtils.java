/*
 * Provides null-safe string comparison and emptiness checks, masks sensitive digits, and unwraps
 * JSON-encoded string results. security builds the masked text in one pass, hidenCard applies it
 * with the fixed counts 3 and 4, and jsonTurnSlash lets Gson undo the escaping.
 */
package com.garvefen.hp.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * 字符串工具
 */
public class StringUtils {

    private static final char MASK = '*';

    private StringUtils() {
    }

    /**
     * 两者都为 null，或内容相同
     */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * null 或长度为 0
     */
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * 脱敏：保留前 start 位和后 end 位，中间每个字符换成 *，如 security("13812345678", 3, 4) 为 "138****5678"。
     * null 或长度不超过 start + end 时原样返回。
     */
    public static String security(String text, int start, int end) {
        // For example, a 7-character text with start 3 and end 4 has nothing to mask and comes
        // back unchanged.
        if (text == null || text.length() <= start + end) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        sb.append(text, 0, start);
        for (int i = start; i < text.length() - end; i++) {
            sb.append(MASK);
        }
        sb.append(text, text.length() - end, text.length());
        return sb.toString();
    }

    /**
     * 身份证号脱敏：保留前 3 位和后 4 位
     */
    public static String hidenCard(String card) {
        return security(card, 3, 4);
    }

    /**
     * WebView.evaluateJavascript 把返回的字符串再编码成 JSON 字符串（外层加引号、内部引号和反斜杠转义），
     * 如 "{\"a\":1}"。这里还原成原本的 JSON 文本 {"a":1}；不是 JSON 字符串的文本原样返回。
     */
    public static String jsonTurnSlash(String value) {
        // Only text wrapped in double quotes at both ends is decoded. A bare object such as
        // {"a":1} already is the JSON and is returned as is.
        if (value == null || value.length() < 2 || value.charAt(0) != '"' || value.charAt(value.length() - 1) != '"') {
            return value;
        }
        try {
            return new Gson().fromJson(value, String.class);
        } catch (JsonParseException e) {
            return value;
        }
    }
}
