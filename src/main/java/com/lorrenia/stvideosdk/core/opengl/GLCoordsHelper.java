package com.lorrenia.stvideosdk.core.opengl;

import android.graphics.Rect;

/**
 * Vertex and texture coordinates for quads drawn as a triangle strip in the order bottom-left,
 * bottom-right, top-left, top-right. Vertices are in NDC (-1..1), texture coordinates in 0..1.
 */
public class GLCoordsHelper {

    public static final float[] DEFAULT_VERTEX_COORDS = {
            -1f, -1f,
            1f, -1f,
            -1f, 1f,
            1f, 1f,
    };

    /**
     * Texture coordinates for GL-rendered textures (frame buffers, camera): t runs bottom-up.
     */
    public static final float[] DEFAULT_TEXTURE_COORDS = {
            0f, 0f,
            1f, 0f,
            0f, 1f,
            1f, 1f,
    };

    /**
     * Texture coordinates for textures uploaded from bitmaps, whose first row is the top.
     */
    public static final float[] TEXTURE_NO_ROTATION = {
            0f, 1f,
            1f, 1f,
            0f, 0f,
            1f, 0f,
    };

    private static float[] quad(float left, float bottom, float right, float top) {
        return new float[]{
                left, bottom,
                right, bottom,
                left, top,
                right, top,
        };
    }

    /**
     * The part of a texture of textureW x textureH that fills a view of viewW x viewH without
     * distortion, centered: the longer side of the texture is cut on both ends. For example a
     * 720x1280 texture on a 720x720 view keeps t from 0.21875 to 0.78125.
     */
    public static float[] getCenterCroppedTextureCoordinates(int textureW, int textureH, int viewW, int viewH) {
        return getCenterCroppedTextureCoordinates(textureW, textureH, viewW, viewH, false, false);
    }

    public static float[] getCenterCroppedTextureCoordinates(int textureW, int textureH, int viewW, int viewH,
                                                             boolean flipHorizontal, boolean flipVertical) {
        return getCenterCroppedTextureCoordinates(textureW, textureH, viewW, viewH, flipHorizontal, flipVertical, false);
    }

    /**
     * With halfTexelInset the crop is moved in by half a texel on each side, so that scaling down
     * for an encoder samples no texel from outside the crop.
     */
    public static float[] getCenterCroppedTextureCoordinates(int textureW, int textureH, int viewW, int viewH,
                                                             boolean flipHorizontal, boolean flipVertical,
                                                             boolean halfTexelInset) {
        float left = 0f, right = 1f, bottom = 0f, top = 1f;
        if (textureW > 0 && textureH > 0 && viewW > 0 && viewH > 0) {
            float textureRatio = (float) textureW / textureH;
            float viewRatio = (float) viewW / viewH;
            if (textureRatio > viewRatio) {
                float cut = (1f - viewRatio / textureRatio) / 2f;
                left = cut;
                right = 1f - cut;
            } else if (textureRatio < viewRatio) {
                float cut = (1f - textureRatio / viewRatio) / 2f;
                bottom = cut;
                top = 1f - cut;
            }
            if (halfTexelInset) {
                left += 0.5f / textureW;
                right -= 0.5f / textureW;
                bottom += 0.5f / textureH;
                top -= 0.5f / textureH;
            }
        }
        if (flipHorizontal) {
            float tmp = left;
            left = right;
            right = tmp;
        }
        if (flipVertical) {
            float tmp = bottom;
            bottom = top;
            top = tmp;
        }
        return quad(left, bottom, right, top);
    }

    /**
     * Turns face rects found in a textureW x textureH frame into the outputW x outputH frame that
     * getCenterCroppedTextureCoordinates draws from it, mirrored as the draw is. Rects are in
     * pixels with y down; they are changed in place, null entries are skipped.
     */
    public static void convertFaceRectCoordinateFormCenterCroppedCoordinates(int textureW, int textureH,
                                                                            int outputW, int outputH,
                                                                            Rect[] faceRects,
                                                                            boolean flipHorizontal,
                                                                            boolean flipVertical) {
        if (faceRects == null || textureW <= 0 || textureH <= 0 || outputW <= 0 || outputH <= 0) {
            return;
        }
        float scale = Math.max((float) outputW / textureW, (float) outputH / textureH);
        float offsetX = (textureW * scale - outputW) / 2f;
        float offsetY = (textureH * scale - outputH) / 2f;
        for (Rect rect : faceRects) {
            if (rect == null) {
                continue;
            }
            int left = Math.round(rect.left * scale - offsetX);
            int right = Math.round(rect.right * scale - offsetX);
            int top = Math.round(rect.top * scale - offsetY);
            int bottom = Math.round(rect.bottom * scale - offsetY);
            if (flipHorizontal) {
                int l = outputW - right;
                right = outputW - left;
                left = l;
            }
            if (flipVertical) {
                int t = outputH - bottom;
                bottom = outputH - top;
                top = t;
            }
            rect.set(left, top, right, bottom);
        }
    }

    /**
     * A copy of the texture coordinates turned by rotation degrees (a multiple of 90, clockwise)
     * about the center and then mirrored.
     */
    public static float[] flipTextureCoords(float[] coords, int rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] result = new float[coords.length];
        int turns = ((rotation / 90) % 4 + 4) % 4;
        for (int i = 0; i + 1 < coords.length; i += 2) {
            float s = coords[i];
            float t = coords[i + 1];
            for (int k = 0; k < turns; k++) {
                float ns = t;
                t = 1f - s;
                s = ns;
            }
            result[i] = flipHorizontal ? 1f - s : s;
            result[i + 1] = flipVertical ? 1f - t : t;
        }
        return result;
    }

    /**
     * The vertices that show contentW x contentH whole and centered in viewW x viewH: the
     * shorter fit leaves bars on two sides.
     */
    public static float[] getCenterInsideVertexCoordinates(int contentW, int contentH, int viewW, int viewH) {
        float x = 1f, y = 1f;
        if (contentW > 0 && contentH > 0 && viewW > 0 && viewH > 0) {
            float contentRatio = (float) contentW / contentH;
            float viewRatio = (float) viewW / viewH;
            if (contentRatio > viewRatio) {
                y = viewRatio / contentRatio;
            } else {
                x = contentRatio / viewRatio;
            }
        }
        return quad(-x, -y, x, y);
    }

    /**
     * The left (or right) part of the view that is ratio of its width.
     */
    public static float[] getHorizontalSplitVertexCoordinates(boolean isLeft, float ratio) {
        return isLeft ? quad(-1f, -1f, -1f + 2f * ratio, 1f) : quad(1f - 2f * ratio, -1f, 1f, 1f);
    }

    /**
     * The top (or bottom) part of the view that is ratio of its height.
     */
    public static float[] getVerticalSplitVertexCoordinates(boolean isTop, float ratio) {
        return isTop ? quad(-1f, 1f - 2f * ratio, 1f, 1f) : quad(-1f, -1f, 1f, -1f + 2f * ratio);
    }

    /**
     * The vertices of a pixel rect (x, y from the top-left) inside an outputW x outputH target.
     */
    public static float[] getPixelRectToNDCVertexCoordinates(int outputW, int outputH, int x, int y, int width, int height) {
        float left = x / (outputW / 2f) - 1f;
        float right = (x + width) / (outputW / 2f) - 1f;
        float top = 1f - y / (outputH / 2f);
        float bottom = 1f - (y + height) / (outputH / 2f);
        return quad(left, bottom, right, top);
    }

    /**
     * Scale "fixed X": the video fills the width of the surfaceW x surfaceH region. A video
     * shorter than the region shrinks the quad's height (see resetVertexCoordinatesFixedX) and
     * keeps the whole texture; a taller one keeps the quad and crops top and bottom here.
     */
    public static float[] getTextureCoordinatesFixedX(int videoW, int videoH, int surfaceW, int surfaceH,
                                                      boolean flipHorizontal, boolean flipVertical) {
        float bottom = 0f, top = 1f;
        if (videoW > 0 && videoH > 0 && surfaceW > 0 && surfaceH > 0) {
            float shownH = (float) surfaceW * videoH / videoW;
            if (shownH > surfaceH) {
                float cut = (1f - surfaceH / shownH) / 2f;
                bottom = cut;
                top = 1f - cut;
            }
        }
        float left = flipHorizontal ? 1f : 0f;
        float right = flipHorizontal ? 0f : 1f;
        if (flipVertical) {
            float tmp = bottom;
            bottom = top;
            top = tmp;
        }
        return quad(left, bottom, right, top);
    }

    /**
     * For "fixed X": when the video at the region's width is lower than the region, the quad's
     * y range is shrunk about its center to the video's height. Changes the array in place.
     */
    public static void resetVertexCoordinatesFixedX(float[] vertexCoords, int videoW, int videoH, int surfaceW, int surfaceH) {
        if (vertexCoords == null || videoW <= 0 || videoH <= 0 || surfaceW <= 0 || surfaceH <= 0) {
            return;
        }
        float shownH = (float) surfaceW * videoH / videoW;
        if (shownH >= surfaceH) {
            return;
        }
        float scale = shownH / surfaceH;
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 1; i < vertexCoords.length; i += 2) {
            minY = Math.min(minY, vertexCoords[i]);
            maxY = Math.max(maxY, vertexCoords[i]);
        }
        float center = (minY + maxY) / 2f;
        for (int i = 1; i < vertexCoords.length; i += 2) {
            vertexCoords[i] = center + (vertexCoords[i] - center) * scale;
        }
    }
}
