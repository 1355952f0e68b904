/*
 * Source-only int codes that pick a recording strategy: 0 keeps the default and 1 selects the
 * experimental variant.
 */
package com.lorrenia.starmaker.audio.basic;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(value = RetentionPolicy.SOURCE)
public @interface AudioStrategy {

    // 原始策略
    int DEFAULT = 0;
    // 实验策略，仅在OpenSL模式下才创建Java录音的对象
    int ONLY_CREATE_JAVA_RECORD_WHEN_USE_OPENSL = 1;

}
