/*
 * Draws a lyric text texture as a blended quad at a fixed pixel rectangle over the video. The
 * constructor reads that rectangle and a text renderer from the lyric config. Whenever the view
 * size changes, draw rebuilds the texture and the quad vertices, then blends the texture onto the
 * current framebuffer. The text renderer is given the same texture ID. updateTextTime passes the
 * playback time on to that renderer. Without a text config, nothing is ever drawn.
 */
package com.lorrenia.stvideosdk.core.opengl;

import android.graphics.Rect;
import android.opengl.GLES20;

import com.lorrenia.stvideosdk.core.view.text.STVideoAbsLyricRender;
import com.lorrenia.stvideosdk.core.view.text.STVideoLyricInfo;
import com.lorrenia.stvideosdk.core.view.text.STVideoLyricRenderHelper;

import java.nio.FloatBuffer;

public class STVideoLyricTextRender extends AbstractRender {
    private static FloatBuffer TEXTURE_COORDINATE_BUFFER = GlUtil.createFloatBuffer(GLCoordsHelper.TEXTURE_NO_ROTATION);

    private STVideoAbsLyricRender mLyricRender;
    private STVideoLyricInfo mLyricInfo;
    private Rect mRenderPosition;

    /**
     * A value of -1 means no texture exists yet, and draw does nothing while it holds.
     */
    private int mVideoLyricTextureId = -1;
    private int mVideoWidth = -1;
    private int mVideoHeight = -1;

    private FloatBuffer VERTEX_COORDINATE_BUFFER;

    public STVideoLyricTextRender(STVideoLyricInfo lyricInfo) {
        super();
        configLyricInfo(lyricInfo);
    }

    public void draw(int viewWidth, int viewHeight) {
        updateLyricPosition(viewWidth, viewHeight);
        // Resizing runs before this check, so the first draw with a config is the one that creates
        // the texture.
        if (null == mLyricRender || mVideoLyricTextureId == -1) {
            return;
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        // Source colors are treated as already multiplied by alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        super.drawFrame(mVideoLyricTextureId, VERTEX_COORDINATE_BUFFER, TEXTURE_COORDINATE_BUFFER);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    public void updateTextTime(long currentTime) {
        if (null != mLyricRender) {
            mLyricRender.updateText(currentTime);
        }
    }

    private void configLyricInfo(STVideoLyricInfo lyricInfo) {
        if (null != lyricInfo && lyricInfo.lyricTextConfig != null) {
            mLyricInfo = lyricInfo;
            mLyricRender = STVideoLyricRenderHelper.getTextRender(mLyricInfo);
            mRenderPosition = new Rect(mLyricInfo.lyricTextConfig.x,
                    mLyricInfo.lyricTextConfig.y,
                    mLyricInfo.lyricTextConfig.x + mLyricInfo.lyricTextConfig.width,
                    mLyricInfo.lyricTextConfig.y + mLyricInfo.lyricTextConfig.height
            );
        }
    }

    private void updateLyricPosition(int viewWidth, int viewHeight) {
        // mRenderPosition is null exactly when the constructor found no text config, so nothing is
        // built in that case.
        if ((mVideoWidth == viewWidth && mVideoHeight == viewHeight) || null == mRenderPosition) {
            return;
        }
        mVideoWidth = viewWidth;
        mVideoHeight = viewHeight;
        // The texture size comes from the config, not the view, yet the texture is still recreated
        // on each size change and handed to the text renderer again.
        if (null != mLyricRender && mVideoLyricTextureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{mVideoLyricTextureId}, 0);
            mVideoLyricTextureId = -1;
        }

        if (null != mLyricRender) {
            mVideoLyricTextureId = GlUtil.create2DTexture(mLyricInfo.lyricTextConfig.width, mLyricInfo.lyricTextConfig.height);
            mLyricRender.setTextureId(mVideoLyricTextureId);
        }

        //将歌词起始位置像素坐标系转化为OpenGL坐标系并构建矩阵
        final float left = mRenderPosition.left / (viewWidth / 2f) - 1;
        final float right = mRenderPosition.right / (viewWidth / 2f) - 1;
        final float top = 1 - mRenderPosition.top / (viewHeight / 2f);
        final float bottom = 1 - mRenderPosition.bottom / (viewHeight / 2f);
        // Corners go bottom-left, bottom-right, top-left, top-right. For a 1080x1920 view, left
        // 270 maps to 270/540-1 = -0.5 and top 480 maps to 1-480/960 = 0.5. The y axis flips
        // because pixel rows grow downward.
        VERTEX_COORDINATE_BUFFER = GlUtil.createFloatBuffer(new float[]{
                left, bottom,
                right, bottom,
                left, top,
                right, top,
        });
    }

    @Override
    public void release() {
        if (mVideoLyricTextureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{mVideoLyricTextureId}, 0);
            mVideoLyricTextureId = -1;
        }
        super.release();
    }
}
