/*
 * Draws a texture across the whole viewport, after clearing color, depth and stencil, and blends
 * with premultiplied alpha. Vertex and texture coordinates live in per-instance buffers that
 * callers may overwrite in place. The one-argument drawFrame uses the size last passed to
 * updateViewSize.
 */
package com.lorrenia.stvideosdk.core.opengl;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class SurfaceRender extends AbstractRender {

    private int viewWidth;
    private int viewHeight;
    private FloatBuffer mVertexCoordinateFBuffer = GlUtil.createFloatBuffer(GLCoordsHelper.DEFAULT_VERTEX_COORDS);
    private FloatBuffer mTextureCoordinateFBuffer = GlUtil.createFloatBuffer(GLCoordsHelper.TEXTURE_NO_ROTATION);

    public SurfaceRender() {
        super();
    }

    public void updateViewSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
    }

    public void updateVertexCoordinates(float[] vertexCoordinates) {
        // Writes from index 0 and rewinds so drawing reads the new values. An array longer than
        // the buffer makes put throw.
        mVertexCoordinateFBuffer.position(0);
        mVertexCoordinateFBuffer.put(vertexCoordinates).rewind();
    }

    public void updateTextureCoordinates(float[] textureCoordinates) {
        // Writes at the current position, which stays 0 because every call resets it afterward.
        mTextureCoordinateFBuffer.put(textureCoordinates).position(0);
    }

    public void drawFrame(int textureId) {
        drawFrame(textureId, viewWidth, viewHeight);
    }

    public void drawFrame(int textureId, int width, int height) {
        GlUtil.clearColor();
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glViewport(0, 0, width, height);
        super.drawFrame(textureId, mVertexCoordinateFBuffer, mTextureCoordinateFBuffer);

        GLES20.glDisable(GLES20.GL_BLEND);
    }
}
