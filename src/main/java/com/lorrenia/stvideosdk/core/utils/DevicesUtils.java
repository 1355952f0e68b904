/*
 * Applies per-device workarounds by matching the lowercased Build.MODEL against model families,
 * turning off the FBO pool on a match, and keeps a static preview-FPS-range flag.
 */
package com.lorrenia.stvideosdk.core.utils;

import android.os.Build;

import java.util.ArrayList;

/**
 * 机型适配
 */
public class DevicesUtils {

  private static final ArrayList<String> S_DISABLE_FBO_POOL_DEVICES_SERIES = new ArrayList<>(4);
  private static final ArrayList<String> S_DISABLE_SET_PREVIEW_FPS_RANGE_DEVICES_SERIES = new ArrayList<>(4);

  /**
   * Starts true, so the getter reports the FPS range as disabled until the setter passes false.
   */
  private static boolean sDisableSetPreviewFpsRange = true;
  static {
    S_DISABLE_FBO_POOL_DEVICES_SERIES.add("infinix");
    S_DISABLE_FBO_POOL_DEVICES_SERIES.add("redmi 6a");
    S_DISABLE_SET_PREVIEW_FPS_RANGE_DEVICES_SERIES.add("pixel");
  }

  public static void checkDevicesAdaptation() {
    if (!Build.MODEL.isEmpty()) {
      // Lowercasing matches the lowercase entries, and contains() matches substrings, so a model
      // such as "Redmi 6A Pro" also hits "redmi 6a".
      String model = Build.MODEL.toLowerCase();
      Logger.d("checkDevicesAdaptation()-->>MODEL: " + Build.MODEL);
      for (String e : S_DISABLE_FBO_POOL_DEVICES_SERIES) {
        if (model.contains(e)) {
          MemCmdLevel1.INSTANCE.enableFBOPool(false);
          Logger.d("checkDevicesAdaptation()-->>disable_fbo_pool.");
          // The first matching family is enough to disable the pool, so the loop stops there.
          break;
        }
      }
    }
  }

  /**
   * Unlike the automatic check, this path calls setOptionPipe after changing the pool setting.
   */
  public static void enableFBOPool(boolean enable) {
    MemCmdLevel1.INSTANCE.enableFBOPool(enable);
    MemCmdLevel1.INSTANCE.setOptionPipe();
  }

  public static boolean isDisableSetPreviewFpsRange() {
    return sDisableSetPreviewFpsRange;
  }

  public static void setDisableSetPreviewFpsRange(boolean disableSetPreviewFpsRange) {
    sDisableSetPreviewFpsRange = disableSetPreviewFpsRange;
  }
}
