/*
 * Collects the settings used to configure an audio server: server type, sample rate, recorder and
 * player channel counts, stream and adaptation types, buffer size, two latency values, a strategy
 * code and an MMap flag. An instance comes from build() and is filled through setters that each
 * return this for chaining; no setter checks its argument. The MMap accessors are spelled
 * isMMapEnable and setMMapEnable, while the field is mmapEnable.
 */
package com.lorrenia.starmaker.audio.parms;

public class SMAudioConfigInfo {

    //服务类型
    private SMAudioServerParam.AudioServerType audioServerType;
    //采样率
    private int sampleRate;
    //录制通道数
    private int recorderChannelCount;
    //播放通道数
    private int playerChannelCount;

    /**
     * No meaning or allowed values are fixed here; the int is stored and passed on as given.
     */
    private int streamType;
    //适配类型
    private int adaptationType;
    /**
     * Zero until set; nothing derives it from the sample rate or channel counts.
     */
    private int bufferSize;

    //硬件延迟时间
    private int hardwareLatency;
    //用户调整延迟时间
    private int userAdjustLatency;
    //策略配置
    private int audioStrategy = 0;

    //是否启用MMap模式
    private boolean mmapEnable = true;

    /**
     * A fresh instance has audioStrategy 0 and mmapEnable true; mmapEnable is the one field whose
     * default differs from Java's zero, false or null, so callers that want it off must call
     * setMMapEnable(false).
     */
    public static SMAudioConfigInfo build() {
        return new SMAudioConfigInfo();
    }

    public SMAudioServerParam.AudioServerType getAudioServerType() {
        return audioServerType;
    }

    public SMAudioConfigInfo setAudioServerType(SMAudioServerParam.AudioServerType audioServerType) {
        this.audioServerType = audioServerType;
        return this;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * Any int is accepted, including 0, which is also the value left when this is never called.
     */
    public SMAudioConfigInfo setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
        return this;
    }

    public int getRecorderChannelCount() {
        return recorderChannelCount;
    }

    public SMAudioConfigInfo setRecorderChannelCount(int recorderChannelCount) {
        this.recorderChannelCount = recorderChannelCount;
        return this;
    }

    public int getPlayerChannelCount() {
        return playerChannelCount;
    }

    public SMAudioConfigInfo setPlayerChannelCount(int playerChannelCount) {
        this.playerChannelCount = playerChannelCount;
        return this;
    }

    public int getStreamType() {
        return streamType;
    }

    public SMAudioConfigInfo setStreamType(int streamType) {
        this.streamType = streamType;
        return this;
    }

    public int getAdaptationType() {
        return adaptationType;
    }

    public SMAudioConfigInfo setAdaptationType(int adaptationType) {
        this.adaptationType = adaptationType;
        return this;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public SMAudioConfigInfo setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
        return this;
    }

    public int getHardwareLatency() {
        return hardwareLatency;
    }

    public SMAudioConfigInfo setHardwareLatency(int hardwareLatency) {
        this.hardwareLatency = hardwareLatency;
        return this;
    }

    public int getUserAdjustLatency() {
        return userAdjustLatency;
    }

    public SMAudioConfigInfo setUserAdjustLatency(int userAdjustLatency) {
        this.userAdjustLatency = userAdjustLatency;
        return this;
    }

    public int getAudioStrategy() {
        return audioStrategy;
    }

    public SMAudioConfigInfo setAudioStrategy(int audioStrategy) {
        this.audioStrategy = audioStrategy;
        return this;
    }

    public boolean isMMapEnable() {
        return mmapEnable;
    }

    public SMAudioConfigInfo setMMapEnable(boolean mmapEnable) {
        this.mmapEnable = mmapEnable;
        return this;
    }

    /**
     * Lists every field for logging, including the server type through its own toString.
     */
    @Override
    public String toString() {
        return "SMAudioConfigInfo{" +
                "audioServerType=" + audioServerType +
                ", sampleRate=" + sampleRate +
                ", recorderChannelCount=" + recorderChannelCount +
                ", playerChannelCount=" + playerChannelCount +
                ", streamType=" + streamType +
                ", adaptationType=" + adaptationType +
                ", bufferSize=" + bufferSize +
                ", hardwareLatency=" + hardwareLatency +
                ", userAdjustLatency=" + userAdjustLatency +
                ", audioStrategy=" + audioStrategy +
                ", mmapEnable=" + mmapEnable +
                '}';
    }
}
