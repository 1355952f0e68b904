/*
 * Shows one lyric at a time filling the whole window. onProcessLyric pads each lyric in mLyricList
 * with blank rows until it has mLineCount sub-lines, then builds the window like the scrolling
 * renderer, latest started lyric first. renderLyric draws it with the same grow-and-slide fade and
 * stops after mLineCount rows, so the padding pushes the next lyric out of view. Padding changes
 * the shared lyric beans in place.
 */
package com.lorrenia.stvideosdk.core.view.text;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 将单句歌词转为多句固定显示
 */
public class STVideoLyricSingleToMultiLineRollRender extends STVideoAbsLyricRender {

  /**
   * A single-space line used as the blank row and, repeatedly, as the padding sub-line.
   */
  private STVideoLyricLineBean spaceLine;
  public STVideoLyricSingleToMultiLineRollRender() {
    super();
    spaceLine = new STVideoLyricLineBean();
    STVideoLyricLineBean.WordBean wordBean = new STVideoLyricLineBean.WordBean();
    wordBean.text = " ";
    STVideoLyricLineBean lineBean = new STVideoLyricLineBean();
    lineBean.words.add(wordBean);
    spaceLine.subLines.add(lineBean);
  }


  /**
   * Measures at the focused size so widths match the largest drawn text; renderLyric scales them
   * for smaller sizes.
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

    // Sets a base color up front because the fade branch below sets none of its own.
    paint.setColor(mBackgroundColor);

    for (STVideoLyricLineBean bean : renderLyricList) {

      if (bean.start <= currentLyricTime && currentLyricTime <= bean.start + mEnterFadeTime){
        isCurLyric = true;
        // Example: mEnterFadeTime 200, mFocusTextSizeScale 1.5 and 50 elapsed give factor 0.25,
        // size 1.125 * mTextSize, width scale 0.75, and a downward offset of 0.75 of a row step.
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
    renderLyricList.add(0, spaceLine);
    int insertIndex = 0;
    for (int i = 0; i < mLyricList.size(); i++) {
      STVideoLyricLineBean bean = mLyricList.get(i);

      // E.g. with mLineCount 3, a one-row lyric gets two copies of spaceLine appended and
      // lineCount becomes 3. Because lineCount is raised, later calls do not pad again. Lyrics
      // already at or above mLineCount rows are left as they are.
      if(bean.lineCount<mLineCount){
        int diff = mLineCount - bean.lineCount;
        for (int m = 0; m < diff; m++) {
          bean.subLines.add(spaceLine);
          bean.lineCount++;
        }
      }

      // Slot 0 ends up holding the last started lyric in list order; before any lyric starts, it
      // stays blank.
      if (currentLyricTime > bean.start + bean.duration || bean.start <= currentLyricTime) {
        // 只参与渲染
        renderLyricList.remove(0);
        renderLyricList.add(0, bean);
        count = bean.lineCount;
      } else {
        // 需要参入渲染
        if (currentLyricTime < bean.start) {
          // After padding, a started lyric alone sets count to mLineCount, so the first upcoming
          // lyric reaches the limit, is added and ends the scan.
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

    // Appends a trailing blank row when fewer entries than mLineCount were collected.
    if (renderLyricList.size() < mLineCount) {
      renderLyricList.add(spaceLine);
      mCurRenderLineCount++;
    }

  }

}
