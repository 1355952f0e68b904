package com.lorrenia.starmaker.ffmpeg.util;

public class StringUtils {

    /**
     * True for null, empty, or whitespace-only text.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }
}
