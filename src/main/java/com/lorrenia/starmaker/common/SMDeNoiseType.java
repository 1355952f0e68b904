/*
 * Groups the denoise levels as int constants from 0 to 5. The annotation has SOURCE retention, so
 * it is not kept at runtime.
 */
package com.lorrenia.starmaker.common;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class SMDeNoiseType {
    @Retention(RetentionPolicy.SOURCE)
    public @interface DeNoiseType {
        int NONE                 = 0;
        int LOW                  = 1;
        int MODERATE             = 2;
        int HIGH                 = 3;
        int VERY_HIGH            = 4;
        int VOCAL                = 5;
    }
}
