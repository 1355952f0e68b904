/*
 * Source-only int codes for the stream sharing mode: 0 is exclusive and 1 is shared.
 */
package com.lorrenia.starmaker.audio.basic;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(value = RetentionPolicy.SOURCE)
public @interface AudioSharingMode {
    int EXCLUSIVE = 0; // 独占模式
    int SHARED = 1; // 共享模式
}
