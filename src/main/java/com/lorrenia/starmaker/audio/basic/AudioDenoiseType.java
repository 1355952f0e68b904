/*
 * Plain int codes for denoise settings: 0 turns it off, and 1 to 4 name the listed levels.
 */
package com.lorrenia.starmaker.audio.basic;

public class AudioDenoiseType {

    public static final int DENOISE_NONE = 0;
    public static final int DENOISE_WEBRTC_KLOW = 1;
    public static final int DENOISE_WEBRTC_K_MODERATE = 2;
    public static final int DENOISE_WEBRTC_K_HIGH = 3;
    public static final int DENOISE_WEBRTC_K_VERY_HIGH = 4;
}
