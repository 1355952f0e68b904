/*
 * Validates sentence score grades. getScoreLevel passes through any value from 0 to 6 and turns
 * everything else into GRADE_NONE (0). SourceLevel names those seven grades, from none through D
 * up to AAA.
 */
package com.lorrenia.starmaker.audio.parms;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Describe: 歌曲中句打分等级
 */
public class SMScoreLevel {
    /**
     * 校验分数等级，若传入异常值，则返回等级0
     * @param level 等级
     * @return level
     */
    public static int getScoreLevel(int level){
        int resultLevel = SourceLevel.GRADE_NONE;
        // Example: 4 returns 4 (grade A), while 7 or -1 return 0.
        if (level<=6 && level>=0){
            resultLevel = level;
        }
        return resultLevel;
    }

    /**
     * With source retention this annotation is gone after compilation, so only the int constants
     * exist at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceLevel {
        /**
         * 无等级
         */
        int GRADE_NONE = 0;
        /**
         * D等
         */
        int GRADE_D = 1;
        /**
         * C等
         */
        int GRADE_C = 2;
        /**
         * B等
         */
        int GRADE_B = 3;
        /**
         * A等
         */
        int GRADE_A = 4;
        /**
         * AA等
         */
        int GRADE_AA = 5;
        /**
         * AAA等
         */
        int GRADE_AAA = 6;
    }
}
