package com.lorrenia.starmaker.audio.parms;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Describe: 人声增益选项
 */
@Retention(RetentionPolicy.SOURCE)
public @interface VocalGainMode {

    /**
     * 伴奏1.5倍模式
     */
    int GAIN_MODE_1_5X_ACC = 0;
    /**
     * 自动模式
     */
    int GAIN_MODE_AUTO = 1;
}
