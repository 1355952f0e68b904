/*
 * Copies a texture into its own frame buffer with a TextureDrawer, then plots each face's key
 * points on top as 6-pixel green dots and returns the frame buffer's texture. toNDC turns each
 * face's x, y array into clip-space pairs with y flipped. The point program is compiled on the
 * first draw, so drawFrame and release need a current GL context.
 */
package com.lorrenia.stvideosdk.core.opengl;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.List;

/**
 * Debug view of face detection: copies a frame into a frame buffer of its own and draws the face
 * key points on it as dots.
 */
public class FacePointRenderWrapper {
    /**
     * Points given in 0..1 of the frame; any other type means pixels of coordWidth x coordHeight.
     */
    public static final int COORD_TYPE_NORMALIZED = 1;

    private static final String POINT_VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    gl_PointSize = 6.0;\n" +
            "}\n";
    private static final String POINT_FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "void main() {\n" +
            "    gl_FragColor = vec4(0.0, 1.0, 0.0, 1.0);\n" +
            "}\n";

    private final STFrameBuffer mFrameBuffer = new STFrameBuffer();
    private final TextureDrawer mTextureDrawer = new TextureDrawer();
    private int mPointProgram = 0;
    private int mPointPositionLoc = -1;

    public FacePointRenderWrapper() {
        mTextureDrawer.updateTextureCoordinates(GLCoordsHelper.DEFAULT_TEXTURE_COORDS);
    }

    /**
     * Returns the texture with the points drawn on, or the input texture when nothing can be
     * drawn.
     */
    public int drawFrame(int textureId, int width, int height, int faceNum, List<float[]> facePoints,
                         int coordType, int coordWidth, int coordHeight) {
        // Invalid size, a null list or a failed frame buffer init all hand back the input texture
        // untouched.
        if (width <= 0 || height <= 0 || facePoints == null || !mFrameBuffer.init(width, height)) {
            return textureId;
        }
        if (mPointProgram == 0) {
            // Compiled once; if createProgram yields 0 it is retried on each call, and meanwhile
            // the frame is still copied without dots.
            mPointProgram = AbstractRender.createProgram(POINT_VERTEX_SHADER, POINT_FRAGMENT_SHADER);
            mPointPositionLoc = GLES20.glGetAttribLocation(mPointProgram, "aPosition");
        }
        mFrameBuffer.bindFrameBuffer();
        mTextureDrawer.drawFrame(textureId, width, height);
        if (mPointProgram != 0) {
            GLES20.glUseProgram(mPointProgram);
            // Taking the minimum keeps a faceNum larger than the list from indexing past its end;
            // a zero or negative faceNum draws no dots.
            int count = Math.min(faceNum, facePoints.size());
            for (int i = 0; i < count; i++) {
                float[] ndc = toNDC(facePoints.get(i), coordType, coordWidth, coordHeight);
                if (ndc == null) {
                    continue;
                }
                // A new buffer is made for every face on every frame; each float pair becomes one
                // point.
                FloatBuffer buffer = GlUtil.createFloatBuffer(ndc);
                GLES20.glVertexAttribPointer(mPointPositionLoc, 2, GLES20.GL_FLOAT, false, 0, buffer);
                GLES20.glEnableVertexAttribArray(mPointPositionLoc);
                GLES20.glDrawArrays(GLES20.GL_POINTS, 0, ndc.length / 2);
                GLES20.glDisableVertexAttribArray(mPointPositionLoc);
            }
            GLES20.glUseProgram(0);
        }
        mFrameBuffer.unbindFrameBuffer();
        return mFrameBuffer.mOutputTextureId;
    }

    /**
     * x, y pairs with y down turned into NDC pairs with y up.
     */
    static float[] toNDC(float[] points, int coordType, int coordWidth, int coordHeight) {
        if (points == null || points.length < 2) {
            return null;
        }
        boolean normalized = coordType == COORD_TYPE_NORMALIZED;
        if (!normalized && (coordWidth <= 0 || coordHeight <= 0)) {
            return null;
        }
        // An odd length drops the last value: 5 floats give 4, i.e. 2 points.
        float[] ndc = new float[points.length / 2 * 2];
        for (int i = 0; i < ndc.length; i += 2) {
            float x = normalized ? points[i] : points[i] / coordWidth;
            float y = normalized ? points[i + 1] : points[i + 1] / coordHeight;
            // Example: pixel point (180, 320) in a 720x1280 frame gives x 0.25, y 0.25, then NDC
            // (-0.5, 0.5), the upper-left quarter.
            ndc[i] = x * 2f - 1f;
            ndc[i + 1] = 1f - y * 2f;
        }
        return ndc;
    }

    public void release() {
        mFrameBuffer.releaseFrameBuffer(true);
        mTextureDrawer.release();
        // The program id is reset to 0, so a later drawFrame compiles it again.
        if (mPointProgram != 0) {
            GLES20.glDeleteProgram(mPointProgram);
            mPointProgram = 0;
        }
    }
}
