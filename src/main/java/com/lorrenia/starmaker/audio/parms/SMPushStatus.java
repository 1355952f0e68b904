package com.lorrenia.starmaker.audio.parms;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Describe: 推歌状态
 */
@Retention(RetentionPolicy.SOURCE)
public @interface SMPushStatus {

    /**
     * 推人声/推伴奏
     */
    int PUSH_VOCAL_PUSH_ACCOMPANY = 0;
    /**
     * 推人声/静音伴奏
     */
    int PUSH_VOCAL_MUTE_ACCOMPANY = 1;
    /**
     * 静音人声/推伴奏
     */
    int MUTE_VOCAL_PUSH_ACCOMPANY = 2;
    /**
     * 静音人声/静音伴奏
     */
    int MUTE_VOCAL_MUTE_ACCOMPANY = 3;
}
