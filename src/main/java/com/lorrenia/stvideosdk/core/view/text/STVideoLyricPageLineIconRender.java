/*
 * Draws each prepared lyric with a status icon at the left edge and its sub-lines beside it.
 * Lyrics whose start has been reached get a filled icon in markSelectColor; later ones get an
 * outlined icon in markDefaultColor. The icon paths are parsed once on the first render and scaled
 * by mTextSize / iconRadius. Text is shifted right by the icon size plus padding on both sides.
 * Every entry in renderLyricList is drawn; there is no row cap.
 */
package com.lorrenia.stvideosdk.core.view.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import androidx.core.graphics.PathParser;

/**
 * 带序号翻页行歌词
 *
 */

public class STVideoLyricPageLineIconRender extends STVideoAbsLyricRender {

  private final int iconRadius = 34;
  private int       iconBorder = 34;
  private int       iconBorderPadding =10;

  private boolean  needLoadIcon  = true;
  private Path mDefaultIcon = null;
  private Path mSelectIcon = null;

  /**
   * Widens the measuring size to leave room for the icon. E.g. mTextSize 40, padding 10 and mWidth
   * 600 give scale 60 / 600 + 1 = 1.1 and a size of 44.
   */
  @Override protected int getMeasureTextSize() {
    float scale = ( mTextSize+iconBorderPadding*2 ) * 1.0f / mWidth+1.0f;
    int textSize = (int) Math.ceil(mTextSize * scale);
    return textSize;
  }

  private float iconScale = 1.0f;

  @Override protected void renderLyric(long currentLyricTime, Canvas canvas, Paint paint) {
    // Runs only once, so iconScale and iconBorder are fixed from mTextSize at this point, e.g. 40
    // / 34 ≈ 1.18 and 40 + 20 = 60.
    if (needLoadIcon){
      needLoadIcon = false;
      mDefaultIcon = PathParser.createPathFromPathData("M17,17m-16,0a16,16 0,1 1,32 0a16,16 0,1 1,-32 0");
      mDefaultIcon.setFillType(Path.FillType.EVEN_ODD);
      mSelectIcon = PathParser.createPathFromPathData("M17,0C26.389,0 34,7.611 34,17C34,26.389 26.389,34 17,34C7.611,34 0,26.389 0,17C0,7.611 7.611,0 17,0ZM24.78,10.066L14.891,20.059L9.887,15.659L7.906,17.912L15.034,24.18L26.912,12.176L24.78,10.066Z");
      mSelectIcon.setFillType(Path.FillType.EVEN_ODD);
      iconScale = mTextSize * 1.0f/iconRadius;
      iconBorder = mTextSize+iconBorderPadding*2;
    }

    float startY = mTextSize;
    for (STVideoLyricLineBean bean : renderLyricList) {
      // 绘制歌词起始的时间图标
      canvas.save();
      // Puts the icon's top-left at x = padding and about one text height above the baseline,
      // pushed down by padding / 2 (integer division, 5).
      canvas.translate(iconBorderPadding ,lineY+startY-mTextSize+(iconBorderPadding/2));
      canvas.scale(iconScale ,iconScale);
      if (bean.start<=currentLyricTime){
        paint.setColor(markSelectColor);
        canvas.drawPath(mSelectIcon ,paint);
      }else {
        paint.setColor(markDefaultColor);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(mDefaultIcon ,paint);
      }
      // Resets to FILL so the stroke style used for the outlined icon does not carry over to the
      // text drawn next.
      paint.setStyle(Paint.Style.FILL);
      canvas.restore();
      paint.setColor(mBackgroundColor);

      for (STVideoLyricLineBean subLine : bean.subLines) {
        canvas.drawText(subLine.getAlLText(),iconBorder , lineY+startY, paint);
        startY += (mTextSize * mTextLineSpace);
      }
    }

  }

}
