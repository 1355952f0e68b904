/*
 * Groups the recording speed constants in a source-retained annotation, so the values are plain
 * ints; NORMAL is 0, the fast speeds are 11 and 12, and the slow speeds are 21 and 22.
 */
package com.lorrenia.stvideosdk.core.encoder;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 录制类型
 *
 */

public class RecordSpeedType {

    @Retention(RetentionPolicy.SOURCE)
    public @interface SpeedType {
        /**
         * 极快
         */
        int VERY_FAST = 12;

        /**
         * 快速
         */
        int FAST = 11;

        /**
         * 正常
         */
        int NORMAL = 0;

        /**
         * 慢速
         */
        int SLOW = 21;

        /**
         * 极慢
         */
        int VERY_SLOW = 22;
    }
}
