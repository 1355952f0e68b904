/*
 * Draws the prepared lyric lines top to bottom, one row per sub-line, spaced by mTextSize times
 * mTextLineSpace. It stops once mLineCount rows are drawn: lineCount starts at 1, so with
 * mLineCount 3 exactly three rows appear.
 */
package com.lorrenia.stvideosdk.core.view.text;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 普通歌词渲染实现
 *
 */

public class STVideoLyricNormalRender extends STVideoAbsLyricRender {


  @Override protected void renderLyric(long currentLyricTime, Canvas canvas, Paint paint) {
    float startY = mTextSize;
    int lineCount = 1;
    for (int i = 0; i < renderLyricList.size(); i++) {
      STVideoLyricLineBean bean = renderLyricList.get(i);
      for (int j = 0; j < bean.subLines.size(); j++) {
        STVideoLyricLineBean subLine = bean.subLines.get(j);
        // The very first row always uses the selected color. Other rows use it only when their
        // lyric started before currentLyricTime; otherwise they use mBackgroundColor.
        if (j == 0 && i==0){
          paint.setColor(mTextSelectedColor);
        }else if (bean.start<currentLyricTime){
          paint.setColor(mTextSelectedColor);
        }else{
          paint.setColor(mBackgroundColor);
        }

        // E.g. mWidth 600, width 200 and mOffsetXFactor 0.5 give x 200.
        float posX = (mWidth - subLine.width) * mOffsetXFactor;
        canvas.drawText(subLine.getAlLText(), posX, lineY + startY, paint);
        startY += (mTextSize * mTextLineSpace);
        lineCount++;
        if (lineCount > mLineCount) {
          return;
        }
      }
    }
  }

}
