/*
 * Computes MD5 digests of a string's UTF-8 bytes or of a file's contents and renders them as
 * lowercase hex. Both paths get a fresh MessageDigest from newMd5 and pass the 16-byte result
 * through toHex, which yields 32 characters.
 */
package com.garvefen.hp.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要计算。结果均为 32 位小写十六进制字符串。
 */
public class SecurityUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private SecurityUtils() {
    }

    /**
     * 字符串（UTF-8 字节）的 MD5，用于请求签名：md5(secret + time + 路径末段)。
     * null 按文本 "null" 计算，与字符串拼接的结果一致。
     */
    public static String md5(String text) {
        MessageDigest digest = newMd5();
        return toHex(digest.digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * 文件内容的 MD5
     *
     * @return 文件不存在或读取失败时为 null
     */
    public static String md5(File file) {
        // isFile() is false both for a missing path and for a directory, so either case returns
        // null without opening a stream.
        if (file == null || !file.isFile()) {
            return null;
        }
        MessageDigest digest = newMd5();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // Reads in 8 KB chunks, so a large file is hashed without being held in memory.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            return toHex(digest.digest());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // in is still null here when the FileInputStream constructor threw.
            FileUtils.closeStream(in);
        }
    }

    private static MessageDigest newMd5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected; it is rethrown
            // unchecked rather than declared.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask drops the sign bits that a negative byte gets from the shift. For example,
            // byte 0xA7 gives 'a' and then '7'.
            out[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
            out[i * 2 + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(out);
    }
}
