/*
 * Source-retention annotation that names four correction levels as the ints 0 to 3, from NONE to
 * HIGH.
 */
package com.lorrenia.starmaker.audio.parms;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface AudioCorrectionLevel {
    int NONE = 0;
    int LOW = 1;
    int MIDDLE = 2;
    int HIGH = 3;
}
