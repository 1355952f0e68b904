/*
 * Source-retained int codes that place a video to the left, right, top or bottom, numbered 0 to 3.
 */
package com.lorrenia.stvideosdk.core.common;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface PositionType {
    /**
     * 排在左边
     */
    int VIDEO_AT_LEFT = 0;
    /**
     * 排在右边
     */
    int VIDEO_AT_RIGHT = 1;
    /**
     * 排在上面
     */
    int VIDEO_AT_TOP = 2;
    /**
     * 排在下面
     */
    int VIDEO_AT_BOTTOM = 3;
}
