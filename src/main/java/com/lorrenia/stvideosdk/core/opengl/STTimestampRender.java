/*
 * Draws the current time in milliseconds as text onto a transparent bitmap, uploads the bitmap
 * into a texture, and blends it over the current frame. initInGL must run first on the GL thread
 * to set the size and create the texture. drawFrame refreshes the text on every call, and release
 * frees the texture and the bitmap.
 */
package com.lorrenia.stvideosdk.core.opengl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.opengl.GLES20;
import android.text.TextPaint;

public class STTimestampRender extends TextureDrawer {
    protected int textureId;
    protected int mWidth;
    protected int mHeight;
    /**
     * Text size in pixels; it also sets the margin, which is twice this value.
     */
    protected int mTextSize = 29;
    protected float startX = 0;
    protected float startY = 0;

    private float textWidth = 0;
    /**
     * Used as the text color.
     */
    protected int mBackgroundColor = Color.WHITE; // 默认颜色为白色

    protected TextPaint mTextPaint;
    protected Bitmap mBitmap;
    protected Canvas mCanvas;

    public void initInGL(int width, int height) {
        mWidth = width;
        mHeight = height;
        // Must run on the GL thread before drawFrame; the texture matches the bitmap size so the
        // whole bitmap can be uploaded.
        textureId = GlUtil.create2DTexture(width, height);
    }

    public void updateText() {
        // Without a size there is nothing to draw into, so any existing bitmap is freed and the
        // method returns.
        if (mWidth == 0 || mHeight == 0) {
            if (mBitmap != null) {
                mBitmap.recycle();
                mBitmap = null;
            }

            return;
        }
        String visibleText = String.format("currentTime: %d", System.currentTimeMillis());

        // Bitmap, canvas, paint and text position are created only once; later calls only erase
        // the bitmap and redraw the text.
        if (mBitmap == null || mBitmap.isRecycled()) {
            mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            mBitmap.eraseColor(0x00000000);

            mCanvas = new Canvas(mBitmap);//创建画布
            mCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));//设置画布格式
            mTextPaint = new TextPaint();
            mTextPaint.setAntiAlias(true);
            mTextPaint.setFilterBitmap(true);
            mTextPaint.setDither(true);
            mTextPaint.setTextSize(mTextSize);
            mTextPaint.setColor(mBackgroundColor);
            textWidth = mTextPaint.measureText(visibleText);
            textWidth += 1.0f;
            // The text is placed at the top right, measured from the first string: with width 720,
            // size 29 and a measured width of 300, textWidth is 301 and startX is 720 - 301 - 58 =
            // 361; startY is 58.
            startX = mWidth - textWidth - mTextSize * 2;

            startY = mTextSize * 2;
        } else {
            // Clearing to fully transparent stops earlier text from showing through the new text.
            mBitmap.eraseColor(0x00000000);
        }

        mCanvas.save();
        mCanvas.drawText(visibleText, startX, startY, mTextPaint);
        mCanvas.restore();
        // A texture id of 0 means none was created, so the upload is skipped.
        if (textureId > 0 && mBitmap != null && !mBitmap.isRecycled()) {
            GlUtil.updateTexture(textureId, mBitmap);
        }
    }

    public void drawFrame() {

        updateText();

        GLES20.glEnable(GLES20.GL_BLEND);
        // GL_ONE for the source with one-minus-source-alpha for the destination is the blend for
        // premultiplied colors; pixels erased to transparent leave the frame below unchanged.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        drawFrame(textureId, mWidth, mHeight);
        // Blending is turned off again so later draws are not blended.
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    @Override
    public void release() {
        super.release();
        // The texture is deleted only if one was created, and the bitmap is recycled and cleared
        // so later calls create a new one.
        if (textureId > 0) {
            GlUtil.releaseTexture(textureId);
        }
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }
}
