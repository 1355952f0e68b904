/*
 * Converts configuration names into the numeric codes, as strings, that the filters pass on. Both
 * tables are filled once at class load, and each getter is a plain map lookup with no fallback, so
 * callers receive null for any name not listed.
 */
package com.lorrenia.stvideosdk.core.filter;

import java.util.HashMap;

public class FilterArgUtil {

    /**
     * Blend mode names to code strings; lookups are case-sensitive, so "Normal" would not match
     * "normal".
     */
    private static HashMap<String, String> S_BLEND_TYPE_MAP = new HashMap<>();
    static {
        // 正常
        S_BLEND_TYPE_MAP.put("normal","0");
        // 正片叠底
        S_BLEND_TYPE_MAP.put("multiply","1");
        // 正片叠底黑白
        S_BLEND_TYPE_MAP.put("multiply_and_gray","2");

        // 滤色
        S_BLEND_TYPE_MAP.put("screen","3");
        // 黑白
        S_BLEND_TYPE_MAP.put("gray","4");
        // 柔光
        S_BLEND_TYPE_MAP.put("softlight","5");
        // 叠加
        S_BLEND_TYPE_MAP.put("overlay","6");
        S_BLEND_TYPE_MAP.put("lipNormal","8");
        S_BLEND_TYPE_MAP.put("lipYC","9");
        S_BLEND_TYPE_MAP.put("videoMix", "10");
    }

    /**
     * GIF algorithm names to code strings: the GifTriangles entries map to 1 through 20, the
     * GifScene entries to 1001 through 1004, and the face-part entries to 501 through 505.
     */
    private static HashMap<String, String> S_GIF_ALGORITHM_TYPE_MAP = new HashMap<>();
    static {
        S_GIF_ALGORITHM_TYPE_MAP.put("GifTriangles_01", "1");
        S_GIF_ALGORITHM_TYPE_MAP.put("GifTriangles_02", "2");
        S_GIF_ALGORITHM_TYPE_MAP.put("GifTriangles_03", "3");
        S_GIF_ALGORITHM_TYPE_MAP.put("GifTriangles_04", "4");
        S_GIF_ALGORITHM_TYPE_MAP.put("GifTriangles_05", "5");
        S_GIF_ALGORITHM_TYPE_MAP.put("GifTriangles_06", "6");
        S_GIF_ALGORITHM_TYPE_MAP.put("GifTriangles_07", "7");
        S_GIF_ALGORITHM_TYPE_MAP.put("GifTriangles_08", "8");
        S_GIF_ALGORITHM_TYPE_MAP.put("GifTriangles_09", "9");
        S_GIF_ALGORITHM_TYPE_MAP.put("GifTriangles_10", "10");
        S_GIF_ALGORITHM_TYPE_MAP.put("GifTriangles_11", "11");
        S_GIF_ALGORITHM_TYPE_MAP.put("GifTriangles_12", "12");
        S_GIF_ALGORITHM_TYPE_MAP.put("GifTriangles_13", "13");
        S_GIF_ALGORITHM_TYPE_MAP.put("GifTriangles_14", "14");
        S_GIF_ALGORITHM_TYPE_MAP.put("GifTriangles_15", "15");
        S_GIF_ALGORITHM_TYPE_MAP.put("GifTriangles_16", "16");
        S_GIF_ALGORITHM_TYPE_MAP.put("GifTriangles_17", "17");
        S_GIF_ALGORITHM_TYPE_MAP.put("GifTriangles_18", "18");
        S_GIF_ALGORITHM_TYPE_MAP.put("GifTriangles_19", "19");
        S_GIF_ALGORITHM_TYPE_MAP.put("GifTriangles_20", "20");

        S_GIF_ALGORITHM_TYPE_MAP.put("GifScene_01", "1001");
        S_GIF_ALGORITHM_TYPE_MAP.put("GifScene_02", "1002");
        S_GIF_ALGORITHM_TYPE_MAP.put("GifScene_03", "1003");
        S_GIF_ALGORITHM_TYPE_MAP.put("GifScene_04", "1004");

        S_GIF_ALGORITHM_TYPE_MAP.put("GifEye", "501");
        S_GIF_ALGORITHM_TYPE_MAP.put("GifEyebrow", "502");
        S_GIF_ALGORITHM_TYPE_MAP.put("GifEyebrowReplace", "503");
        S_GIF_ALGORITHM_TYPE_MAP.put("GifUpperlip", "504");
        S_GIF_ALGORITHM_TYPE_MAP.put("GifLowerlip", "505");
    }

    /**
     * Returns null for an unknown or null blend name, so callers must check before using the code.
     */
    public static String getBlendType(String blendType) {
        return S_BLEND_TYPE_MAP.get(blendType);
    }

    /**
     * Returns null for an unknown or null algorithm name; e.g. "GifScene_02" gives "1002".
     */
    public static String getAlgorithmType(String algorithmType) {
        return S_GIF_ALGORITHM_TYPE_MAP.get(algorithmType);
    }
}
