/*
 * Holds one serializable set of settings for playing an accompaniment against a vocal: two source
 * descriptors, where the accompaniment starts and ends relative to the vocal, an optional loop
 * window with its on/off flag, two volumes and a latency value. Each field is read and written
 * through a plain getter and setter with no checks, so nothing keeps start before end or the loop
 * window inside the played range; callers must supply consistent values.
 */
package com.lorrenia.starmaker.audio.parms;

import java.io.Serializable;

/**
 * Java serialization of an instance succeeds only if both SMSourceParam fields are null or hold
 * serializable objects; no serialVersionUID is declared, so the runtime computes one from the
 * class shape.
 */
public class BgmParams implements Serializable {
    private SMSourceParam accSourceParam;
    private SMSourceParam vocalParam;
    private long accStartTimeAtVocal;
    private long accEndTimeAtVocal;
    private long accLoopStartTime;
    private long accLoopEndTime;
    /**
     * Defaults to false; the loop start and end times are stored independently of this flag.
     */
    private boolean isAccLooping;
    private int accVolume;
    private int vocalVolume;
    private int hardwareLatency;

    public SMSourceParam getAccSourceParam() {
        return accSourceParam;
    }

    public void setAccSourceParam(SMSourceParam accSourceParam) {
        this.accSourceParam = accSourceParam;
    }

    public SMSourceParam getVocalParam() {
        return vocalParam;
    }

    public void setVocalParam(SMSourceParam vocalParam) {
        this.vocalParam = vocalParam;
    }

    public long getAccStartTimeAtVocal() {
        return accStartTimeAtVocal;
    }

    public void setAccStartTimeAtVocal(long accStartTimeAtVocal) {
        this.accStartTimeAtVocal = accStartTimeAtVocal;
    }

    public long getAccEndTimeAtVocal() {
        return accEndTimeAtVocal;
    }

    public void setAccEndTimeAtVocal(long accEndTimeAtVocal) {
        this.accEndTimeAtVocal = accEndTimeAtVocal;
    }

    public long getAccLoopStartTime() {
        return accLoopStartTime;
    }

    public void setAccLoopStartTime(long accLoopStartTime) {
        this.accLoopStartTime = accLoopStartTime;
    }

    public long getAccLoopEndTime() {
        return accLoopEndTime;
    }

    public void setAccLoopEndTime(long accLoopEndTime) {
        this.accLoopEndTime = accLoopEndTime;
    }

    public boolean isAccLooping() {
        return isAccLooping;
    }

    public void setAccLooping(boolean accLooping) {
        isAccLooping = accLooping;
    }

    public int getAccVolume() {
        return accVolume;
    }

    public void setAccVolume(int accVolume) {
        this.accVolume = accVolume;
    }

    public int getVocalVolume() {
        return vocalVolume;
    }

    public void setVocalVolume(int vocalVolume) {
        this.vocalVolume = vocalVolume;
    }

    public int getHardwareLatency() {
        return hardwareLatency;
    }

    public void setHardwareLatency(int hardwareLatency) {
        this.hardwareLatency = hardwareLatency;
    }

    /**
     * Used for logging; nested SMSourceParam values appear through their own toString, or as
     * "null" when unset.
     */
    @Override
    public String toString() {
        return "BgmParams{" +
                "accSourceParam=" + accSourceParam +
                ", vocalParam=" + vocalParam +
                ", accStartTimeAtVocal=" + accStartTimeAtVocal +
                ", accEndTimeAtVocal=" + accEndTimeAtVocal +
                ", accLoopStartTime=" + accLoopStartTime +
                ", accLoopEndTime=" + accLoopEndTime +
                ", isAccLooping=" + isAccLooping +
                ", accVolume=" + accVolume +
                ", vocalVolume=" + vocalVolume +
                ", hardwareLatency=" + hardwareLatency +
                '}';
    }
}
