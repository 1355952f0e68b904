/*
 * Gathers the statistics reported when a singing session finishes: sentence counts and ids, the
 * total score, gain, loudness figures, latency and record-to-play timing, noise and echo status,
 * and frame-flow figures for the play and record sides. Each value has a plain getter and setter
 * with no checks, except the sentence-id array, which is copied on the way in and out so no caller
 * shares it with this object. toString prints the fields on one line for logging.
 */
package com.lorrenia.starmaker.audio.parms;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Every field is a primitive or an int array, both of which serialize without custom code.
 */
public class SMFinishResult implements Serializable {
    //有效的唱录音到的句数
    private int singedValidSentenceNum;

    /**
     * Every numeric field reads as 0 until its setter runs, and setters accept any value,
     * including negatives.
     */
    private float audioVoiceGain;

    private float notSingRate;

    private int voiceStartTimeMs;

    private int voiceEndTimeMs;
    //有效的唱录音到的句数
    private int firstFewValidSentNum;
    //整首歌唱到的人声响度包括静音的点
    private double loudness;
    //唱歌部分人声的整体loudness值
    private double vocalLoudness;
    //唱歌部分人声的整体峰值loudness值
    private double vocalPeakLoudness;
    //计算的延迟
    private int latencyMs;
    //计分总分
    private int realSingedTotalScore;
    //两轨相差的时间，ms为单位
    private int recordPlayDiffTimeMs;
    //实际唱到的句数
    private int realSingedSentenceNum;
    //录音延迟时长
    private int recordDelayDuration;

    private int playDropDataCount;
    /**
     * Starts as an empty array, not null, so toString and getRealSingedSentenceIds work before any
     * setter call.
     */
    private int[] realSingedSentenceIds = new int[0];

    //底噪值
    private float noiseRate;
    //回音检测状态
    private int echoDetectorStatus;


    //播放端转帧流逝的情况，以毫秒为单位
    private int playFrameFlowDiffMs;
    //录音端转帧流逝的情况，以毫秒为单位
    private int recordFrameFlowDiffMs;

    //播放端最大转帧流逝差值
    private int playFrameFlowMaxDebtMs;
    //录音端最大转帧流逝差值
    private int recordFrameFlowMaxDebtMs;

    //播放端转帧流逝事件次数
    private int playFrameFlowEventCount;
    //录音端转帧流逝事件次数
    private int recordFrameFlowEventCount;


    public int getSingedValidSentenceNum() {
        return singedValidSentenceNum;
    }

    public void setSingedValidSentenceNum(int singedValidSentenceNum) {
        this.singedValidSentenceNum = singedValidSentenceNum;
    }

    public float getAudioVoiceGain() {
        return audioVoiceGain;
    }

    public void setAudioVoiceGain(float audioVoiceGain) {
        this.audioVoiceGain = audioVoiceGain;
    }

    public float getNotSingRate() {
        return notSingRate;
    }

    public void setNotSingRate(float notSingRate) {
        this.notSingRate = notSingRate;
    }

    public int getVoiceStartTimeMs() {
        return voiceStartTimeMs;
    }

    public void setVoiceStartTimeMs(int voiceStartTimeMs) {
        this.voiceStartTimeMs = voiceStartTimeMs;
    }

    public int getVoiceEndTimeMs() {
        return voiceEndTimeMs;
    }

    public void setVoiceEndTimeMs(int voiceEndTimeMs) {
        this.voiceEndTimeMs = voiceEndTimeMs;
    }

    public int getFirstFewValidSentNum() {
        return firstFewValidSentNum;
    }

    /**
     * singedValidSentenceNum and firstFewValidSentNum are separate fields with their own setters;
     * setting one leaves the other unchanged.
     */
    public void setFirstFewValidSentNum(int firstFewValidSentNum) {
        this.firstFewValidSentNum = firstFewValidSentNum;
    }

    public void setLoudness(double loudness) {
        this.loudness = loudness;
    }

    /**
     * The parameter is named loudness but this writes vocalLoudness; the loudness field changes
     * only through setLoudness.
     */
    public void setVocalLoudness(double loudness) {
        this.vocalLoudness = loudness;
    }

    public double getVocalLoudness() {
        return this.vocalLoudness;
    }

    public double getVocalPeakLoudness() {
        return vocalPeakLoudness;
    }

    public void setVocalPeakLoudness(double vocalPeakLoudness) {
        this.vocalPeakLoudness = vocalPeakLoudness;
    }

    public double getLoudness() {
        return this.loudness;
    }

    public void setLatencyMs(int latencyMs) {
        this.latencyMs = latencyMs;
    }

    public int getLatencyMs() {
        return latencyMs;
    }

    public int getRecordPlayDiffTimeMs() {
        return recordPlayDiffTimeMs;
    }

    public void setRecordPlayDiffTimeMs(int recordPlayDiffTimeMs) {
        this.recordPlayDiffTimeMs = recordPlayDiffTimeMs;
    }

    public int getRecordDelayDuration() {
        return recordDelayDuration;
    }

    public void setRecordDelayDuration(int recordDelayDuration) {
        this.recordDelayDuration = recordDelayDuration;
    }

    public int getPlayDropDataCount() {
        return playDropDataCount;
    }

    public void setPlayDropDataCount(int playDropDataCount) {
        this.playDropDataCount = playDropDataCount;
    }

    public int getRealSingedTotalScore() {
        return realSingedTotalScore;
    }

    /**
     * The score and realSingedSentenceNum are stored independently of the id array; nothing here
     * checks that the count equals the array length.
     */
    public void setRealSingedTotalScore(int realSingedTotalScore) {
        this.realSingedTotalScore = realSingedTotalScore;
    }

    public int getRealSingedSentenceNum() {
        return realSingedSentenceNum;
    }

    public void setRealSingedSentenceNum(int realSingedSentenceNum) {
        this.realSingedSentenceNum = realSingedSentenceNum;
    }

    /**
     * Returns a copy, so a caller editing the result, e.g. setting element 0, leaves the stored
     * ids untouched.
     */
    public int[] getRealSingedSentenceIds() {
        return realSingedSentenceIds.clone();
    }

    public void setRealSingedSentenceIds(int[] realSingedSentenceIds) {
        // null becomes an empty array, keeping the field non-null for the getter and toString; any
        // other array is copied so later edits by the caller do not reach this object.
        if (realSingedSentenceIds == null) {
            this.realSingedSentenceIds = new int[0];
        } else {
            this.realSingedSentenceIds = realSingedSentenceIds.clone();
        }
    }

    public float getNoiseRate() {
        return noiseRate;
    }

    public void setNoiseRate(float noiseRate) {
        this.noiseRate = noiseRate;
    }

    /**
     * The echo status is stored as a raw int; this class defines no named values for it.
     */
    public int getEchoDetectorStatus() {
        return echoDetectorStatus;
    }

    public void setEchoDetectorStatus(int echoDetectorStatus) {
        this.echoDetectorStatus = echoDetectorStatus;
    }

    /**
     * The frame-flow figures come in matching pairs, a flow difference, a maximum debt and an
     * event count for each of the play and record sides, all set independently.
     */
    public int getPlayFrameFlowDiffMs() {
        return playFrameFlowDiffMs;
    }

    public void setPlayFrameFlowDiffMs(int playFrameFlowDiffMs) {
        this.playFrameFlowDiffMs = playFrameFlowDiffMs;
    }

    public int getRecordFrameFlowDiffMs() {
        return recordFrameFlowDiffMs;
    }

    public void setRecordFrameFlowDiffMs(int recordFrameFlowDiffMs) {
        this.recordFrameFlowDiffMs = recordFrameFlowDiffMs;
    }

    public int getPlayFrameFlowMaxDebtMs() {
        return playFrameFlowMaxDebtMs;
    }

    public void setPlayFrameFlowMaxDebtMs(int playFrameFlowMaxDebtMs) {
        this.playFrameFlowMaxDebtMs = playFrameFlowMaxDebtMs;
    }

    public int getRecordFrameFlowMaxDebtMs() {
        return recordFrameFlowMaxDebtMs;
    }

    public void setRecordFrameFlowMaxDebtMs(int recordFrameFlowMaxDebtMs) {
        this.recordFrameFlowMaxDebtMs = recordFrameFlowMaxDebtMs;
    }

    public int getPlayFrameFlowEventCount() {
        return playFrameFlowEventCount;
    }

    public void setPlayFrameFlowEventCount(int playFrameFlowEventCount) {
        this.playFrameFlowEventCount = playFrameFlowEventCount;
    }

    public int getRecordFrameFlowEventCount() {
        return recordFrameFlowEventCount;
    }

    public void setRecordFrameFlowEventCount(int recordFrameFlowEventCount) {
        this.recordFrameFlowEventCount = recordFrameFlowEventCount;
    }

    /**
     * Uses Arrays.toString for the id array so the ids themselves are printed instead of an array
     * reference; noiseRate is printed under the key noiseRatio.
     */
    @Override
    public String toString() {
        return "SMFinishResult{" +
                "singedValidSentenceNum=" + singedValidSentenceNum +
                ", audioVoiceGain=" + audioVoiceGain +
                ", notSingRate=" + notSingRate +
                ", voiceStartTimeMs=" + voiceStartTimeMs +
                ", voiceEndTimeMs=" + voiceEndTimeMs +
                ", firstFewValidSentNum=" + firstFewValidSentNum +
                ", loudness=" + loudness +
                ",vocalLoudness=" + vocalLoudness +
                ",vocalPeakLoudness=" + vocalPeakLoudness +
                ",latencyMs=" + latencyMs +
                ",realSingedTotalScore=" + realSingedTotalScore +
                ",realSingedSentenceNum=" + realSingedSentenceNum +
                ",realSingedSentenceIds=" + Arrays.toString(realSingedSentenceIds) +
                ",recordPlayDiffTimeMs=" + recordPlayDiffTimeMs +
                ",recordDelayDuration=" + recordDelayDuration +
                ",playDropDataCount=" + playDropDataCount +
                ",realSingedTotalScore" + realSingedTotalScore +
                ",realSingedSentenceNum=" + realSingedSentenceNum +
                ",noiseRatio=" + noiseRate +
                ",echoDetectorStatus=" + echoDetectorStatus +
                ",playFrameFlowDiffMs=" + playFrameFlowDiffMs +
                ",recordFrameFlowDiffMs=" + recordFrameFlowDiffMs +
                ",playFrameFlowMaxDebtMs=" + playFrameFlowMaxDebtMs +
                ",recordFrameFlowMaxDebtMs=" + recordFrameFlowMaxDebtMs +
                ",playFrameFlowEventCount=" + playFrameFlowEventCount +
                ",recordFrameFlowEventCount=" + recordFrameFlowEventCount +
                '}';
    }
}
