/*
 * Turns a string into the uppercase hex MD5 of its UTF-8 bytes.
 */
package net.jaltador.small.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {

    private final static char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * 字符串 UTF-8 字节的 MD5（32 位十六进制）
     */
    public static String hash(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            char[] hex = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                // The mask drops sign extension: byte 0xA7 is -89, -89 >> 4 is -6, and -6 & 0xF is
                // 10, giving 'A'; the low nibble 7 gives '7'.
                hex[2 * i] = HEX_DIGITS[(digest[i] >> 4) & 0xF];
                hex[2 * i + 1] = HEX_DIGITS[digest[i] & 0xF];
            }
            return new String(hex);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected in practice.
            throw new IllegalStateException(e);
        }
    }
}
