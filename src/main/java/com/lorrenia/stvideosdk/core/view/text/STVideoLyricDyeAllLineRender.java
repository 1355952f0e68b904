/*
 * Draws the selected lyric beans for one frame, one row per wrapped sub-line, painting sung text
 * in the foreground colour and unsung text in the background colour. The mode is fixed on the
 * first draw: right-to-left lyrics are coloured a whole row at a time, and all other lyrics get a
 * per-word sweep in which the word being sung fills left to right in proportion to the elapsed
 * time. It relies on the base class for renderLyricList, lineY, the offset factors and the clip
 * already set on the canvas.
 */
package com.lorrenia.stvideosdk.core.view.text;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 歌词着色。着色模式全行(Dye.All.Line)
 */

public class STVideoLyricDyeAllLineRender extends STVideoAbsLyricRender {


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
        // The choice is cached, so a later isRightToLeft change through setLyricInfo does not
        // switch the mode.
        if (renderType == DYEING_TYPE_UNKNOWN) {
            // 从右到左的歌词整行着色，否则逐字着色
            renderType = isRightToLeft ? DYEING_TYPE_LINE : DYEING_TYPE_CHAR;
        }

        // The first baseline sits mTextSize below lineY, and each sub-line of every bean adds
        // mTextSize * mTextLineSpace: with size 20 and spacing 1.5, rows fall at lineY + 20, +50
        // and +80.
        float baseLineY = mTextSize; // 切换歌词保持一致的height值避免闪动

        // Dye.All.Line着色
        paint.setColor(mBackgroundColor);
        if (renderType == DYEING_TYPE_LINE) {
            // 整行着色
            for (STVideoLyricLineBean bean : this.renderLyricList) {
                for (STVideoLyricLineBean subLine : bean.subLines) {
                    if (bean.start < curTime) {
                        paint.setColor(mForegroundColor);
                    } else {
                        paint.setColor(mBackgroundColor);
                    }
                    // x is (mWidth - subLine.width) * mOffsetXFactor, so width 300, a 200-wide row
                    // and a centred factor of 0.5 give 50; the whole row turns foreground once its
                    // bean's start has passed.
                    canvas.drawText(subLine.getAlLText(), (mWidth - subLine.width) * mOffsetXFactor, lineY + baseLineY, paint);
                    baseLineY += mTextSize * mTextLineSpace;
                }
            }
        } else if (renderType == DYEING_TYPE_WORD) {
            for (STVideoLyricLineBean bean : this.renderLyricList) {
                for (STVideoLyricLineBean subLine : bean.subLines) {
                    // 逐字渲染
                    float offsetX = 0;
                    for (STVideoLyricLineBean.WordBean wordBean : subLine.words) {
                        // Each word is solid, coloured by its own start, and x advances by the
                        // stored word width.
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
                    // 计算一行的偏移量
                    float offsetX = 0;
                    float wordOffsetX;
                    for (STVideoLyricLineBean.WordBean xpWordBean : subLine.words) {
                        // Three states per word: not yet started, done, or being sung.
                        if (xpWordBean.start > curTime) {
                            // 未开始
                            paint.setColor(mBackgroundColor);
                            canvas.drawText(xpWordBean.text, offsetX + (mWidth - subLine.width) * mOffsetXFactor, lineY + baseLineY, paint);
                        } else if ((xpWordBean.start < curTime && !xpWordBean.fadeColor) || (xpWordBean.start + xpWordBean.duration < curTime)) {
                            // 结束
                            paint.setColor(mForegroundColor);
                            // The word is past its end, or it has started and came from a
                            // multi-word chunk (fadeColor false), so it is drawn solid without a
                            // sweep.
                            canvas.drawText(xpWordBean.text, offsetX + (mWidth - subLine.width) * mOffsetXFactor, lineY + baseLineY, paint);
                        } else {
                            // 进行中
                            // 首先绘制背景色
                            paint.setColor(mBackgroundColor);
                            // Being sung: the whole word is drawn in the background colour, then
                            // overdrawn in the foreground colour through a clip that grows with
                            // time.
                            wordOffsetX = offsetX + (mWidth - subLine.width) * mOffsetXFactor;
                            canvas.drawText(xpWordBean.text, wordOffsetX, lineY + baseLineY, paint);
                            // 绘制前景色，并开启裁切
                            paint.setColor(mForegroundColor);
                            canvas.save();//保存组合
                            // 根据时间计算百分比
                            long duration = xpWordBean.duration;
                            // A zero duration is treated as 1 so that the fraction below never
                            // divides by zero.
                            if (duration == 0) {
                                duration = 1;
                            }
                            // 裁切区域
                            canvas.clipRect(wordOffsetX, 0, wordOffsetX + xpWordBean.width * ((curTime - xpWordBean.start) * 1.0f / duration), mHeight);
                            // Example: width 60, start 1000, duration 400 and curTime 1100 give a
                            // fraction of 0.25, so 15 pixels are filled; the clip spans the bitmap
                            // height and is intersected with the band clip.
                            canvas.drawText(xpWordBean.text, wordOffsetX, lineY + baseLineY, paint);
                            // Restoring drops the word clip before the next word is drawn.
                            canvas.restore();//恢复到之前保存组合的地方
                        }
                        offsetX += xpWordBean.width;
                    }
                    baseLineY += mTextSize * mTextLineSpace;
                }
            }
        }
    }
}
