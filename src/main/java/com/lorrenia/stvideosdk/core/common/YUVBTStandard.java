/*
 * IntDef codes that select BT.601 color conversion with full range (0) or video range (1).
 */
package com.lorrenia.stvideosdk.core.common;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@IntDef({YUVBTStandard.BT_601_FULL_RANGE, YUVBTStandard.BT_601_VIDEO_RANGE})
@Retention(RetentionPolicy.SOURCE)
public @interface YUVBTStandard {
  int BT_601_FULL_RANGE = 0;
  int BT_601_VIDEO_RANGE = 1;
}
