/*
 * Draws a texture through a chosen texture unit, optionally confined to a pixel rectangle, with
 * premultiplied-alpha blending. setTextureLayer records the unit and rectangle and raises a flag.
 * The next drawFrame then clamps the rectangle to that view size and rebuilds the vertex quad
 * once. Until that happens, the shared full-screen quad is used.
 */
package com.lorrenia.stvideosdk.core.opengl;

import android.graphics.Rect;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class TextureLayerXDrawer extends TextureDrawer {

    private int mActiveTextureLayer = GLES20.GL_TEXTURE0;
    private boolean isNeedUpdate = false;
    private Rect mRenderPosition;
    private FloatBuffer mVertexCoordinateFBuffer = VERTEX_COORDS_BUFFER;

    public TextureLayerXDrawer() {
        super();
    }

    public void setTextureLayer(int layer, Rect position) {
        // A unit outside GL_TEXTURE0 to GL_TEXTURE31 is ignored, leaving the unit, position and
        // flag unchanged.
        if (layer < GLES20.GL_TEXTURE0 || layer > GLES20.GL_TEXTURE31) {
            return;
        }
        mActiveTextureLayer = layer;
        mRenderPosition = position;
        isNeedUpdate = true;
    }

    @Override
    protected void bindTexture(int textureId) {
        GLES20.glActiveTexture(mActiveTextureLayer);                        // 指定纹理层
        GLES20.glBindTexture(mTextureTarget, textureId);                    // 将纹理ID绑定到当前激活的纹理上
        // The sampler uniform takes a unit index, not the enum value: GL_TEXTURE2 gives 2.
        GLES20.glUniform1i(mUTextureLoc, mActiveTextureLayer - GLES20.GL_TEXTURE0);    // 指定纹理单元为第mActiveTextureLayer层
    }

    @Override
    public void drawFrame(int textureId, int viewWidth, int viewHeight) {
        // Vertices are rebuilt only after setTextureLayer, so later view size changes keep the
        // quad built for the earlier size.
        if (isNeedUpdate) {
            updateVertex(viewWidth, viewHeight);
            isNeedUpdate = false;
        }

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        super.drawFrame(textureId, mVertexCoordinateFBuffer, mTextureCoordinateFBuffer);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    private void updateVertex(int viewWidth, int viewHeight) {
        // With a null position the previous quad stays in use, which is full-screen at first.
        if (null == mRenderPosition) return;

        // Clamps the caller's Rect in place to the view. With a view 1080 wide, left -10 becomes 0
        // and right 2000 becomes 1080.
        mRenderPosition.left = Math.min(Math.max(0, mRenderPosition.left), viewWidth);
        mRenderPosition.top = Math.min(Math.max(0, mRenderPosition.top), viewHeight);
        mRenderPosition.right = Math.max(0, Math.min(viewWidth, mRenderPosition.right));
        mRenderPosition.bottom = Math.max(0, Math.min(viewHeight, mRenderPosition.bottom));

        //将渲染位置像素坐标系转化为OpenGL坐标系并构建矩阵
        final float left = mRenderPosition.left / (viewWidth / 2f) - 1;
        final float right = mRenderPosition.right / (viewWidth / 2f) - 1;
        final float top = 1 - mRenderPosition.top / (viewHeight / 2f);
        final float bottom = 1 - mRenderPosition.bottom / (viewHeight / 2f);
        // Corner order is bottom-left, bottom-right, top-left, top-right. Pixel x maps as
        // x/(w/2)-1 and pixel y as 1-y/(h/2).
        mVertexCoordinateFBuffer = GlUtil.createFloatBuffer(new float[]{
                left, bottom,
                right, bottom,
                left, top,
                right, top,
        });
    }

}
