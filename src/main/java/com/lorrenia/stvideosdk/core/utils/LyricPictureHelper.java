/*
 * Renders the currently shown lyric lines into one ARGB bitmap using Canvas text layout and
 * uploads it as an OpenGL texture, redrawing only when the line list changes. getLyricTexture
 * compares the new list with a saved copy. On a change it lazily creates the texture from the
 * bitmap, repaints through updateCanvas and pushes the pixels with GlUtil.updateTexture. Texture
 * calls must run on the thread that owns the GL context. release frees both the bitmap and the
 * texture, and the helper cannot draw afterwards.
 */
package com.lorrenia.stvideosdk.core.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.lorrenia.stvideosdk.core.common.LyricConfigInfo;
import com.lorrenia.stvideosdk.core.common.LyricSentenceInfo;
import com.lorrenia.stvideosdk.core.opengl.GlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 由歌词列表生成对应纹理信息
 *
 */

public class LyricPictureHelper {
    /**
     * Maps textStyle 0 to 3 onto sans-serif normal, bold, italic and bold italic. Any other style
     * yields null, which setTypeface treats as the default typeface.
     */
    private static HashMap<Integer, Typeface> sTypeFaceMap = new HashMap<>();

    static {
        sTypeFaceMap.put(0, Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        sTypeFaceMap.put(1, Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        sTypeFaceMap.put(2, Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC));
        sTypeFaceMap.put(3, Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC));
    }

    private Bitmap mBitmap;
    private Canvas mCanvas;
    private TextPaint mTextPaint;

    private List<LyricSentenceInfo> mLastSentenceList = new ArrayList<>();
    private List<StaticLayout> mStaticLayoutList = new ArrayList<>();
    private int mTextureId = -1;
    /**
     * Multiplier applied to both the bitmap size and the text size. At 1 it changes nothing.
     */
    private int mSizeFactor = 1;


    public LyricPictureHelper(LyricConfigInfo config) {
        // The bitmap size is the source image size times the lyric area fraction. For example,
        // 1280x720 with an area of 0.8x0.25 gives a 1024x180 bitmap.
        mBitmap = Bitmap.createBitmap((int) (config.getSrcImgWidth() * config.getAreaWidth() * mSizeFactor), (int) (config.getSrcImgHeight() * config.getAreaHeight() * mSizeFactor), Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        mCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        mTextPaint = new TextPaint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setFilterBitmap(true);
        mTextPaint.setDither(true);
        mTextPaint.setShadowLayer(1, 1, 1, Color.BLACK);
    }

    /**
     * 获得歌词纹理ID
     */
    public int getLyricTexture(List<LyricSentenceInfo> showLyricList) {

        // A null list counts as unchanged and returns the current id. Before the first draw that
        // id is -1.
        boolean isUpdated = isLyricUpdate(showLyricList);
        if (!isUpdated) {
            return mTextureId;
        } else {
            mLastSentenceList.clear();
            // Keeps the elements so the next call can compare them one by one with isSame.
            mLastSentenceList.addAll(showLyricList);

            // -1 marks "not created yet", so the texture is allocated once and then reused.
            if (mTextureId < 0) {
                mTextureId = GlUtil.loadImageTexture(mBitmap, false);
            }
            updateCanvas(showLyricList);
            GlUtil.updateTexture(mTextureId, mBitmap);

            return mTextureId;
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        mBitmap.recycle();

        if (mTextureId > 0) {
            GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
        }
    }

    /**
     * 判断歌词是否更新
     *
     * @return true 更新了
     */
    private boolean isLyricUpdate(List<LyricSentenceInfo> showLyricList) {
        if (showLyricList == null) {
            return false;
        } else if (mLastSentenceList.size() != showLyricList.size()) {
            return true;
        }

        for (int i = 0; i < showLyricList.size(); ++i) {
            LyricSentenceInfo one = mLastSentenceList.get(i);
            LyricSentenceInfo two = showLyricList.get(i);

            if (!one.isSame(two)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 清除画布
     */
    private void clearCanvas() {
        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    }

    /**
     * 更新画布, 画字符串
     */
    public void updateCanvas(List<LyricSentenceInfo> showLyricList) {
        // Layouts are rebuilt on every redraw because text, size or style may differ.
        mStaticLayoutList.clear();

        float maxHeight = 0;
        for (LyricSentenceInfo info : showLyricList) {
            mTextPaint.setTextSize(info.getTextSize() * mSizeFactor);
            mTextPaint.setTypeface(info.getTypeface() != null ? info.getTypeface() : sTypeFaceMap.get(info.getTextStyle()));
            // Wraps to the bitmap width and keeps at most four lines per sentence.
            StaticLayout staticLayout = StaticLayout.Builder.obtain(info.getText(), 0, info.getText().length(), mTextPaint, mBitmap.getWidth())
                .setMaxLines(4).build();

            // The tallest layout becomes the vertical unit used for the per-line offsets below.
            if (staticLayout.getHeight() > maxHeight) {
                maxHeight = staticLayout.getHeight();
            }

            mStaticLayoutList.add(staticLayout);
        }

        // Cleared after layout and before drawing, so nothing from the previous frame shows
        // through.
        clearCanvas();

        for (int i = 0, count = mStaticLayoutList.size(); i < count; i++) {
            // Relies on showLyricList having the same order and size as the layouts built above.
            LyricSentenceInfo info = showLyricList.get(i);
            StaticLayout staticLayout = mStaticLayoutList.get(i);
            
            // The paint is shared, so every attribute is set again for each line to avoid
            // inheriting the previous line's color or alpha.
            mTextPaint.setTextSize(info.getTextSize() * mSizeFactor);
            mTextPaint.setColor(info.getTextColor());
            mTextPaint.setTypeface(info.getTypeface() != null ? info.getTypeface() : sTypeFaceMap.get(info.getTextStyle()));
            // Alpha goes from 0..1 to 0..255. For example, 0.5 gives 127.
            mTextPaint.setAlpha((int) (info.getAlpha() * 255));
            
            mCanvas.save();
            // X is a fraction of the bitmap width, and Y is a multiple of the tallest layout. For
            // example, a Y delta of 1 with maxHeight 60 moves the line down 60 px.
            mCanvas.translate(info.getTranslateXDelta() * mBitmap.getWidth(), info.getTranslateYDelta() * maxHeight);
            staticLayout.draw(mCanvas);
            // Restoring undoes the translation so offsets do not accumulate across lines.
            mCanvas.restore();
        }
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
