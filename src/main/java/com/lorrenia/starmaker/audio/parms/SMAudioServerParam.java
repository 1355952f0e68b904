/*
 * Collects the settings for one audio server session in a fluent builder: build returns a fresh
 * instance with defaults, each setter stores its value unchanged and returns this so calls can be
 * chained, and the getters hand the values on to whoever starts the session. The server mode is
 * kept as an AudioServerType but is read out as its ordinal, so the order of the enum constants is
 * part of the contract. No setter validates its input, so ranges and consistency between fields
 * are left to the caller.
 */
package com.lorrenia.starmaker.audio.parms;

import java.io.Serializable;

/**
 * Every field is a primitive, a boolean or the enum, so the whole object serializes without custom
 * code.
 */
public class SMAudioServerParam implements Serializable {
    /**
     * 参数类型
     */
    public enum AudioServerType {
        /**
         * 录音
         */
        RECORDER,
        /**
         * 预览
         */
        PREVIEW,
        /**
         * 合成
         */
        KTV,
        /**
         * 直播K歌唱
         */
        LIVE,
        /**
         * 混音
         */
        MIXER,
        /**
         * 耳返延时测试类型
         */
        LATENCY_TEST,
        /**
         * 失真测试
         */
        DISTORTION_TEST,
        /**
         * BGM 音频录制
         */
        BGM_RECORD,
        /**
         * BGM 音频试听编辑
         */
        BGM_EDIT,
        /**
         * BGM 人声录制
         */
        VOCAL_RECORD,
        /**
         * BGM合成
         */
        BGM_SYNTHESIS,
        /**
         * 多轨合唱录制
         */
        MULTI_RECORD,
        /**
         * 多轨合唱试听编辑
         */
        MULTI_EDIT,
        /**
         * 多轨合唱合成
         */
        MULTI_SYNTHESIS,
        /**
         * 视频K歌双轨合唱
         */
        KTV_DUET,
        /**
         * 多人语聊唱
         */
        MODE_TYPE_VOICE_CHAT,

        /**
         * 普通音频(包含背景音乐)播放
         */
        MODE_TYPE_STREAM_PLAYER,

        /**
         * 录制视频Live唱（跟原唱演唱）
         */
        MODE_TYPE_SONG_CHALLENGE,

        /**
         * 离线音频播放
         */
        MODE_TYPE_AUDIO_PLAYER,

        /**
         * Story拍摄录音
         */
        MODE_TYPE_STORY_RECORD,

        /**
         * Story音频试听编辑
         */
        MODE_TYPE_STORY_EDIT,

        /**
         * Story合成
         */
        MODE_TYPE_STORY_SYNTHESIS,

        /**
         * 弹幕录音录制
         */
        MODE_TYPE_BARRAGE_RECORD,

        /**
         * 测音域
         */
        MODE_TYPE_VOCAL_RANGE,
        /**
         * 新版的歌词滚动
         * **/
        MODE_TYPE_ES_PLAY_GUIDE,
        /**
         * 新版的歌声录制
         * **/
        MODE_TYPE_ES_RECORDER,
        /**
         * 新版的测气息
         * **/
        MODE_TYPE_ES_BREATH_DETECT,
        /**
         *声音音量相关的模式
         */
        MODE_TYPE_VOCAL_DETECT_PITCH_VOLUME,
    }


    //服务端模块类型
    private AudioServerType serverType = AudioServerType.RECORDER;

    /**
     * 适配参数类型
     */
    private int audioAdaptationType = 0;

    /**
     * The recorder and player adaptation types both default to -2, unlike audioAdaptationType,
     * which defaults to 0; a caller that never sets them passes -2 through.
     */
    private int recorderAdaptationType = -2;

    private int playerAdaptationType = -2;

    /**
     * samplerate, bufferSize and hardwareLatency have no initializer, so they stay 0 until set.
     */
    private int samplerate;
    //音频通道数
    private int channelCount = 2;
    /**
     * 录制通道数
     */
    private int recorderChannelCount = 1;
    //最小buffer大小
    private int bufferSize;
    //硬件延时
    private int hardwareLatency;

    private int inputStreamType = 3;

    private int outputStreamType = 4;

    //共享模式
    private int sharingMode = 0;

    /**
     * Both buffer queues default to one buffer each, and the record and play sides are set
     * independently.
     */
    private int recordBufferQueueNumBuffers = 1;
    private int playBufferQueueNumBuffers = 1;

    /**
     * 是否开启回调类型的自动修正
     *
     * @see #setPlayCallbackAutoFixEnable(boolean)
     */
    boolean playCallbackAutoFixEnable = false;

    /**
     * The threshold defaults to 0; the setter takes milliseconds.
     */
    private int frameFlowThresholdMs = 0;
    /**
     * enableMMap, like playCallbackAutoFixEnable, has package access instead of private, so other
     * classes in this package can read or write it directly without going through the setter.
     */
    boolean enableMMap = false;

    /**
     * Gives a fresh instance with every default in place, to start a chain such as
     * build().setServerType(AudioServerType.KTV_DUET).setSamplerate(48000).
     */
    public static SMAudioServerParam build() {
        return new SMAudioServerParam();
    }

    /**
     * Returns the position of the mode in AudioServerType, counted from 0: RECORDER gives 0, KTV
     * gives 2, KTV_DUET gives 14 and the last constant, MODE_TYPE_VOCAL_DETECT_PITCH_VOLUME, gives
     * 27. Inserting or reordering constants therefore changes the number handed on for existing
     * modes.
     */
    public int getServerType() {
        return serverType.ordinal();
    }

    public AudioServerType getServerTypeEnum() {
        return serverType;
    }

    /**
     * A null mode is stored as given, after which getServerType throws NullPointerException when
     * it calls ordinal.
     */
    public SMAudioServerParam setServerType(AudioServerType serverType) {
        this.serverType = serverType;
        return this;
    }

    public int getAudioAdaptationType() {
        return audioAdaptationType;
    }

    public SMAudioServerParam setAudioAdaptationType(int audioAdaptationType) {
        this.audioAdaptationType = audioAdaptationType;
        return this;
    }

    public int getRecorderAdaptationType() {
        return recorderAdaptationType;
    }

    public SMAudioServerParam setRecorderAdaptationType(int recorderAdaptationType) {
        this.recorderAdaptationType = recorderAdaptationType;
        return this;
    }

    public int getPlayerAdaptationType() {
        return playerAdaptationType;
    }

    public SMAudioServerParam setPlayerAdaptationType(int playerAdaptationType) {
        this.playerAdaptationType = playerAdaptationType;
        return this;
    }

    public int getSamplerate() {
        return samplerate;
    }

    public SMAudioServerParam setSamplerate(int samplerate) {
        this.samplerate = samplerate;
        return this;
    }

    public int getChannelCount() {
        return channelCount;
    }

    /**
     * The channel count defaults to 2 while the recorder channel count defaults to 1; the two are
     * kept separately and neither setter adjusts the other.
     */
    public SMAudioServerParam setChannelCount(int channelCount) {
        this.channelCount = channelCount;
        return this;
    }

    public int getRecorderChannelCount() {
        return recorderChannelCount;
    }

    public SMAudioServerParam setRecorderChannelCount(int recorderChannelCount) {
        this.recorderChannelCount = recorderChannelCount;
        return this;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public SMAudioServerParam setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
        return this;
    }

    public int getHardwareLatency() {
        return hardwareLatency;
    }

    public SMAudioServerParam setHardwareLatency(int hardwareLatency) {
        this.hardwareLatency = hardwareLatency;
        return this;
    }

    public int getInputStreamType() {
        return inputStreamType;
    }

    public SMAudioServerParam setInputStreamType(int inputStreamType) {
        this.inputStreamType = inputStreamType;
        return this;
    }

    public int getOutputStreamType() {
        return outputStreamType;
    }

    public SMAudioServerParam setOutputStreamType(int outputStreamType) {
        this.outputStreamType = outputStreamType;
        return this;
    }

    public int getSharingMode() {
        return sharingMode;
    }

    public SMAudioServerParam setSharingMode(int sharingMode) {
        this.sharingMode = sharingMode;
        return this;
    }

    public int getRecordBufferQueueNumBuffers() {
        return recordBufferQueueNumBuffers;
    }

    public SMAudioServerParam setRecordBufferQueueNumBuffers(int recordBufferQueueNumBuffers) {
        this.recordBufferQueueNumBuffers = recordBufferQueueNumBuffers;
        return this;
    }

    public int getPlayBufferQueueNumBuffers() {
        return playBufferQueueNumBuffers;
    }

    public SMAudioServerParam setPlayBufferQueueNumBuffers(int playBufferQueueNumBuffers) {
        this.playBufferQueueNumBuffers = playBufferQueueNumBuffers;
        return this;
    }

    public boolean isPlayCallbackAutoFixEnable() {
        return playCallbackAutoFixEnable;
    }

    /**
     * 是否开启回调类型的auto fix，默认关闭
     *
     * @param playCallbackAutoFixEnable 是否开启
     * @return 实例本身
     */
    public SMAudioServerParam setPlayCallbackAutoFixEnable(boolean playCallbackAutoFixEnable) {
        // Stores the flag only; nothing in this class acts on it.
        this.playCallbackAutoFixEnable = playCallbackAutoFixEnable;
        return this;
    }

    public int getFrameFlowThresholdMs() {
        return frameFlowThresholdMs;
    }

    /**
     * 设置帧流逝检测阈值
     *
     * @param frameFlowThresholdMs 毫秒
     * @return 实例本身
     */
    public SMAudioServerParam setFrameFlowThresholdMs(int frameFlowThresholdMs) {
        // The value is stored as given, including 0 or negatives; 0 is also the default.
        this.frameFlowThresholdMs = frameFlowThresholdMs;
        return this;
    }

    public boolean isEnableMMap() {
        return enableMMap;
    }

    public SMAudioServerParam setEnableMMap(boolean enableMMap) {
        this.enableMMap = enableMMap;
        return this;
    }
}
