/*
 * Draws a texture over the full viewport. The full-screen vertex buffer is static, so every
 * instance and subclass shares it. Texture coordinates are per instance, and
 * updateTextureCoordinates overwrites them in place.
 */
package com.lorrenia.stvideosdk.core.opengl;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class TextureDrawer extends AbstractRender {

    protected final static FloatBuffer VERTEX_COORDS_BUFFER = GlUtil.createFloatBuffer(GLCoordsHelper.DEFAULT_VERTEX_COORDS);

    protected FloatBuffer mTextureCoordinateFBuffer = GlUtil.createFloatBuffer(GLCoordsHelper.TEXTURE_NO_ROTATION);

    public void updateTextureCoordinates(float[] textureCoordinates) {
        mTextureCoordinateFBuffer.put(textureCoordinates).position(0);
    }

    public void drawFrame(int textureId, int viewWidth, int viewHeight) {
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        super.drawFrame(textureId, VERTEX_COORDS_BUFFER, mTextureCoordinateFBuffer);
    }
}
