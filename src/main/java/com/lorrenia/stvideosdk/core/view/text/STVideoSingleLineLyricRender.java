/*
 * Draws only the lyric that getCurrentLyricLineBean returns for the current time, one row per
 * sub-line in mBackgroundColor. mTextAlign picks left, right or horizontal center by exact match.
 * Any other value, including combined flags, draws nothing, and so does a null lyric. Left
 * alignment starts at lineY at x 0, while right and center alignment center the block vertically
 * in mHeight and ignore lineY.
 */
package com.lorrenia.stvideosdk.core.view.text;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 每行歌词占据一行
 *
 */

public class STVideoSingleLineLyricRender extends STVideoAbsLyricRender{


  /**
   * The last lyric fetched by renderLyric, refreshed on every call.
   */
  protected STVideoLyricLineBean mLyricLineBean;

  @Override protected void renderLyric(long currentLyricTime, Canvas canvas, Paint paint) {
    mLyricLineBean = getCurrentLyricLineBean(currentLyricTime);
    if (mLyricLineBean != null) {

      if (mTextAlign == STVideoLyricRenderHelper.TEXT_ALIGN_LEFT) {
        drawLeftAlign(mLyricLineBean, canvas, paint);
      } else if (mTextAlign == STVideoLyricRenderHelper.TEXT_ALIGN_RIGHT) {
        drawRightAlign(mLyricLineBean, canvas, paint);
      } else if (mTextAlign == STVideoLyricRenderHelper.TEXT_ALIGN_HORIZONTAL_CENTER) {
        drawCenterAlign(mLyricLineBean, canvas, paint);

      }
    }

  }


  /**
   * 水平居中
   */
  private void drawCenterAlign(STVideoLyricLineBean lineBean, Canvas canvas, Paint paint) {

    float startY = mTextSize ;
    // 直接在中间显示第一行,文本一般不超出控件宽度
    float eachLineHeight = (lineBean.lineCount * mTextSize) + ((lineBean.lineCount - 1) * (mTextLineSpace - 1) * mTextSize);
    float remainHeight = (mHeight - eachLineHeight);
    float startSpace = remainHeight / 2.0f;
    paint.setColor(mBackgroundColor);
    for (STVideoLyricLineBean bean : lineBean.subLines) {
      // Centers each row on its own width, e.g. mWidth 600 and width 200 give x 200.
      float posX = (mWidth - bean.width) / 2.0f;
      canvas.drawText(bean.getAlLText(), posX, startSpace + startY, paint);
      startY += (mTextSize * mTextLineSpace);
    }
  }

  /**
   * 左对齐,暂时不实现垂直居中
   */
  private void drawLeftAlign(STVideoLyricLineBean lineBean, Canvas canvas, Paint paint) {
    float startY = mTextSize ;
    paint.setColor(mBackgroundColor);
    for (STVideoLyricLineBean bean : lineBean.subLines) {
      // Rows start at x 0 and go down from lineY.
      canvas.drawText(bean.getAlLText(), 0, lineY + startY, paint);
      startY += (mTextSize * mTextLineSpace);
    }

  }

  /**
   * 右对齐
   */
  private void drawRightAlign(STVideoLyricLineBean lineBean, Canvas canvas, Paint paint) {
    float startY = mTextSize;
    // 直接在中间显示第一行,文本一般不超出控件宽度
    float eachLineHeight = (lineBean.lineCount * mTextSize) + ((lineBean.lineCount - 1) * (mTextLineSpace - 1) * mTextSize);
    float remainHeight = (mHeight - eachLineHeight);
    float startSpace = remainHeight / 2.0f;
    paint.setColor(mBackgroundColor);
    for (STVideoLyricLineBean bean : lineBean.subLines) {
      // The right edge of each row meets mWidth; vertical placement matches the centered case.
      float posX = (mWidth - bean.width);
      canvas.drawText(bean.getAlLText(), posX, startSpace + startY, paint);
      startY += (mTextSize * mTextLineSpace);
    }
  }

}
