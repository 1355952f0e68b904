/*
 * Render mode codes as IntDef ints: NONE is -1, DEFAULT is 0 and BLUR_EDGE_FADE is 1.
 */
package com.lorrenia.stvideosdk.core.common;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@IntDef({VideoPlayRenderType.BLUR_EDGE_FADE, VideoPlayRenderType.DEFAULT, VideoPlayRenderType.NONE})
public @interface VideoPlayRenderType {
  int DEFAULT = 0;
  int NONE = -1;
  int BLUR_EDGE_FADE = 1;
}
