package com.mivatec.lororutil.convert;

import java.nio.charset.StandardCharsets;

/**
 * URL中的UTF-8转换
 */
public class UrlUtf8Util {

    /**
     * 把非ASCII字符转成UTF-8字节的%XX形式，ASCII字符（含已有的%XX）保持不变
     */
    public static String toUtf8String(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x80) {
                sb.append(c);
            } else {
                int end = Character.isHighSurrogate(c) && i + 1 < s.length() ? i + 2 : i + 1;
                for (byte b : s.substring(i, end).getBytes(StandardCharsets.UTF_8)) {
                    sb.append('%').append(String.format("%02X", b & 0xFF));
                }
                i = end - 1;
            }
        }
        return sb.toString();
    }
}
