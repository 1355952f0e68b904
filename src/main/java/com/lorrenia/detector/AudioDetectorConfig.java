/*
 * Bundles three public int audio settings; the no-argument constructor leaves all three zero,
 * while the other constructor sets each one.
 */
package com.lorrenia.detector;

public class AudioDetectorConfig {
    public int sampleRate;
    public int channelCount;
    public int bufferSize;

    public AudioDetectorConfig() {

    }

    public AudioDetectorConfig(int sampleRate, int channelCount, int bufferSize) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.bufferSize = bufferSize;
    }
}
