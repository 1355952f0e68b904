package com.lorrenia.stvideosdk.core.opengl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.lorrenia.stvideosdk.core.utils.Logger;

/**
 * The external (OES) texture that a camera or decoder fills through a SurfaceTexture, and the
 * drawer that copies its frames into a 2D frame buffer. Create it on the GL thread that will draw:
 * frame-available calls arrive on that thread's looper.
 */
public class ClzPreviewTexture extends AbstractRender {
    private static final String FRAGMENT_SHADER_EXT =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES uTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(uTexture, vTextureCoord);\n" +
            "}\n";

    public interface WhenFrameAvailableListener {
        void whenFrameAvailable(ClzPreviewTexture previewTexture);
    }

    private final int mOESTextureId;
    private final SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private final float[] mTransformMatrix = new float[16];
    private final java.nio.FloatBuffer mVertexBuffer = GlUtil.createFloatBuffer(GLCoordsHelper.DEFAULT_VERTEX_COORDS);
    private final java.nio.FloatBuffer mTextureBuffer = GlUtil.createFloatBuffer(GLCoordsHelper.DEFAULT_TEXTURE_COORDS);
    private STFrameBuffer mOwnFrameBuffer;
    private STTimestampRender mTimestampRender;

    private int mInputWidth;
    private int mInputHeight;
    private int mTextureWidth;
    private int mTextureHeight;
    private boolean mIsReleased = false;

    public ClzPreviewTexture(final WhenFrameAvailableListener listener) {
        mTextureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        mFragmentShader = FRAGMENT_SHADER_EXT;
        mTexMatrix = mTransformMatrix;
        android.opengl.Matrix.setIdentityM(mTransformMatrix, 0);

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mOESTextureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mOESTextureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

        mSurfaceTexture = new SurfaceTexture(mOESTextureId);
        if (listener != null) {
            Looper looper = Looper.myLooper();
            SurfaceTexture.OnFrameAvailableListener frameListener = surfaceTexture -> {
                if (!mIsReleased) {
                    listener.whenFrameAvailable(ClzPreviewTexture.this);
                }
            };
            if (looper != null) {
                mSurfaceTexture.setOnFrameAvailableListener(frameListener, new Handler(looper));
            } else {
                mSurfaceTexture.setOnFrameAvailableListener(frameListener);
            }
        }
    }

    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    public synchronized Surface getSurface() {
        if (mSurface == null) {
            mSurface = new Surface(mSurfaceTexture);
        }
        return mSurface;
    }

    /**
     * The producer's frame size (inputWidth x inputHeight, e.g. a landscape camera preview) and
     * the upright texture size it is drawn to. When one is landscape and the other portrait the
     * frame is turned by 90 degrees while drawing.
     */
    public void updateSize(int inputWidth, int inputHeight, int textureWidth, int textureHeight) {
        mInputWidth = inputWidth;
        mInputHeight = inputHeight;
        mTextureWidth = textureWidth;
        mTextureHeight = textureHeight;
        if (inputWidth > 0 && inputHeight > 0) {
            mSurfaceTexture.setDefaultBufferSize(inputWidth, inputHeight);
        }
    }

    /**
     * Latches the newest frame, which also drops it when nothing is drawn.
     */
    public void updateTexImage() {
        updateTexImage(null);
    }

    /**
     * Latches the newest frame and, when transformMatrix is given, copies its transform there.
     */
    public void updateTexImage(float[] transformMatrix) {
        if (mIsReleased) {
            return;
        }
        try {
            mSurfaceTexture.updateTexImage();
            mSurfaceTexture.getTransformMatrix(mTransformMatrix);
            if (transformMatrix != null) {
                System.arraycopy(mTransformMatrix, 0, transformMatrix, 0, Math.min(16, transformMatrix.length));
            }
        } catch (RuntimeException e) {
            Logger.e("ClzPreviewTexture updateTexImage error", e);
        }
    }

    /**
     * Draws the newest frame, upright, into a textureWidth x textureHeight frame buffer of its
     * own and returns that buffer's texture.
     */
    public int drawFrame(int textureWidth, int textureHeight, boolean isGLFinish, boolean isNeedFlush) {
        if (mOwnFrameBuffer == null) {
            mOwnFrameBuffer = new STFrameBuffer();
        }
        return drawFrame(mOwnFrameBuffer, textureWidth, textureHeight, isGLFinish, isNeedFlush);
    }

    /**
     * Draws into the given frame buffer and returns its texture.
     */
    public int drawFrame(STFrameBuffer frameBuffer, int textureWidth, int textureHeight,
                         boolean isGLFinish, boolean isNeedFlush) {
        drawFrame(frameBuffer, textureWidth, textureHeight, textureWidth, textureHeight, isGLFinish, isNeedFlush, false);
        return frameBuffer != null ? frameBuffer.mOutputTextureId : -1;
    }

    /**
     * Draws the newest frame into a renderWidth x renderHeight frame buffer, center-cropped from
     * the textureWidth x textureHeight upright frame. Another GL context reads the buffer: with
     * isGLFinish the draw is waited for, else with isNeedFlush it is flushed (needed when no
     * read-back follows on this thread). With drawTimestamp the current time is written on it.
     */
    public void drawFrame(STFrameBuffer frameBuffer, int textureWidth, int textureHeight,
                          int renderWidth, int renderHeight, boolean isGLFinish, boolean isNeedFlush,
                          boolean drawTimestamp) {
        if (mIsReleased || frameBuffer == null) {
            return;
        }
        updateTexImage(null);
        if (renderWidth <= 0 || renderHeight <= 0) {
            return;
        }
        frameBuffer.init(renderWidth, renderHeight);
        frameBuffer.bindFrameBuffer();
        GLES20.glViewport(0, 0, renderWidth, renderHeight);

        float[] coords = GLCoordsHelper.getCenterCroppedTextureCoordinates(textureWidth, textureHeight,
                renderWidth, renderHeight);
        if (isTurned()) {
            coords = GLCoordsHelper.flipTextureCoords(coords, 90, false, false);
        }
        mTextureBuffer.position(0);
        mTextureBuffer.put(coords).position(0);
        drawFrame(mOESTextureId, mVertexBuffer, mTextureBuffer);

        if (drawTimestamp) {
            if (mTimestampRender == null) {
                mTimestampRender = new STTimestampRender();
                mTimestampRender.initInGL(renderWidth, renderHeight);
            }
            mTimestampRender.drawFrame();
        }
        frameBuffer.unbindFrameBuffer();

        if (isGLFinish) {
            GLES20.glFinish();
        } else if (isNeedFlush) {
            GLES20.glFlush();
        }
    }

    private boolean isTurned() {
        if (mInputWidth <= 0 || mInputHeight <= 0 || mTextureWidth <= 0 || mTextureHeight <= 0) {
            return false;
        }
        return (mInputWidth > mInputHeight) != (mTextureWidth > mTextureHeight);
    }

    @Override
    public void release() {
        release(false);
    }

    /**
     * Frees the texture, its drawer and buffers. With releaseSurfaceTextureFirst the
     * SurfaceTexture goes first, so that its producer (the camera) stops sending frames at once.
     */
    public void release(boolean releaseSurfaceTextureFirst) {
        if (mIsReleased) {
            return;
        }
        mIsReleased = true;
        if (releaseSurfaceTextureFirst) {
            releaseSurfaceTexture();
        }
        super.release();
        if (mOwnFrameBuffer != null) {
            mOwnFrameBuffer.releaseFrameBuffer(true);
            mOwnFrameBuffer = null;
        }
        if (mTimestampRender != null) {
            mTimestampRender.release();
            mTimestampRender = null;
        }
        GlUtil.releaseTexture(mOESTextureId);
        if (!releaseSurfaceTextureFirst) {
            releaseSurfaceTexture();
        }
    }

    private void releaseSurfaceTexture() {
        mSurfaceTexture.setOnFrameAvailableListener(null);
        synchronized (this) {
            if (mSurface != null) {
                mSurface.release();
                mSurface = null;
            }
        }
        mSurfaceTexture.release();
    }
}
