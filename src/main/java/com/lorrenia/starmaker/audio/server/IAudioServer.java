/*
 * Declares the control surface of an audio server. init configures it from an SMAudioServerParam,
 * and then up to three sources can be set: vocal, aac accompaniment and guide. Each source setter
 * returns an SMAudioInfo, and each source has its own volume setter. Playback is driven through
 * setStatus with a ServerStatus value and through seek, while effects, denoise, latency and
 * callbacks tune the session, and destroy ends it. Every setter declares SMAudioException for
 * failures.
 */
package com.lorrenia.starmaker.audio.server;

import com.lorrenia.starmaker.audio.basic.AudioEffects;
import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.IErrorCallback;
import com.lorrenia.starmaker.audio.parms.IPlayEndCallback;
import com.lorrenia.starmaker.audio.parms.SMAudioInfo;
import com.lorrenia.starmaker.audio.parms.SMAudioServerParam;
import com.lorrenia.starmaker.audio.parms.SMSourceParam;
import com.lorrenia.starmaker.audio.parms.effect.AEParam;

public interface IAudioServer {

    void init(SMAudioServerParam param) throws SMAudioException;

    SMAudioInfo setVocalParam(SMSourceParam param) throws SMAudioException;

    void setVocalVolume(int volume) throws SMAudioException;

    SMAudioInfo setAacParam(SMSourceParam param) throws SMAudioException;

    void setAacVolume(int volume) throws SMAudioException;

    SMAudioInfo setGuideParam(SMSourceParam param) throws SMAudioException;

    void setGuideVolume(int volume) throws SMAudioException;

    void setStatus(ServerStatus status) throws SMAudioException;

    /**
     * SMAudioPlayer.seek(long) calls this with mode 0.
     */
    void seek(long timeMs, long mode) throws SMAudioException;

    /**
     * 拖动试听重置。
     */
    void resetIO() throws SMAudioException;


    void setMixControl(double refVolume, double reqVolume) throws SMAudioException;

    void setPlayEndCallback(IPlayEndCallback playEndCallback) throws SMAudioException;

    void setErrorCallback(IErrorCallback errorCallback) throws SMAudioException;

    void setAudioEffect(AudioEffects audioEffect, AEParam aeParam) throws SMAudioException;

    void getAudioEffectParams(AudioEffects audioEffect, AEParam aeParam) throws SMAudioException;

    /**
     * SMAudioPlayer uses this value as its playback position and as the numerator of its progress
     * percentage.
     */
    long getDisplayTimeMs();

    void setDenoiseType(int denoiseType) throws SMAudioException;

    void setLatency(int latency) throws SMAudioException;

    void setNoiseReductionEnable(boolean noiseReductionEnable) throws SMAudioException;

    /**
     * 设置唱前试听区间
     *
     * @param runningTimeMs        试听当前时间戳
     * @param preludeDurationMs    唱前时间长度
     * @param initStartTimeMs      初始起始时间
     * @param midHeadStartTimeMs   剪切后真实起始时间
     */
    void seekPrelude(long runningTimeMs, long preludeDurationMs, long initStartTimeMs, long midHeadStartTimeMs) throws SMAudioException;

    /**
     * The order of these constants matters, because SMAudioPlayer compares native status integers
     * against ordinal(): START is 0, PAUSE 1, RESUME 2 and STOP 3, so reordering them would make
     * the player misread states.
     */
    enum ServerStatus {
        START,
        PAUSE,
        RESUME,
        STOP
    }

    void destroy();
}
