/*
 * Holds the render type codes and text alignment flags used by lyric configs, and builds the
 * matching renderer for a config. getTextRender switches on config.lyricTextConfig.type and
 * creates one of eight renderer subclasses. Any other code falls back to the normal renderer. The
 * config is handed to the new renderer before it is returned.
 */
package com.lorrenia.stvideosdk.core.view.text;

/**
 * 歌词文本渲染辅助类
 *
 */

public class STVideoLyricRenderHelper {


  /**
   * 歌词类型
   */
  public static final int RENDER_TYPE_SINGLE_LINE_LYRIC = 1;
  /**
   * Each code from 1 to 8 maps to exactly one case in getTextRender.
   */
  public static final int RENDER_TYPE_NORMAL_LYRIC = 2;
  public static final int RENDER_TYPE_ROLL_LYRIC = 3;
  public static final int RENDER_TYPE_PAGE_LYRIC = 4;
  public static final int RENDER_TYPE_PAGE_LINE_ICON_LYRIC = 5;
  public static final int RENDER_TYPE_DYE_TOP_LYRIC = 6;
  public static final int RENDER_TYPE_DYE_ALL_LINE_LYRIC = 7;
  public static final int RENDER_TYPE_SINGLE_LYRIC_TO_MULTI_LINE_LYRIC = 8;


  /**
   * 文本对齐方式-左对齐
   */
  public static final int TEXT_ALIGN_LEFT = 1;
  /**
   * The alignment values are distinct powers of two, so they can be combined as bits; for example
   * 12 is HORIZONTAL_CENTER (4) plus TOP (8).
   */
  public static final int TEXT_ALIGN_RIGHT = 2;
  public static final int TEXT_ALIGN_HORIZONTAL_CENTER = 4;
  public static final int TEXT_ALIGN_TOP = 8;
  public static final int TEXT_ALIGN_BOTTOM = 16;
  public static final int TEXT_ALIGN_VERTICAL_CENTER = 32;


  public static STVideoAbsLyricRender getTextRender(STVideoLyricInfo config) {
    STVideoAbsLyricRender render;
    switch (config.lyricTextConfig.type) {
      case RENDER_TYPE_SINGLE_LINE_LYRIC:
        render = new STVideoSingleLineLyricRender();
        break;
      case RENDER_TYPE_NORMAL_LYRIC:
        render = new STVideoLyricNormalRender();
        break;
      case RENDER_TYPE_ROLL_LYRIC:
        render = new STVideoLyricRollRender();
        break;
      case RENDER_TYPE_PAGE_LYRIC:
        render = new STVideoLyricPageRender();
        break;
      case RENDER_TYPE_PAGE_LINE_ICON_LYRIC:
        render = new STVideoLyricPageLineIconRender();
        break;
      case RENDER_TYPE_DYE_TOP_LYRIC:
        render = new STVideoLyricDyeTopRender();
        break;
      case RENDER_TYPE_DYE_ALL_LINE_LYRIC:
        render = new STVideoLyricDyeAllLineRender();
        break;
      case RENDER_TYPE_SINGLE_LYRIC_TO_MULTI_LINE_LYRIC:
        render = new STVideoLyricSingleToMultiLineRollRender();
        break;
      // Unknown codes, including 0, get the normal renderer instead of an error.
      default:
        render = new STVideoLyricNormalRender();
        break;
    }
    // Every returned renderer has already received the config through setLyricInfo.
    render.setLyricInfo(config);
    return render;
  }

}
