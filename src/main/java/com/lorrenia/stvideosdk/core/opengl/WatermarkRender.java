/*
 * Overlays a bitmap watermark at a pixel rectangle with premultiplied-alpha blending. setWatermark
 * only stores the bitmap and rectangle. draw uploads the bitmap to a texture on the drawing
 * thread, converts the rectangle to normalized device coordinates and draws the quad. The bitmap
 * reference is dropped after one upload attempt, so each setWatermark call leads to at most one
 * upload.
 */
package com.lorrenia.stvideosdk.core.opengl;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class WatermarkRender extends AbstractRender {
    private static FloatBuffer TEXTURE_COORDINATE_BUFFER = GlUtil.createFloatBuffer(GLCoordsHelper.TEXTURE_NO_ROTATION);

    private Rect mWatermarkPos;
    private Bitmap mWatermarkBmp;

    private int mWatermarkTextureId = -1;
    private int mVideoWidth = -1;
    private int mVideoHeight = -1;

    /**
     * This buffer is static, so every instance shares it and uses whichever position was rebuilt
     * last.
     */
    private static FloatBuffer VERTEX_COORDINATE_BUFFER;

    public WatermarkRender() {
        super();
    }

    public void setWatermark(Bitmap bitmap, Rect rect) {
        mWatermarkBmp = bitmap;
        mWatermarkPos = rect;
    }

    public void draw(int viewWidth, int viewHeight) {
        updateWatermarkPosition(viewWidth, viewHeight);
        // Nothing is drawn until an upload has succeeded.
        if (mWatermarkTextureId == -1) {
            return;
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        super.drawFrame(mWatermarkTextureId, VERTEX_COORDINATE_BUFFER, TEXTURE_COORDINATE_BUFFER);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    private void updateWatermarkPosition(int viewWidth, int viewHeight) {
        if (mVideoWidth == viewWidth && mVideoHeight == viewHeight) {
            return;
        }
        if (null != mWatermarkBmp) {
            final int oldLyricTextureId = mWatermarkTextureId;
            mWatermarkTextureId = GlUtil.loadImageTexture(mWatermarkBmp);
            // If an upload fails, the previous texture stays in use. If it succeeds, the previous
            // texture is deleted, so at most one texture is owned at a time.
            if (mWatermarkTextureId == -1) {
                mWatermarkTextureId = oldLyricTextureId;
            } else if (oldLyricTextureId != -1) {
                GLES20.glDeleteTextures(1, new int[]{oldLyricTextureId}, 0);
            }
            mWatermarkBmp = null;
        }

        //将水印位置像素坐标系转化为OpenGL坐标系并构建矩阵
        final float left = mWatermarkPos.left / (viewWidth / 2f) - 1;
        final float right = mWatermarkPos.right / (viewWidth / 2f) - 1;
        final float top = 1 - mWatermarkPos.top / (viewHeight / 2f);
        final float bottom = 1 - mWatermarkPos.bottom / (viewHeight / 2f);
        VERTEX_COORDINATE_BUFFER = GlUtil.createFloatBuffer(new float[]{
                left, bottom,
                right, bottom,
                left, top,
                right, top,
        });
    }

    @Override
    public void release() {
        if (mWatermarkTextureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{mWatermarkTextureId}, 0);
            mWatermarkTextureId = -1;
        }
        super.release();
    }
}
