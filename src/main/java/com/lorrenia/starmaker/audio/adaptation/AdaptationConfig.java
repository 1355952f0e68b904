/*
 * Mutable holder for device audio adaptation settings: sample rate, play and record channel
 * counts, buffer size, record adaptation type, and a system ear-back flag. build returns a fresh
 * instance and every setter returns this, so calls chain, as in
 * AdaptationConfig.build().setSampleRate(44100).setBufferSize(1024). No setter checks its value;
 * any int left unset stays 0 and the flag stays false. IDeviceAudioAdapter.init takes this object.
 */
package com.lorrenia.starmaker.audio.adaptation;

public class AdaptationConfig {

    /**
     * 采样率
     */
    private int sampleRate;

    /**
     * 播放声道数
     */
    private int playChannels;

    /**
     * 录音声道数
     */
    private int recordChannels;

    /**
     * 缓存区大小
     */
    private int bufferSize;

    /**
     * 录音混音适配类型 Record Audio Adaptation Type
     */
    private int audioRecordAdaptationType = 0;

    /**
     * 是否开启系统耳返功能
     */
    private boolean isEnableSystemEarBackFeature;

    /**
     * Same as the no-argument constructor; every field starts at its default.
     */
    public static AdaptationConfig build() {
        return new AdaptationConfig();
    }

    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * The rate is stored unchecked, so the caller must pick one the device supports.
     */
    public AdaptationConfig setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
        return this;
    }

    public int getPlayChannels() {
        return playChannels;
    }

    public AdaptationConfig setPlayChannels(int playChannels) {
        this.playChannels = playChannels;
        return this;
    }

    public int getRecordChannels() {
        return recordChannels;
    }

    public AdaptationConfig setRecordChannels(int recordChannels) {
        this.recordChannels = recordChannels;
        return this;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public AdaptationConfig setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
        return this;
    }

    public int getAudioRecordAdaptationType() {
        return audioRecordAdaptationType;
    }

    public AdaptationConfig setAudioRecordAdaptationType(int audioRecordAdaptationType) {
        this.audioRecordAdaptationType = audioRecordAdaptationType;
        return this;
    }

    public boolean isEnableSystemEarBackFeature() {
        return isEnableSystemEarBackFeature;
    }

    /**
     * Stored independently of audioRecordAdaptationType; nothing here keeps the two consistent.
     */
    public AdaptationConfig setEnableSystemEarBackFeature(boolean enableSystemEarBackFeature) {
        isEnableSystemEarBackFeature = enableSystemEarBackFeature;
        return this;
    }

    @Override
    public String toString() {
        return "AdaptationConfig{" +
                "sampleRate=" + sampleRate +
                ", playChannels=" + playChannels +
                ", recordChannels=" + recordChannels +
                ", bufferSize=" + bufferSize +
                ", audioRecordAdaptationType=" + audioRecordAdaptationType +
                ", isEnableSystemEarBackFeature=" + isEnableSystemEarBackFeature +
                '}';
    }
}
