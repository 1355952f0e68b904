/*
 * Declares three native routines backed by the library loaded in the static initializer, which
 * runs before any of them can be called. It also offers plain Java conversions between byte arrays
 * and hex strings.
 */
package com.jalbetec.utils;

/**
 * @hide
 */
public class AppSecretDecryptor {

    static {
        MediaStreamAudioUtils.loadMediaCoreLibraryOnce();
    }

    public static native byte[] nativeDecryptToBytes(String hex);

    public static native String nativeDecryptToString(String hex);

    public static native byte[] nativeXorDecryptBytes(byte[] input);

    /**
     * 将十六进制字节数组转换为十六进制字符串
     * @param bytes 十六进制字节数组
     * @return 十六进制字符串
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        
        // Each byte becomes two lowercase digits. Masking with 0xFF stops sign extension, so byte
        // -1 gives "ff" rather than a longer string. Null or empty input returns null.
        StringBuilder hexString = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hexString.append(String.format("%02x", b & 0xFF));
        }
        return hexString.toString();
    }

    /**
     * 将十六进制字符串转换为字节数组
     * @param hex 十六进制字符串
     * @return 字节数组
     */
    public static byte[] hexStringToBytes(String hex) {
        if (hex == null || hex.isEmpty()) {
            return null;
        }
        
        // Null, empty, odd-length or non-hex input returns null. Both letter cases are accepted,
        // so "0aFF" gives bytes 0x0a and 0xff.
        int len = hex.length();
        if (len % 2 != 0) {
            return null;
        }
        
        byte[] bytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            int digit1 = Character.digit(hex.charAt(i), 16);
            int digit2 = Character.digit(hex.charAt(i + 1), 16);
            if (digit1 < 0 || digit2 < 0) {
                return null;
            }
            bytes[i / 2] = (byte) ((digit1 << 4) | digit2);
        }
        return bytes;
    }
}
