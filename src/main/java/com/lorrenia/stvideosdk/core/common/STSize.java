/*
 * Holds a mutable width and height pair and maps a size-ratio code to fixed dimensions for face
 * detection, textures, rendering and camera requests. Ratio codes come in groups of hundreds:
 * 101–103 for 1:1, 201–203 for 4:3 and 301–303 for 16:9. The range-based lookups compare a code
 * against each group base to choose the aspect, while the switch-based ones match exact codes to
 * choose the low, mid or high tier. getRenderTextureSize hands every code it does not list to
 * getTextureSize, and unknown codes fall back to 16:9 sizes in most lookups.
 */
package com.lorrenia.stvideosdk.core.common;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class STSize {
  public int width;
  public int height;

  /**
   * Group bases for the SizeRatio codes. The range-based lookups test against these, so any value
   * from 300 up counts as 16:9 there.
   */
  private static final int RATIO_1_1_BEGIN = 100;
  private static final int RATIO_4_3_BEGIN = 200;
  private static final int RATIO_16_9_BEGIN = 300;

  @Retention(RetentionPolicy.SOURCE)
  @IntDef({SizeRatio.RATIO_1_1_LOW, SizeRatio.RATIO_1_1_MID, SizeRatio.RATIO_1_1_HIGH, SizeRatio.RATIO_4_3_LOW,
          SizeRatio.RATIO_4_3_MID,
          SizeRatio.RATIO_4_3_HIGH, SizeRatio.RATIO_16_9_LOW, SizeRatio.RATIO_16_9_MID, SizeRatio.RATIO_16_9_HIGH})
  public @interface SizeRatio {
    int RATIO_1_1_LOW = RATIO_1_1_BEGIN + 1;
    int RATIO_1_1_MID = RATIO_1_1_BEGIN + 2;
    int RATIO_1_1_HIGH = RATIO_1_1_BEGIN + 3;

    int RATIO_4_3_LOW = RATIO_4_3_BEGIN + 1;
    int RATIO_4_3_MID = RATIO_4_3_BEGIN + 2;
    int RATIO_4_3_HIGH = RATIO_4_3_BEGIN + 3;

    int RATIO_16_9_LOW = RATIO_16_9_BEGIN + 1;
    int RATIO_16_9_MID = RATIO_16_9_BEGIN + 2;
    int RATIO_16_9_HIGH = RATIO_16_9_BEGIN + 3;
  }

  public STSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public void update(int width, int height) {
    this.width = width;
    this.height = height;
  }

  /**
   * Area in pixels, for example 720 x 1280 = 921600.
   */
  public int getPixels() {
    return width * height;
  }

  /**
   * Chooses by range rather than by exact code, so 250 counts as 4:3 and gives 180x240. Values
   * below 100 fall through to 180x320.
   */
  public static STSize getFaceDetectSize(int sizeRatio) {
    if (sizeRatio >= RATIO_16_9_BEGIN) {
      return new STSize(180, 320);
    } else if (sizeRatio >= RATIO_4_3_BEGIN) {
      return new STSize(180, 240);
    } else if (sizeRatio >= RATIO_1_1_BEGIN) {
      return new STSize(180, 180);
    }

    return new STSize(180, 320);
  }

  /**
   * Width is the short side in every case. Any code not listed, including 0, returns 720x1280.
   */
  public static STSize getTextureSize(int sizeRatio) {
    switch (sizeRatio) {
      case SizeRatio.RATIO_1_1_LOW:
        return new STSize(480, 480);
      case SizeRatio.RATIO_1_1_MID:
        return new STSize(540, 540);
      case SizeRatio.RATIO_1_1_HIGH:
        return new STSize(720, 720);
      case SizeRatio.RATIO_4_3_LOW:
        return new STSize(480, 640);
      case SizeRatio.RATIO_4_3_MID:
        return new STSize(540, 720);
      case SizeRatio.RATIO_4_3_HIGH:
        return new STSize(720, 960);
      case SizeRatio.RATIO_16_9_LOW:
        return new STSize(360, 640);
      case SizeRatio.RATIO_16_9_MID:
        return new STSize(540, 960);
      case SizeRatio.RATIO_16_9_HIGH:
        return new STSize(720, 1280);
    }

    return new STSize(720, 1280);
  }

  /**
   * Returns the switch result for the three MID codes and otherwise delegates to getTextureSize,
   * so RATIO_4_3_HIGH, for example, yields 720x960.
   */
  public static STSize getRenderTextureSize(int sizeRatio) {
    STSize sizeSpecial = null;

    switch (sizeRatio) {
      case SizeRatio.RATIO_1_1_MID:
        sizeSpecial = new STSize(540, 540);
        break;
      case SizeRatio.RATIO_4_3_MID:
        sizeSpecial = new STSize(540, 720);
        break;
      case SizeRatio.RATIO_16_9_MID:
        sizeSpecial = new STSize(540, 960);
        break;
    }

    if (sizeSpecial != null) {
      return sizeSpecial;
    }

    return getTextureSize(sizeRatio);
  }

  /**
   * The 1:1 and 4:3 codes share the 4:3 camera sizes: MID and HIGH ask for 720x960 and LOW asks
   * for 480x640. 16:9 MID and HIGH share 720x1280.
   */
  public static STSize getExpectCameraSize(int sizeRatio) {
    switch (sizeRatio) {
      case SizeRatio.RATIO_1_1_MID:
      case SizeRatio.RATIO_1_1_HIGH:
      case SizeRatio.RATIO_4_3_MID:
      case SizeRatio.RATIO_4_3_HIGH:
        return new STSize(720, 960);
      case SizeRatio.RATIO_1_1_LOW:
      case SizeRatio.RATIO_4_3_LOW:
        return new STSize(480, 640);
      case SizeRatio.RATIO_16_9_LOW:
        return new STSize(360, 640);
      case SizeRatio.RATIO_16_9_MID:
      case SizeRatio.RATIO_16_9_HIGH:
        return new STSize(720, 1280);
    }

    return new STSize(720, 1280);
  }

  /**
   * Unlike the other lookups, this one gives the wider side first: 640x360 for codes from 300 up,
   * and 640x480 for everything else, including unknown codes.
   */
  public static STSize getDefaultCameraSize(int sizeRatio) {
    if (sizeRatio >= RATIO_16_9_BEGIN) {
      return new STSize(640, 360);
    }

    return new STSize(640, 480);
  }
}
