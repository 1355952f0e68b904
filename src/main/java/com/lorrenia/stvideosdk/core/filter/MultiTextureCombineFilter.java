/*
 * Sends two image IDs plus a quad's eight vertex and eight texture coordinates to the native
 * filter under type 5150, command 104, as one comma-separated string. All three changeFilter
 * overrides return false, so setFilterArgs is the only way to configure it. The static
 * buildFilterArgs can also be used on its own to produce the same string.
 */
package com.lorrenia.stvideosdk.core.filter;

import java.util.Locale;

/**
 * 多纹理片段融合滤镜
 */

public class MultiTextureCombineFilter extends AbsFilter {
    public static final int TYPE_A = 5150;
    /**
     *
     * 根据type定义相应的ID
     */
    public static final int TYPE_B_SET_FILTER_ARGS = 104;

    public MultiTextureCombineFilter() {
        super();
    }

    @Override
    public boolean changeFilter(FilterParam filterParam) {
        return false;
    }

    @Override
    public boolean changeFilter(String filterConfigJsonPath) {
        return false;
    }

    @Override
    public boolean changeFilter(String filterPath, float intensity) {
        return false;
    }


    /**
     * 设置两个纹理的图片ID及其顶点坐标和纹理坐标
     */
    public void setFilterArgs(int filterImageIDOfTextureA, int filterImageIDOfTextureB, float[] vertexCoordinates, float[] textureCoordiates) {
        // The string is built first, so a short array throws before any command reaches the native
        // side.
        String filterArgs = buildFilterArgs(filterImageIDOfTextureA, filterImageIDOfTextureB, vertexCoordinates, textureCoordiates);
        applyFilterArgs(TYPE_A, TYPE_B_SET_FILTER_ARGS, filterArgs);
    }

    /**
     * vertexCoordinate.length 至少为8
     * textureCoordinate.length 至少为8
     * 只使用各自的前8个值
     */
    public static String buildFilterArgs(int filterImageIDOfTextureA, int filterImageIDOfTextureB, float[] vertexCoordinates, float[] texturoCoordinates) {
        // Arrays shorter than 8 throw IllegalArgumentException; a null array fails earlier with a
        // NullPointerException on length.
        if(vertexCoordinates.length < 8 ||  texturoCoordinates.length < 8) {
            throw new IllegalArgumentException("vertexCoordinates and textureCoordinates must have at least 8 elements");
        }

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(filterImageIDOfTextureA);
        stringBuilder.append(',');
        stringBuilder.append(filterImageIDOfTextureB);
        // Only indices 0 to 7 are read, so any extra values are ignored.
        for (int i = 0; i < 8; i ++) {
            stringBuilder.append(',');
            // Each value uses six decimals with Locale.US, so -1 becomes "-1.000000" and the
            // decimal point never turns into a comma.
            stringBuilder.append(String.format(Locale.US, "%.6f", vertexCoordinates[i]));
        }

        for (int i = 0; i < 8; i ++) {
            stringBuilder.append(',');
            stringBuilder.append(String.format(Locale.US, "%.6f", texturoCoordinates[i]));
        }

        // The result has 18 fields, e.g. "3,4," followed by 8 vertex values, then 8 texture
        // values.
        return stringBuilder.toString();
    }
}
