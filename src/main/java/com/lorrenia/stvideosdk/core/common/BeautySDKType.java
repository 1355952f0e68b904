/*
 * Source-retained int constants that name the available beauty SDK choices, spaced 10000 apart so
 * each value marks one option.
 */
package com.lorrenia.stvideosdk.core.common;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface BeautySDKType {
    int Default = 0;
    int StarMaker = 10000;
    int TencentXMagic = 20000;
}
