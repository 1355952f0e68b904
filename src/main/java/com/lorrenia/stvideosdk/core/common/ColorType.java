/*
 * Source-retained int codes for two YUV pixel layouts, I420 as 1 and NV12 as 2.
 */
package com.lorrenia.stvideosdk.core.common;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ColorType {
    int I420 = 1;
    int NV12 = 2;
}
