/*
 * Turns strings into MD5 hex digests for callers that need a short, fixed-length key.
 */
package com.lorrenia.stvideosdk.core.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

    /**
     * Lower-case hex MD5 of the string's UTF-8 bytes; null for a null string.
     */
    public static String getMD5Str(String str) {
        if (str == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            // An MD5 digest is 16 bytes, so it needs room for 32 hex characters.
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each byte gives two hex digits, high nibble first. The & 0xF drops the sign bits
                // that the shift keeps for negative bytes, so byte 0xA5 (-91) gives "a" and then
                // "5".
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            Logger.e(e);
            return null;
        }
    }
}
