/*
 * Source-only int scale for noise reduction, from 0 for none up to 4 for the highest.
 */
package com.lorrenia.starmaker.audio.basic;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(value = RetentionPolicy.SOURCE)
public @interface NoiseReductionLevel {
    int NONE = 0;
    int LOW = 1;
    int MODERATE = 2;
    int HIGH = 3;
    int HIGHEST = 4;
}
