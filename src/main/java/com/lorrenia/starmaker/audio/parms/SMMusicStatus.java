/*
 * Source-retained int constants for background music state: pause 1, resume 2, stop 3.
 */
package com.lorrenia.starmaker.audio.parms;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Describe: 背景音乐状态
 */
@Retention(RetentionPolicy.SOURCE)
public @interface SMMusicStatus {
    int STOP = 3;
    int PAUSE = 1;
    int RESUME = 2;
}
