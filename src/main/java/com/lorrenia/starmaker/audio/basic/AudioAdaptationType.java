package com.lorrenia.starmaker.audio.basic;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 音频适配类型
 */
@Retention(value = RetentionPolicy.SOURCE)
public @interface AudioAdaptationType {

    // 不指定适配方式
    int UNSPECIFIED = -2;
    // 默认
    int DEFAULT = -1;
    // 0: OpenSL
    int OPENSL = 0;
    // 1: AAudio
    int AAUDIO = 1;
    // 2: Java
    int JAVA = 2;
    // 3: 特殊
    int SPECIAL = 3;
    // 4: 混合
    int MIXED = 4;
    // 5: Java+适配算法
    int JAVA_MS = 5;


}
