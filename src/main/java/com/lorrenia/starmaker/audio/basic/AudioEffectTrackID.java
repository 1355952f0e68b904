/*
 * Source-retained annotation with a single int track id constant, whose value is 1.
 */
package com.lorrenia.starmaker.audio.basic;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(value = RetentionPolicy.SOURCE)
public @interface AudioEffectTrackID {
    int AET_VOCAL_SPECIAL_AE = 1;
}
