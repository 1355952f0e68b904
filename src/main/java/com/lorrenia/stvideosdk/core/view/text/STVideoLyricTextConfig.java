/*
 * Plain settings object for lyric drawing, with public fields and defaults. getTextRender reads
 * type from it through STVideoLyricInfo.lyricTextConfig, and the containing info reaches the
 * renderer through setLyricInfo.
 */
package com.lorrenia.stvideosdk.core.view.text;

import android.graphics.Color;
import android.graphics.Typeface;

/**
 * 歌词文本属性
 *
 */

public class STVideoLyricTextConfig {

  /**
   * One of the RENDER_TYPE_* codes in STVideoLyricRenderHelper; 1 selects the single-line
   * renderer.
   */
  public int type = 1;

  public Typeface textTypeface = null;

  /**
   * 歌词绘制的区域
   */
  public int x, y, width, height;

  /**
   * 歌词字体大小, px单位
   */
  public int textSize;

  /**
   * 行间距
   */
  public float textLineSpace = 1.5f;


  /**
   * The bit sum of TEXT_ALIGN_HORIZONTAL_CENTER (4) and TEXT_ALIGN_TOP (8).
   */
  public int textAlign = 12;

  /**
   * 歌词背景颜色
   */
  public int textBackgroundColor = Color.WHITE;

  /**
   * 歌词已经选择的颜色
   */
  public int textSelectedColor = 0;

  /**
   * 歌词前景色
   */
  public int textForegroundColor = 0;


  /**
   * 歌词呈现的行数
   */
  public int lineCount = 1;

  /**
   * 行高亮的缩放比例
   */
  public float focusTextSizeScale = 1.5f ;

  /**
   * 未选择 多句播放时 序号颜色
   */
  public int markDefaultColor = Color.parseColor("#C7C7C7");

  /**
   * 多句播放 选择的序号颜色
   */
  public int markSelectColor = Color.parseColor("#F7C606");

  /**
   * 歌词阴影
   */
  public boolean isLyricShader = true;

  /**
   * 阴影模糊半径
   */
  public float lyricShaderRadius = 1;
  /**
   * 阴影偏移X
   */
  public float lyricShaderDx = 1;

  /**
   * 阴影偏移Y
   */
  public float lyricShaderDy = 1;

  /**
   * 阴影颜色
   */
  public int lyricShaderColor = Color.BLACK;

  /**
   * 歌词放大的动画时长
   */
  public float enterFadeTime = 200;

  /**
   * 是否从右到左
   */
  public boolean isRightToLeft = false;

  /**
   * 歌词开始的时间偏移
   */
  public long startOffsetTime = 0;


}
