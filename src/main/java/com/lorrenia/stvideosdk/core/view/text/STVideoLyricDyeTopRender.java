/*
 * Draws the chosen lyric beans row by row from their wrapped sub-lines, with the same three
 * colouring paths as STVideoLyricDyeAllLineRender. Right-to-left lyrics switch a row to the
 * foreground colour once its bean starts, while other lyrics are coloured per word, the word in
 * progress being revealed from the left in proportion to the elapsed time. Placement comes from
 * the base class: lineY, mOffsetXFactor, the sub-line widths and the band clip set in updateText.
 */
package com.lorrenia.stvideosdk.core.view.text;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 歌词着色。着色模式顶行(Dye.Top)
 */
public class STVideoLyricDyeTopRender extends STVideoAbsLyricRender {

    private final int DYEING_TYPE_UNKNOWN = -1;
    private final int DYEING_TYPE_LINE = 0;
    private final int DYEING_TYPE_WORD = 1;
    private final int DYEING_TYPE_CHAR = 2;


    /**
     * 着色等级
     */
    private int renderType = DYEING_TYPE_UNKNOWN;

    @Override
    protected void renderLyric(long curTime, Canvas canvas, Paint paint) {
        // Decided on the first frame only, so later config changes do not alter the mode.
        if (renderType == DYEING_TYPE_UNKNOWN) {
            // 从右到左的歌词整行着色，否则逐字着色
            renderType = isRightToLeft ? DYEING_TYPE_LINE : DYEING_TYPE_CHAR;
        }
        // Rows step down by mTextSize * mTextLineSpace from a first baseline at lineY + mTextSize;
        // size 30 with spacing 1.5 gives lineY + 30, then +75.
        float baseLineY = mTextSize; // 切换歌词保持一致的height值避免闪动

        // Dye.Top着色
        paint.setColor(mBackgroundColor);
        if (renderType == DYEING_TYPE_LINE) {
            for (STVideoLyricLineBean bean : this.renderLyricList) {
                for (STVideoLyricLineBean subLine : bean.subLines) {
                    if (bean.start < curTime) {
                        paint.setColor(mForegroundColor);
                    } else {
                        paint.setColor(mBackgroundColor);
                    }
                    // Left edge (mWidth - subLine.width) * mOffsetXFactor: width 400, a 100-wide
                    // row and right alignment (1) put it at 300.
                    canvas.drawText(subLine.getAlLText(),  (mWidth - subLine.width) * mOffsetXFactor, lineY + baseLineY, paint);
                    baseLineY += mTextSize * mTextLineSpace;
                }
            }
        } else if (renderType == DYEING_TYPE_WORD) {
            for (STVideoLyricLineBean bean : this.renderLyricList) {
                for (STVideoLyricLineBean subLine : bean.subLines) {
                    // 逐字渲染
                    float offsetX = 0;
                    for (STVideoLyricLineBean.WordBean wordBean : subLine.words) {
                        // Word mode colours each word by its own start time and moves right by its
                        // stored width.
                        if (wordBean.start < curTime) {
                            paint.setColor(mForegroundColor);
                        } else {
                            paint.setColor(mBackgroundColor);
                        }
                        canvas.drawText(wordBean.text, offsetX + (mWidth - subLine.width) * mOffsetXFactor, lineY + baseLineY, paint);
                        offsetX += wordBean.width;
                    }
                    baseLineY += mTextSize * mTextLineSpace;
                }
            }
        } else if (renderType == DYEING_TYPE_CHAR) {
            for (STVideoLyricLineBean bean : this.renderLyricList) {
                for (STVideoLyricLineBean subLine : bean.subLines) {
                    // 逐字渲染
                    float offsetX = 0;
                    float wordOffsetX;
                    for (STVideoLyricLineBean.WordBean xpWordBean : subLine.words) {
                        // Words that have not started keep the background colour.
                        if (xpWordBean.start > curTime) {
                            // 未开始
                            paint.setColor(mBackgroundColor);
                            canvas.drawText(xpWordBean.text, offsetX + (mWidth - subLine.width) * mOffsetXFactor, lineY + baseLineY, paint);
                        } else if ((xpWordBean.start < curTime && !xpWordBean.fadeColor) || (xpWordBean.start + xpWordBean.duration < curTime)) {
                            // 结束
                            paint.setColor(mForegroundColor);
                            // Words that have ended, or that have started and carry fadeColor
                            // false, are filled immediately.
                            canvas.drawText(xpWordBean.text, offsetX + (mWidth - subLine.width) * mOffsetXFactor, lineY + baseLineY, paint);
                        } else {
                            paint.setColor(mBackgroundColor);
                            // Otherwise the background text is drawn first and the foreground copy
                            // is clipped on top of it.
                            wordOffsetX = offsetX + (mWidth - subLine.width) * mOffsetXFactor;
                            canvas.drawText(xpWordBean.text, wordOffsetX, lineY + baseLineY, paint);
                            paint.setColor(mForegroundColor);
                            canvas.save();
                            long duration = xpWordBean.duration;
                            // Guards the division below for words with zero duration.
                            if (duration == 0) {
                                duration = 1;
                            }
                            // 裁切区域
                            canvas.clipRect(wordOffsetX, 0, wordOffsetX + xpWordBean.width * ((curTime - xpWordBean.start) * 1.0f / duration), mHeight);
                            // Example: width 80, duration 200, 50 units elapsed, so 80 * 0.25 = 20
                            // pixels are shown in the foreground colour.
                            canvas.drawText(xpWordBean.text, wordOffsetX, lineY + baseLineY, paint);
                            // Drops the per-word clip so the next word draws unclipped.
                            canvas.restore();
                        }
                        offsetX += xpWordBean.width;
                    }
                    baseLineY += mTextSize * mTextLineSpace;
                }
            }
        }
    }
}
