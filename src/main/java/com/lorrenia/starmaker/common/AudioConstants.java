/*
 * Shared audio defaults: the AAC MIME type, the encoder bitrate, the recorder volume bounds, the
 * default loudness and the PCM frame sizes.
 */
package com.lorrenia.starmaker.common;

public class AudioConstants {

    public static final String DEFAULT_MIME_TYPE = "audio/mp4a-latm";
    /**
     * 64 * 1024 = 65536 bits per second.
     */
    public static final int DEFAULT_AUDIO_ENCODE_BITRATE = 64 * 1024;
    // Audio Recorder constants
    public static final int AUDIO_RECORDER_MAX_VOLUME    = Short.MAX_VALUE; // 32767
    public static final int AUDIO_RECORDER_MIN_VOLUME    = 0;
    public static final double DEFAULT_AUDIO_LOUDNESS    = -14.57d;

    /**
     * For 16-bit PCM, two channels of two bytes each make 4 bytes per frame, and one channel makes
     * 2.
     */
    public static final int SAMPLE_SIZE_PCM_STEREO       = 4;
    public static final int SAMPLE_SIZE_PCM_MONO         = 2;
}
