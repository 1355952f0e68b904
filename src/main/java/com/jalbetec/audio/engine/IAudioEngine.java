/*
 * Defines the contract for an audio engine that previews and records: it is configured from an
 * SMRecordParams, controlled through volume, effect, seek and drag calls, and queried for pitch,
 * scores, position and the actual recording start time. Results come back through nested listener
 * interfaces that callers register, such as AudioEngineCallback for end and error events,
 * DelayTestCallback for measured delay, and AudioDataCallback for recorded audio frames.
 */
package com.jalbetec.audio.engine;

import com.jalbetec.audio.SMRecordParams;
import com.lorrenia.starmaker.audio.basic.AudioEffects;
import com.jalbetec.controller.SMRecordEntry;

public interface IAudioEngine {
    /**
     * Name strings for the two engine variants, available as constants to every implementation of
     * this interface.
     */
    String COMMON_ENGINE_SO_NAME = "SMMediaCore";
    String SAPA_ENGINE_SO_NAME = "wave";

    void initPreview(SMRecordParams smRecordParams);

    /**
     * Takes the accompaniment volume first and the voice volume second; this interface sets no
     * range for either int.
     */
    void setVolume(int accompanyVolume, int voiceVolume);

    void setPreviewEnabled(int musicVolume);

    void setRecordingEnabled(SMRecordEntry recordEntry);

    void setRecordingVoiceEnabled(SMRecordEntry recordEntry);

    void setEarsBack(boolean isPlugHeadphone);

    void setIsPlugHeadphone(boolean isPlugHeadphone);

    void setAudioEffect(AudioEffects msAudioEffects);

    int getSentScore(int sentIndex);

    int getAllScore();

    /**
     * Setting and removing a callback take the same object, so a caller has to keep its reference
     * in order to unregister it.
     */
    void setAudioEngineCallback(AudioEngineCallback audioEngineCallback);

    void removeAudioEngineCallback(AudioEngineCallback audioEngineCallback);

    void record(SMRecordParams smRecordParams);

    void preview(SMRecordParams smRecordParams);

    float getPitch();

    SMRecordParams getRecordParams();

    double getPosition();

    /**
     * Takes both a start time and an end time as doubles, the same pair of values that
     * SMRecordParams.setHookTime stores.
     */
    void seekTo(double startTime, double endTime);

    void setLatencyAdjust(double latencyAdjust);

    void setDelayTimeTestCallback(DelayTestCallback delayTestCallback);

    void setDelayTestEnable(boolean enable);

    void setScoreChangedCallback(ScoreChangedCallback scoreChangedCallback);

    void onDragEnd(long l);

    void onDragStart(long l);

    void destory();

    double getRecordRealStartTimeMs();

    void setPushStreamEnable(boolean pushStreamEnable);

    void setAudioDataCallback(AudioDataCallback audioDataCallback);

    public interface AudioEngineListener {
        void onAudioEngineError(int errCode);
        void onPlayAccompanyError(int errCode);
    }
    public interface AudioEngineCallback {
        /**
         * The only two ids that callback(int) is defined to receive here: 1 when recording ends
         * and 2 when preview ends.
         */
        int CALLBACK_ID_RECORD_END = 1;
        int CALLBACK_ID_PREVIEW_END = 2;

        void callback(int id);

        void onError(String msg);
    }
    public interface DelayTestCallback {

        void onDelayTimeTested(int delayTimeInMs);
    }
    public interface ScoreChangedCallback {

        void onScoreChanged(int score, int scoreIndex);
    }
    public interface AudioProcessorObserver {
        void onChanged();
    }

    public interface AudioScoreCallback {
        void onAudioScore(int score, int index, int sent_all_score);
        void onAudioPitchUpdate(int index,boolean isCoorect,double pitch);
    }

    public interface AudioDataCallback {
        /**
         *  录音回调 codec config，仅调用一次
         * @param csd SH data
         */
        void onCodecConfig(byte[] csd);

        /**
         * 录音回调数据帧
         *
         * @param data 数据
         * @param offset 数据偏移
         * @param presentationTimeUs 时间戳
         * @param samples  样本数量
         * @param sampleRate 采样率
         */
        void onData(byte[] data, final int offset, final long presentationTimeUs, long samples, final int sampleRate);

        /**
         * 每次onData回调,会先调用該接口,返回数据帧的samples,sampleRate,bitDepth
         * @param sampleRate 采样率
         * @param bitDepth  采样位深
         * @param channelCount  声道数
         */
        void onFrameInfo(int sampleRate, int bitDepth, int channelCount);

        /**
         * 周期性回调录制器的状态数据
         * @param systemTime 系统时间
         * @param getSamplesSize 当前样本数
         * @param getSampleTimesSize  样本时间戳数量
         * @param sample_times_offset 当前样本开始时间的偏移量
         * @param isRealTime 是否实时
         */
        void onRecordStats(long systemTime, int getSamplesSize, int getSampleTimesSize, int sample_times_offset, boolean isRealTime);
    }
    public interface LiveAccompanyCallback{
        public void playCallback(int status);
    }
}
