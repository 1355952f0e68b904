package com.lorrenia.stvideosdk.core.common;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Description : 录制模式
 */
@Retention(RetentionPolicy.SOURCE)
public @interface CaptureMode {
    /**
     * 普通模式
     */
    int COMMON = 0;
    /**
     * 包含额外视频轨道
     */
    int WITH_EXTRA_VIDEO = 1;
}
