/*
 * Source-retained int codes for how live output is encoded: by hardware, by software, or by
 * passing the OpenGL texture straight to a callback.
 */
package com.lorrenia.stvideosdk.core.common;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface LiveEncodeType {
    /**
     * 硬件编码
     */
    int HARDWARE_ENCODE = 0;
    /**
     * 软件编码
     */
    int SOFTWARE_ENCODE = 1;
    /**
     * 自定义，直接回调OpenGL Texture
     */
    int TEXTURE_CALLBACK = 2;
}
