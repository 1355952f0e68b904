/*
 * Renders timed lyrics into an ARGB bitmap and uploads it to a GL texture. setLyricInfo runs
 * first: it copies the text config, derives the alignment factors and the lyric band (lineY,
 * lyricHeight), creates the bitmap, canvas and paint, and splits and wraps every line's words into
 * width-limited sub-lines. Each updateText call shifts the time by the start offset, clears the
 * bitmap, picks the beans to show according to the config type, lets the subclass's renderLyric
 * draw them inside the band's clip, and pushes the bitmap to textureId. stop releases the bitmap,
 * and the next update recreates it.
 */
package com.lorrenia.stvideosdk.core.view.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

import com.lorrenia.stvideosdk.core.opengl.GlUtil;
import com.lorrenia.stvideosdk.core.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class STVideoAbsLyricRender {

    protected Bitmap mBitmap;
    protected Canvas mCanvas;
    protected TextPaint mTextPaint;
    protected int mWidth;
    protected int mHeight;
    /**
     * Added to every time passed to updateText, so the lyric timeline runs this many units ahead
     * of the caller's clock.
     */
    protected long mOffsetTime;
    /**
     * Config type that processLyricFromLines switches on to decide how renderLyricList is filled.
     */
    private int type;

    protected List<STVideoLyricLineBean> mLyricList = new ArrayList<>();
    protected int mTextSize = 20;
    protected int mTextAlign;
    protected int mTextSelectedColor = 0;
    protected int mBackgroundColor = 0;
    protected int mForegroundColor = Color.WHITE;
    protected float mTextLineSpace = 1.5f;
    /**
     * Fraction of the free horizontal space placed left of each row: 0 for left, 0.5 for centred,
     * 1 for right.
     */
    protected float mOffsetXFactor;
    protected float mOffsetYFactor;
    protected Typeface mTextTypeface;
    protected int mLineCount = 1;
    protected float mFocusTextSizeScale = 1.5f; // 焦点句字号缩放比例
    /**
     * GL texture that receives the bitmap after each update; a value of 0 or less skips the
     * upload.
     */
    protected int textureId;
    // mark
    protected int markDefaultColor = Color.parseColor("#C7C7C7");
    protected int markSelectColor = Color.parseColor("#F7C606");
    // shader
    protected boolean isLyricShader = true;
    protected float lyricShaderRadius = 1f;
    protected float lyricShaderDx = 1f;
    protected float lyricShaderDy = 1f;
    protected int lyricShaderColor = Color.BLACK;
    // fade
    protected float mEnterFadeTime = 200f;
    protected boolean isRightToLeft;

    // 渲染参数
    protected List<STVideoLyricLineBean> renderLyricList = new ArrayList<>();
    /**
     * Sum of lineCount over the beans picked for drawing; processLyricToPage also uses it as its
     * running page counter.
     */
    protected int mCurRenderLineCount = 0;
    /**
     * Tallest getTextBounds height seen over every processed word; it is never reset, so it only
     * grows across lines and calls.
     */
    float mTextHeight; // 歌词文字高
    float lyricHeight; // 歌词高度
    float lineY; // 歌词区域起始y位置
    // 裁切区域
    private RectF mClipRect = null;

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    /**
     * Config is applied before the lines so that wrapping uses the new width and size, and the
     * height correction comes last because mTextHeight is only known after every word has been
     * measured.
     */
    public void setLyricInfo(STVideoLyricInfo lyricInfo) {
        setTextConfig(lyricInfo.lyricTextConfig);
        setLyricLineBeanList(lyricInfo.lyricList);

        // 特殊处理：文字实际高度大于textSize时增加歌词高度
        if (mTextHeight > mTextSize) {
            // Example: text size 20 and measured height 26 give 20 extra units (12.5 + 7.5,
            // including the 0.5 rounding term); lineY keeps its earlier value, so the band grows
            // downward only.
            lyricHeight = (float) (lyricHeight + ((mTextHeight - mTextSize) * 2.0F + 0.5));
        }
    }

    /**
     * 设置文字属性
     */
    private void setTextConfig(STVideoLyricTextConfig lyricTextConfig) {
        type = lyricTextConfig.type;
        // size
        mWidth = lyricTextConfig.width;
        mHeight = lyricTextConfig.height;
        // font
        mTextTypeface = lyricTextConfig.textTypeface;
        mTextSize = lyricTextConfig.textSize;
        mTextLineSpace = lyricTextConfig.textLineSpace;
        // color
        mTextAlign = lyricTextConfig.textAlign;
        mBackgroundColor = lyricTextConfig.textBackgroundColor;
        mForegroundColor = lyricTextConfig.textForegroundColor;
        // A selected colour of 0 falls back to the background colour.
        mTextSelectedColor = lyricTextConfig.textSelectedColor == 0 ? mBackgroundColor : lyricTextConfig.textSelectedColor;
        mLineCount = lyricTextConfig.lineCount;
        mFocusTextSizeScale = lyricTextConfig.focusTextSizeScale;
        // mark
        markDefaultColor = lyricTextConfig.markDefaultColor;
        markSelectColor = lyricTextConfig.markSelectColor;
        // shader
        isLyricShader = lyricTextConfig.isLyricShader;
        lyricShaderRadius = lyricTextConfig.lyricShaderRadius;
        lyricShaderDx = lyricTextConfig.lyricShaderDx;
        lyricShaderDy = lyricTextConfig.lyricShaderDy;
        lyricShaderColor = lyricTextConfig.lyricShaderColor;
        // fade
        mEnterFadeTime = lyricTextConfig.enterFadeTime;
        isRightToLeft = lyricTextConfig.isRightToLeft;

        // 歌词起始偏移时间
        mOffsetTime = lyricTextConfig.startOffsetTime;

        // 根据对齐方式计算偏移系数
        if ((mTextAlign & 2) != 0) {
            // 右对齐
            mOffsetXFactor = 1f;
        } else if ((mTextAlign & 4) != 0) {
            // 水平居中
            mOffsetXFactor = 0.5f;
        } else {
            // Neither the right bit (2) nor the centre bit (4) is set, so rows start at x 0; bit 2
            // is tested first and wins when both are set.
            mOffsetXFactor = 0;
        }

        // Vertical placement: bit 0x10 puts the band at the bottom and 0x20 centres it, with 0x10
        // tested first; otherwise the band is at the top.
        if ((mTextAlign & 0x10) != 0) {
            // 底部对齐
            mOffsetYFactor = 1f;
        } else if ((mTextAlign & 0x20) != 0) {
            // 垂直居中
            mOffsetYFactor = 0.5f;
        } else {
            mOffsetYFactor = 0;
        }

        // ctrl行数时，焦点歌词字号放大时lineY应恒定
        if (mLineCount == 1) {
            // Single line: size 20 and focus scale 1.5 give 20 * 1.5 * 1.5 = 45.
            lyricHeight = mTextSize * mFocusTextSizeScale * 1.5f;
        } else {
            // Focus row at scaled size, the remaining rows at line spacing, plus one extra gap: 3
            // lines, size 20, scale 1.5 and spacing 1.5 give 30 + 60 + 10 = 100.
            lyricHeight = mTextSize * mFocusTextSizeScale + (mLineCount - 1) * mTextSize * mTextLineSpace + mTextSize * (mTextLineSpace - 1);
        }
        // Places the band inside the bitmap: height 300, band 100 and factor 0.5 give lineY 100.
        lineY = (mHeight - lyricHeight) * mOffsetYFactor;
    }

    /**
     * 设置歌词LineBean 至此所有的歌词Bean已经从字符转换为bean了
     *
     * @param lyricList 歌词Bean
     */
    private void setLyricLineBeanList(List<STVideoLyricLineBean> lyricList) {
        mLyricList.clear();

        // The bitmap and paint are built only when no bitmap exists; with a zero size no bitmap is
        // made but the paint still is, and processLyricLines needs it. When a bitmap survives from
        // an earlier call, the old paint is kept along with its typeface and shadow.
        if (mBitmap == null) {
            if (mWidth > 0 && mHeight > 0) {
                mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
                mCanvas = new Canvas(mBitmap);
                mCanvas.drawARGB(0, 0, 0, 0);
            }

            mTextPaint = new TextPaint();
            mTextPaint.setAntiAlias(true);
            mTextPaint.setFilterBitmap(true);
            mTextPaint.setDither(true);
            if (mTextTypeface != null) {
                mTextPaint.setTypeface(mTextTypeface);
            }
            if (isLyricShader) {
                mTextPaint.setShadowLayer(lyricShaderRadius, lyricShaderDx, lyricShaderDy, lyricShaderColor);
            }
            mTextPaint.setTextSize(mTextSize);
        }
        if (lyricList != null) {
            for (STVideoLyricLineBean bean : lyricList) {
                // 处理每一行歌词
                processLyricLines(bean);
            }
            // The caller's bean objects are stored as they are, already mutated by
            // processLyricLines with their sub-lines, widths and line numbers.
            mLyricList.addAll(lyricList);
        }
    }


    // 更新当前lyric bitmap
    public void updateText(long curTime) {
        curTime += mOffsetTime;

        // With a zero dimension the bitmap is released and nothing is drawn or uploaded.
        if (mWidth == 0 || mHeight == 0) {
            if (mBitmap != null) {
                mBitmap.recycle();
                mBitmap = null;
            }
            return;
        }
        if (mBitmap != null) {
            mBitmap.eraseColor(Color.TRANSPARENT);
        }
        // The clip is built once, on the first update, from lineY and lyricHeight; later
        // setLyricInfo calls do not move it.
        if (mClipRect == null) {
            mClipRect = new RectF(0, lineY, mWidth, lineY + lyricHeight);
        }
        // Recreated after stop() or a zero-size frame; only this path also installs the anti-alias
        // and bitmap-filter draw filter.
        if (mBitmap == null || mBitmap.isRecycled()) {
            mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
            mCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

            mTextPaint = new TextPaint();
            mTextPaint.setAntiAlias(true);
            mTextPaint.setFilterBitmap(true);
            mTextPaint.setDither(true);
            if (mTextTypeface != null) {
                mTextPaint.setTypeface(mTextTypeface);
            }
            if (isLyricShader) {
                mTextPaint.setShadowLayer(lyricShaderRadius, lyricShaderDx, lyricShaderDy, lyricShaderColor);
            }
            mTextPaint.setTextSize(mTextSize);
        }
        // Any change renderLyric makes to mWidth or mHeight is undone once drawing finishes.
        int saveWidth = mWidth;
        int saveHeight = mHeight;
        // 处理当前显示歌词行
        processLyricFromLines(curTime);
        // With nothing selected, the bitmap stays transparent but is still uploaded below.
        if (renderLyricList.size() > 0) {
            mCanvas.save();//保存组合
            // 在此处剪切
            mCanvas.clipRect(mClipRect);
            renderLyric(curTime, mCanvas, mTextPaint);
            mCanvas.restore();//恢复到之前保存组合的地方
        }

        mWidth = saveWidth;
        mHeight = saveHeight;
        if (textureId > 0 && mBitmap != null && !mBitmap.isRecycled()) {
            GlUtil.updateTexture(textureId, mBitmap);
        }
    }

    /**
     * Text size used to measure word widths for wrapping; subclasses can override it to wrap at a
     * different size than mTextSize.
     */
    protected int getMeasureTextSize() {
        return mTextSize;
    }

    /**
     * 处理每一行歌词，包括行数-分段-以及每个字和单词的宽度。
     */
    private void processLyricLines(STVideoLyricLineBean thisBean) {
        if (thisBean == null) {
            return;
        }
        // 测量最大文字高度（会影响lyricHeight的值）
        mTextPaint.setTextSize(mTextSize);
        Rect curRect = new Rect();


        // 根据文字处理分段
        // 处理每行的每个字
        STVideoLyricLineBean curSubLine = new STVideoLyricLineBean();
        List<STVideoLyricLineBean.WordBean> tempWord = new ArrayList<>();
        for (STVideoLyricLineBean.WordBean wordBean : thisBean.words) {
            // A chunk containing spaces becomes one word per non-empty piece, each with one
            // trailing space and the chunk's timing: "hold me" becomes "hold " and "me ".
            if (wordBean.text.contains(" ")) {
                String[] tempStr = wordBean.text.split(" ");
                for (int i = 0; i < tempStr.length; i++) {
                    if (!TextUtils.isEmpty(tempStr[i])) {
                        STVideoLyricLineBean.WordBean newWord = new STVideoLyricLineBean.WordBean();
                        newWord.text = tempStr[i] + " ";
                        newWord.start = wordBean.start;
                        newWord.duration = wordBean.duration;
                        // Only a chunk that yields more than one piece produces words with
                        // fadeColor false, so those words are later painted solid rather than
                        // swept; "a b" gives two such words, while "a " splits to one piece and
                        // keeps fadeColor true.
                        newWord.fadeColor = !(tempStr.length > 1);
                        tempWord.add(newWord);
                    }
                }

            } else {
                tempWord.add(wordBean);
            }
            // 最大行高
            mTextPaint.getTextBounds(wordBean.text, 0, wordBean.text.length(), curRect);
            // The height is measured on the original chunk text, not the split pieces.
            if (mTextHeight < curRect.height()) {
                mTextHeight = curRect.height();
            }
        }

        // 设置测量用的文字大小
        mTextPaint.setTextSize(getMeasureTextSize());


        // 将当前的歌词行处理到每个字（自动换行）
        thisBean.lineCount = 1;
        // 当前行总宽度
        int totalWidth = 0;
        for (STVideoLyricLineBean.WordBean wordBean : tempWord) {
            // The width is rounded up by adding 1 and then truncated: a measure of 39.4 becomes
            // 40.
            int wordWidth = (int) (mTextPaint.measureText(wordBean.text) + 1);
            Logger.e(String.format("text: %s, width: %d", wordBean.text, wordWidth));
            // 当前的偏移宽度
            totalWidth = totalWidth + wordWidth;
            Logger.e(String.format("mWidth: %d, width: %d", mWidth, totalWidth));
            // 换行
            if (totalWidth >= mWidth && curSubLine.words.size() > 0) {
                // Wrap once the running width reaches mWidth, but never leave a sub-line empty, so
                // a single word wider than mWidth sits alone on its own row. With mWidth 100 and
                // widths 40, 40, 30, the totals are 40, 80, 110: row 1 closes at width 80 and row
                // 2 starts at 30.
                thisBean.lineCount++;
                curSubLine.width = totalWidth - wordWidth;
                // 将当前处理的Sub 加入
                thisBean.subLines.add(curSubLine);
                curSubLine = new STVideoLyricLineBean();
                // 将新行第一个字放入新行
                curSubLine.addWordBean(wordBean);
                totalWidth = wordWidth;
            } else {
                curSubLine.addWordBean(wordBean);
            }
            // lineNum is the 1-based index of the sub-line the word ended up on.
            wordBean.width = wordWidth;
            wordBean.lineNum = thisBean.lineCount;
        }
        // The last sub-line is added even when it has no words, so every processed bean has at
        // least one sub-line.
        curSubLine.width = totalWidth;

        // 完成添加
        thisBean.subLines.add(curSubLine);

        // Only the left bit (1) trims leading spaces from a row's first word; otherwise the right
        // bit (2) trims trailing spaces from its last word, and centred rows are left untouched.
        boolean isLeft = (mTextAlign & 1) != 0;
        boolean isRight = (mTextAlign & 2) != 0;
        // 去掉每行对齐一侧多余的空格
        if (thisBean.subLines.size() > 0) {
            for (STVideoLyricLineBean subLine : thisBean.subLines) {
                float spaceWidth = mTextPaint.measureText(" ");
                Logger.e(String.format("spaceWidth: %f, width: %d, curSubLine process before: %s", spaceWidth, subLine.width, subLine.getAlLText()));
                int lastIndex = subLine.words.size();
                if (lastIndex > 0) {
                    STVideoLyricLineBean.WordBean edgeWord = subLine.words.get(isLeft ? 0 : lastIndex - 1);
                    if (isLeft) {
                        // At least one character is kept, so a word made only of spaces is not
                        // emptied.
                        while (edgeWord.text.startsWith(" ") && edgeWord.text.length() > 1) {
                            edgeWord.text = edgeWord.text.substring(1);
                            edgeWord.width -= spaceWidth;
                            // subLine.width is an int, so the compound subtraction truncates: 80
                            // minus 5.5 gives 74.
                            subLine.width -= spaceWidth;
                        }
                    } else if (isRight) {
                        // The last word loses its trailing spaces, for example "love " becomes
                        // "love"; the loop stops once the text is empty.
                        while (edgeWord.text.endsWith(" ")) {
                            lastIndex = edgeWord.text.length();
                            if (lastIndex <= 0) {
                                break;
                            }
                            edgeWord.text = edgeWord.text.substring(0, lastIndex - 1);
                            edgeWord.width -= spaceWidth;
                            subLine.width -= spaceWidth;
                        }
                    }
                }
                Logger.e(String.format("spaceWidth: %f, width: %d, curSubLine process after: %s", spaceWidth, subLine.width, subLine.getAlLText()));
            }
        }
        // Restores the drawing size after measuring at getMeasureTextSize.
        mTextPaint.setTextSize(mTextSize);

    }

    /**
     * Returns the first bean in list order whose inclusive window [start, start + duration]
     * contains curTime, or null in the gaps between lines.
     */
    protected STVideoLyricLineBean getCurrentLyricLineBean(long curTime) {
        // 找到当前的渲染行（多行）
        for (STVideoLyricLineBean bean : mLyricList) {
            if (bean.start <= curTime && bean.start + bean.duration >= curTime) {
                return bean;
            }
        }
        return null;
    }

    /**
     * 处理当前需要渲染的歌词行
     */
    protected void processLyricFromLines(long curTime) {
        // Types 4, 5 and 7 page through the lyrics, types 3 and 8 leave selection to
        // onProcessLyric, and every other type uses a rolling list of lines.
        switch (type) {
            case 4:
            case 5:
            case 7:
                processLyricToPage(curTime);
                break;
            // 不需要处理歌词行的渲染case(自己处理)
            case 3:
            case 8:
                onProcessLyric(curTime);
                break;
            default:
                processLyricToLines(curTime);
                break;
        }
    }

    /**
     * 功能扩展
     */
    protected void onProcessLyric(long curTime) {
    }


    /**
     * 将歌词bean转换成要渲染的行，以count=1来区分，相当于一个bean就一行
     */
    protected void processLyricToLines(long curTime) {
        renderLyricList.clear();
        mCurRenderLineCount = 0;
        int lineCountTemp = 0;
        // Walks the beans in list order, skipping those that have already ended, so the selection
        // begins at the first current or upcoming bean.
        for (STVideoLyricLineBean bean : mLyricList) {
            // 当前正在唱或尚未开唱的歌词行
            if ((bean.start <= curTime && curTime <= bean.start + bean.duration) || curTime < bean.start) {
                lineCountTemp += bean.lineCount;
                // In single-line mode only that first bean is shown, even if it wraps into several
                // sub-lines.
                if (mLineCount == 1) {
                    mCurRenderLineCount += bean.lineCount;
                    renderLyricList.add(bean);
                    break;
                }
                // 另外实现算法过渡
                if (lineCountTemp > mLineCount) {
                    // The bean that pushes the count past mLineCount is still added: with a limit
                    // of 2 and three one-line beans, all three are taken and mCurRenderLineCount
                    // becomes 3, leaving the band clip to cut the excess.
                    mCurRenderLineCount += bean.lineCount;
                    renderLyricList.add(bean);
                    break;
                }
                mCurRenderLineCount += bean.lineCount;
                renderLyricList.add(bean);
            }
        }
    }

    /**
     * 处理翻转歌词
     */
    protected void processLyricToPage(long curTime) {
        // Groups beans into pages of mLineCount lines. A page is shown from the end of the
        // previous page until its own last bean ends, with strict comparisons at both ends.
        // Example with a limit of 2 and one-line beans A 0–1000, B 1000–2000, C 2000–3000, D
        // 3000–4000: at 1500 the result is [A, B], and at 2500 it is [C, D].
        renderLyricList.clear();
        // 找到当前的渲染行（多行）
        // 歌词模版采用整页切换的方案
        mCurRenderLineCount = 0;
        boolean isFirst = true;
        int startTime = 0;
        int endTime = 0;
        for (STVideoLyricLineBean bean : mLyricList) {
            // A new page's window starts where the previous page ended (0 for the first page).
            if (isFirst) {
                startTime = endTime;
                endTime = bean.start + bean.duration;
                isFirst = false;
            }

            mCurRenderLineCount += bean.lineCount;
            // The page is exactly full; it is returned if curTime falls inside its window,
            // otherwise the collection is dropped and counting restarts at the next bean.
            if (mCurRenderLineCount == mLineCount) {
                endTime = bean.start + bean.duration;
                if (curTime > startTime && curTime < endTime) {
                    renderLyricList.add(bean);
                    break;
                } else {
                    // 清除并从下一句重新开始一页
                    renderLyricList.clear();
                    mCurRenderLineCount = 0;
                    isFirst = true;
                }
            } else if (mCurRenderLineCount > mLineCount) {
                // This bean overflows the page: if curTime is in the window, the earlier beans
                // form the page without it, unless it is alone, in which case it is shown by
                // itself.
                if (curTime > startTime && curTime < endTime) {
                    if (mCurRenderLineCount > bean.lineCount) {
                        mCurRenderLineCount -= bean.lineCount;
                        break;
                    } else {
                        renderLyricList.add(bean);
                        break;
                    }
                } else {
                    // 清除并重新计数
                    renderLyricList.clear();
                    // Out of the window, so the overflowing bean opens a new page on its own.
                    renderLyricList.add(bean);
                    mCurRenderLineCount = bean.lineCount;
                    startTime = endTime;
                }
                endTime = bean.start + bean.duration;
            } else {
                // The page is not yet full, so the bean joins it; if no window matches curTime,
                // the loop ends with this trailing partial page still selected.
                renderLyricList.add(bean);
                endTime = bean.start + bean.duration;
            }
        }
    }

    /**
     * Draws renderLyricList for curTime onto the bitmap canvas, which is already clipped to the
     * lyric band.
     */
    protected abstract void renderLyric(long curTime, Canvas canvas, Paint paint);

    /**
     * Frees the bitmap; the next updateText builds a new one.
     */
    public void stop() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }
}
