/*
 * Builds coordinate strings for drawing a picture into the left, right, top or bottom part of a
 * split output. The four public methods only fix the side and pass through to two private
 * builders. Each builder picks vertex and texture coordinates from GLCoordsHelper by scale type,
 * then joins all vertex values and then all texture values into one comma-separated string. Scale
 * type 0 keeps the default texture mapping, 1 takes centre-cropped texture coordinates sized to
 * the part, and 2 rescales the vertices and computes matching texture coordinates.
 */
package com.lorrenia.stvideosdk.core.filter;

import com.lorrenia.stvideosdk.core.opengl.GLCoordsHelper;
import com.lorrenia.stvideosdk.core.utils.Logger;

public class CombineCoordinatesUtils {
    /**
     * Coordinates for the left part; the right part's method differs only in the side flag.
     */
    public static String getLeftCoordinatesStr(float ratio,
                                               int scaleType,
                                               int videoWidth,
                                               int videoHeight,
                                               int outputWidth,
                                               int outputHeight) {
        return getLeftRightCoordinatesStr(true, ratio, scaleType, videoWidth, videoHeight, outputWidth, outputHeight);
    }

    public static String getRightCoordinatesStr(float ratio,
                                                int scaleType,
                                                int videoWidth,
                                                int videoHeight,
                                                int outputWidth,
                                                int outputHeight) {
        return getLeftRightCoordinatesStr(false, ratio, scaleType, videoWidth, videoHeight, outputWidth, outputHeight);
    }

    /**
     * @param isLeft true: left false:right
     * @param scaleType 0: center, 1: center crop, 2: center fit
     */
    private static String getLeftRightCoordinatesStr(boolean isLeft,
                                                     float ratio,
                                                     int scaleType,
                                                     int videoWidth,
                                                     int videoHeight,
                                                     int outputWidth,
                                                     int outputHeight) {
        float[] vertexCoordinates;
        float[] textureCoordinates;
        // Every branch takes the split vertices for the chosen side and ratio; only the texture
        // mapping, and for type 2 the vertices too, depend on the scale type.
        if (scaleType == 0) {
            vertexCoordinates = GLCoordsHelper.getHorizontalSplitVertexCoordinates(isLeft, ratio);
            // A copy of the shared default array, so the result is not the constant itself.
            textureCoordinates = GLCoordsHelper.DEFAULT_TEXTURE_COORDS.clone();
        } else if (scaleType == 1) {
            vertexCoordinates = GLCoordsHelper.getHorizontalSplitVertexCoordinates(isLeft, ratio);
            // Width of the part in pixels, truncated: an output 1081 wide with ratio 0.5 gives
            // 540.5, kept as 540. The same ratio sizes the part whether isLeft is true or false.
            int halfWidth = (int) (outputWidth * ratio);
            // 计算顶点对应的纹理坐标
            textureCoordinates = GLCoordsHelper.getCenterCroppedTextureCoordinates(
                    videoWidth,
                    videoHeight,
                    halfWidth,
                    outputHeight
            );
        } else if (scaleType == 2) {
            vertexCoordinates = GLCoordsHelper.getHorizontalSplitVertexCoordinates(isLeft, ratio);
            // The next call keeps no result, so its rescaling reaches the output only through the
            // vertex array passed in, before that array is serialised below.
            int halfWidth = (int) (outputWidth * ratio);
            // 先将顶点坐标根据实际的Surface宽、高比例重新计算
            GLCoordsHelper.resetVertexCoordinatesFixedX(vertexCoordinates, videoWidth, videoHeight, halfWidth, outputHeight);
            // 计算顶点对应的纹理坐标
            textureCoordinates = GLCoordsHelper.getTextureCoordinatesFixedX(videoWidth, videoHeight, halfWidth, outputHeight, false, false);
        } else {
            // Any scale type other than 0, 1 or 2 is rejected here, before any string is built.
            throw new IllegalArgumentException("the scale type is not support!");
        }

        StringBuilder vertexCoordinatesStringBuilder = new StringBuilder();
        StringBuilder textureCoordinatesStringBuilder = new StringBuilder();
        // Both arrays are read up to the vertex array's length, so the texture array needs at
        // least as many values.
        for (int index = 0; index < vertexCoordinates.length; index++) {
            vertexCoordinatesStringBuilder.append(vertexCoordinates[index]).append(",");
            textureCoordinatesStringBuilder.append(textureCoordinates[index]).append(",");
        }
        // Vertex values come first, then texture values: vertices {-1.0, 1.0} and texture {0.0,
        // 1.0} give "-1.0,1.0,0.0,1.0" once the trailing comma is cut.
        vertexCoordinatesStringBuilder.append(textureCoordinatesStringBuilder);
        String coordinatesStr = vertexCoordinatesStringBuilder.toString();
        // Drops the final comma; with an empty vertex array the end index would be -1 and
        // substring would throw.
        coordinatesStr = coordinatesStr.substring(0, coordinatesStr.length() - 1);
        Logger.e("coordinatesStr = " + coordinatesStr);
        return coordinatesStr;
    }

    /**
     * Coordinates for the top part; the bottom part's method differs only in the side flag.
     */
    public static String getTopCoordinatesStr(float ratio,
                                              int scaleType,
                                              int videoWidth,
                                              int videoHeight,
                                              int outputWidth,
                                              int outputHeight) {
        return getTopBottomCoordinatesStr(true, ratio, scaleType, videoWidth, videoHeight, outputWidth, outputHeight);
    }

    public static String getBottomCoordinatesStr(float ratio,
                                                 int scaleType,
                                                 int videoWidth,
                                                 int videoHeight,
                                                 int outputWidth,
                                                 int outputHeight) {
        return getTopBottomCoordinatesStr(false, ratio, scaleType, videoWidth, videoHeight, outputWidth, outputHeight);
    }

    /**
     * @param isTop true: top false:bottom
     * @param scaleType 0: center, 1: center crop, 2: center fit
     */
    private static String getTopBottomCoordinatesStr(boolean isTop,
                                                     float ratio,
                                                     int scaleType,
                                                     int videoWidth,
                                                     int videoHeight,
                                                     int outputWidth,
                                                     int outputHeight) {
        float[] vertexCoordinates;
        float[] textureCoordinates;
        if (scaleType == 0) {
            vertexCoordinates = GLCoordsHelper.getVerticalSplitVertexCoordinates(isTop, ratio);
            textureCoordinates = GLCoordsHelper.DEFAULT_TEXTURE_COORDS.clone();
        } else if (scaleType == 1) {
            vertexCoordinates = GLCoordsHelper.getVerticalSplitVertexCoordinates(isTop, ratio);
            // Here the part spans the full output width and the ratio's share of the height, e.g.
            // 1920 high at ratio 0.5 gives 960.
            textureCoordinates = GLCoordsHelper.getCenterCroppedTextureCoordinates(videoWidth, videoHeight, outputWidth, (int) (outputHeight * ratio));
        } else if (scaleType == 2) {
            vertexCoordinates = GLCoordsHelper.getVerticalSplitVertexCoordinates(isTop, ratio);
            // Height of the part, truncated to int, used both to rescale the vertices and to
            // compute the texture coordinates.
            int halfHeight = (int) (outputHeight * ratio);
            // 先将顶点坐标根据实际的Surface宽、高比例重新计算
            GLCoordsHelper.resetVertexCoordinatesFixedX(vertexCoordinates, videoWidth, videoHeight, outputWidth, halfHeight);
            // 计算顶点对应的纹理坐标
            textureCoordinates = GLCoordsHelper.getTextureCoordinatesFixedX(videoWidth, videoHeight, outputWidth, halfHeight, false, false);
        } else {
            throw new IllegalArgumentException("the scale type is not support!");
        }

        StringBuilder vertexCoordinatesStringBuilder = new StringBuilder();
        StringBuilder textureCoordinatesStringBuilder = new StringBuilder();
        for (int index = 0; index < vertexCoordinates.length; index++) {
            vertexCoordinatesStringBuilder.append(vertexCoordinates[index]).append(",");
            textureCoordinatesStringBuilder.append(textureCoordinates[index]).append(",");
        }
        // Same serialisation as the left and right builder: vertex values, then texture values,
        // comma-joined with the trailing comma removed.
        vertexCoordinatesStringBuilder.append(textureCoordinatesStringBuilder);
        String coordinatesStr = vertexCoordinatesStringBuilder.toString();
        coordinatesStr = coordinatesStr.substring(0, coordinatesStr.length() - 1);
        Logger.e("coordinatesStr = " + coordinatesStr);
        return coordinatesStr;
    }
}
