/*
 * Source-retained int codes for the 1:1, 4:3 and 16:9 ratio types, numbered from 100.
 */
package com.lorrenia.stvideosdk.core.common;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface RatioType {
    int TYPE_1_1 = 100;
    int TYPE_4_3 = 101;
    int TYPE_16_9 = 102;
}
