/*
 * Scrolling lyrics. onProcessLyric builds a window with the latest started lyric first, then
 * upcoming lyrics until mLineCount rows are filled, padded with a blank line where needed.
 * renderLyric draws that window. A lyric that has just started grows from mTextSize to mTextSize *
 * mFocusTextSizeScale over mEnterFadeTime while sliding up one row step. Started lyrics stay at
 * the larger size in the selected color, and upcoming ones use the base size and background color.
 */
package com.lorrenia.stvideosdk.core.view.text;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 滚动歌词渲染
 */
public class STVideoLyricRollRender extends STVideoAbsLyricRender {

  /**
   * A one-row line holding a single space. It is the blank top row before any lyric starts, and
   * the trailing padding row.
   */
  private STVideoLyricLineBean spaceLine;
  public STVideoLyricRollRender() {
    super();
    spaceLine = new STVideoLyricLineBean();
    STVideoLyricLineBean.WordBean wordBean = new STVideoLyricLineBean.WordBean();
    wordBean.text = " ";
    STVideoLyricLineBean lineBean = new STVideoLyricLineBean();
    lineBean.words.add(wordBean);
    spaceLine.subLines.add(lineBean);
  }

  /**
   * Measures at the focused size, so sub-line widths match the largest drawn text; renderLyric
   * scales them down for smaller text.
   */
  @Override protected int getMeasureTextSize() {
    int textSize = (int) Math.ceil(mTextSize * mFocusTextSizeScale);
    return textSize;
  }

  @Override protected void renderLyric(long currentLyricTime, Canvas canvas, Paint paint) {
    float startY = mTextSize * mFocusTextSizeScale;
    boolean isCurLyric = false;
    int lineCount = 1;
    float scaleFactor = 1.0f;
    float scale = 1.0f;
    for (STVideoLyricLineBean bean : renderLyricList) {

      // Fade example: mEnterFadeTime 200, mFocusTextSizeScale 1.5 and 100 elapsed give scaleFactor
      // 0.5, text size 1.25 * mTextSize, and width scale 1.25 / 1.5 ≈ 0.83.
      if (bean.start <= currentLyricTime && currentLyricTime <= bean.start + mEnterFadeTime){
        isCurLyric = true;
        scaleFactor = (currentLyricTime - bean.start * 1.0f) / mEnterFadeTime;
        if (scaleFactor>1f){
          scaleFactor=1f;
        }
        scale = 1.0f+(mFocusTextSizeScale - 1.0f)*scaleFactor;
        paint.setTextSize(mTextSize * scale);
        scale = 1.0f / mFocusTextSizeScale * scale;
      }else if (bean.start <= currentLyricTime){
        paint.setColor(mTextSelectedColor);
        paint.setTextSize(mTextSize *mFocusTextSizeScale);
        scale = 1.0f;
      }else{
        paint.setTextSize(mTextSize);
        paint.setColor(mBackgroundColor);
        scale = 1.0f / mFocusTextSizeScale;
      }

      if (!isCurLyric) {
        for (STVideoLyricLineBean subLine : bean.subLines) {
          float posX = (mWidth - subLine.width * scale) * mOffsetXFactor;
          canvas.drawText(subLine.getAlLText(), posX, lineY + startY, paint);
          startY += (mTextSize * mTextLineSpace);
          lineCount++;
          // lineCount starts at 1, so at most mLineCount rows are drawn across all lyrics.
          if (lineCount > mLineCount) {
            return;
          }
        }
      } else {
        for (STVideoLyricLineBean subLine : bean.subLines) {
          float posX = (mWidth - subLine.width * scale) * mOffsetXFactor;
          // The extra offset of one row step times (1 - scaleFactor) starts a full step low and
          // reaches zero as the fade ends, so rows slide up into place.
          canvas.drawText(subLine.getAlLText(), posX, lineY + startY + (mTextSize * mTextLineSpace) * (1.0f - scaleFactor), paint);
          startY += (mTextSize * mTextLineSpace);
          lineCount++;
          if (lineCount > mLineCount) {
            return;
          }
        }
      }
    }

  }



  @Override protected void onProcessLyric(long currentLyricTime) {
    renderLyricList.clear();
    int count = 1;
    mCurRenderLineCount = 0;
    // Slot 0 starts blank and is replaced by each lyric that has started, so it ends up holding
    // the last such lyric in list order.
    renderLyricList.add(0, spaceLine);
    int insertIndex = 0;
    for (int i = 0; i < mLyricList.size(); i++) {
      STVideoLyricLineBean bean = mLyricList.get(i);
      if (currentLyricTime > bean.start + bean.duration || bean.start <= currentLyricTime) {
        // 只参与渲染
        renderLyricList.remove(0);
        renderLyricList.add(0, bean);
        count = bean.lineCount;
      } else {
        // 需要参入渲染
        if (currentLyricTime < bean.start) {
          // count tracks rows used, including slot 0; the upcoming lyric that reaches mLineCount
          // is added and the scan stops. E.g. mLineCount 3, with B current and C, D upcoming at
          // one row each: count goes 1, 2, 3, giving [B, C, D] and mCurRenderLineCount 2.
          count += bean.lineCount;
          if (count >= mLineCount ) {
            mCurRenderLineCount += bean.lineCount;
            renderLyricList.add(insertIndex + 1, bean);
            break;
          } else {
            mCurRenderLineCount += bean.lineCount;
            insertIndex++;
            renderLyricList.add(insertIndex, bean);
          }
        }
      }
    }

    // Appends one blank row when fewer entries than mLineCount were collected.
    if (renderLyricList.size() < mLineCount) {
      renderLyricList.add(spaceLine);
      mCurRenderLineCount++;
    }

  }

}
