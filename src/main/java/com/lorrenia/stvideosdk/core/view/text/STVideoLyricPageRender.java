/*
 * Draws every sub-line of every prepared lyric in mBackgroundColor, one row each, spaced by
 * mTextSize times mTextLineSpace, at x = (mWidth - width) * mOffsetXFactor. Playback time never
 * changes the color, and there is no row cap.
 */
package com.lorrenia.stvideosdk.core.view.text;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 翻页歌词渲染
 */

public class STVideoLyricPageRender extends STVideoAbsLyricRender {



  @Override protected void renderLyric(long currentLyricTime, Canvas canvas, Paint paint) {
    float startY = mTextSize;

    paint.setColor(mBackgroundColor);
    for (STVideoLyricLineBean bean : renderLyricList) {
      for (STVideoLyricLineBean subLine : bean.subLines) {
        float posX = (mWidth - subLine.width) * mOffsetXFactor;
        canvas.drawText(subLine.getAlLText(),posX , lineY+startY, paint);
        startY += (mTextSize * mTextLineSpace);
      }
    }
  }

}
