/*
 * Encrypts a string with AES in ECB mode with PKCS5 padding and returns the ciphertext as
 * lowercase hex. The key string's UTF-8 byte count, not its character count, decides whether the
 * key is accepted and which AES key size is used.
 */
package com.garvefen.hp.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加密工具
 */
public class AESUtils {

    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private AESUtils() {
    }

    /**
     * AES/ECB/PKCS5Padding 加密，结果为小写十六进制字符串。
     * key 的 UTF-8 字节直接作为密钥，长度须为 16、24 或 32 字节，否则抛出异常。
     */
    public static String aesEncryptHexStr(String content, String key) throws Exception {
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
        // Each byte becomes two hex digits. PKCS5 always adds 1 to 16 padding bytes, so a 5-byte
        // input gives 16 bytes (32 chars) and a 16-byte input gives 32 bytes (64 chars).
        char[] out = new char[encrypted.length * 2];
        for (int i = 0; i < encrypted.length; i++) {
            // The & 0x0F mask is needed because the shift keeps the sign: byte 0xFF is -1, -1 >> 4
            // is still -1, and masking gives 15, which maps to 'f'.
            out[i * 2] = HEX[(encrypted[i] >> 4) & 0x0F];
            out[i * 2 + 1] = HEX[encrypted[i] & 0x0F];
        }
        return new String(out);
    }
}
