/*
 * Holds the settings for mixing one barrage clip into a recording: its id, track index, start
 * time, offset, trimmed length, volume, both loudness values and file path. Instances come only
 * from build(), and each setter returns the same object so calls can be chained. Fields that are
 * never set keep their defaults: track index -1, times 0, volume 50, and DEFAULT_LOUDNESS for both
 * loudness values.
 */
package com.lorrenia.starmaker.barrage.beans;

/**
 * 弹幕合成的实体类
 */
public class STBarragePlayInfo {

    /**
     * Same number as AudioConstants.DEFAULT_AUDIO_LOUDNESS, but as a float. Both loudness fields
     * start at this value until a setter changes them.
     */
    public static final float DEFAULT_LOUDNESS = -14.57F;
    /**
     * 弹幕id
     */
    private long barrageId;
    /**
     * 弹幕索引
     */
    private int orbitsId = -1;
    /**
     * 起始播放时间
     */
    private int starPlayTimeMs = 0;
    /**
     * 弹幕修正值
     */
    private int adjustTimeMs = 0;
    /**
     * 弹幕裁剪时长
     */
    private int durationMs = 0;
    /**
     * 弹幕播放音量
     */
    private int volume = 50;
    /**
     * 弹幕音频响度
     */
    private float barrageLoudness = DEFAULT_LOUDNESS;
    /**
     * 主音频文件音频响度
     */
    private float recordingLoudness = DEFAULT_LOUDNESS;
    /**
     * 弹幕的文件路径
     */
    private String path;

    /**
     * Private, so build() is the only way to create an instance.
     */
    private STBarragePlayInfo() {

    }

    /**
     * Returns a new object with every default in place, ready for chained setters such as
     * build().setBarrageId(id).setPath(p).
     */
    public static STBarragePlayInfo build() {
        return new STBarragePlayInfo();
    }

    public long getBarrageId() {
        return barrageId;
    }

    /**
     * Like every setter here, this returns this and does not check the value it is given.
     */
    public STBarragePlayInfo setBarrageId(long barrageId) {
        this.barrageId = barrageId;
        return this;
    }

    public int getOrbitsId() {
        return orbitsId;
    }

    public STBarragePlayInfo setOrbitsId(int orbitsId) {
        this.orbitsId = orbitsId;
        return this;
    }

    public int getStarPlayTimeMs() {
        return starPlayTimeMs;
    }

    public STBarragePlayInfo setStarPlayTimeMs(int starPlayTimeMs) {
        this.starPlayTimeMs = starPlayTimeMs;
        return this;
    }

    public int getAdjustTimeMs() {
        return adjustTimeMs;
    }

    public STBarragePlayInfo setAdjustTimeMs(int adjustTimeMs) {
        this.adjustTimeMs = adjustTimeMs;
        return this;
    }

    public int getDurationMs() {
        return durationMs;
    }

    public STBarragePlayInfo setDurationMs(int durationMs) {
        this.durationMs = durationMs;
        return this;
    }

    public int getVolume() {
        return volume;
    }

    /**
     * Stored as given with no range check; the default is 50.
     */
    public STBarragePlayInfo setVolume(int volume) {
        this.volume = volume;
        return this;
    }

    public float getBarrageLoudness() {
        return barrageLoudness;
    }

    public STBarragePlayInfo setBarrageLoudness(float barrageLoudness) {
        this.barrageLoudness = barrageLoudness;
        return this;
    }

    public float getRecordingLoudness() {
        return recordingLoudness;
    }

    public STBarragePlayInfo setRecordingLoudness(float recordingLoudness) {
        this.recordingLoudness = recordingLoudness;
        return this;
    }

    public String getPath() {
        return path;
    }

    public STBarragePlayInfo setPath(String path) {
        this.path = path;
        return this;
    }

    @Override
    public String toString() {
        // Lists every field, so two objects with the same settings print the same text.
        return "STBarragePlayInfo{" +
                "barrageId=" + barrageId +
                ", orbitsId=" + orbitsId +
                ", starPlayTimeMs=" + starPlayTimeMs +
                ", adjustTimeMs=" + adjustTimeMs +
                ", durationMs=" + durationMs +
                ", volume=" + volume +
                ", barrageLoudness=" + barrageLoudness +
                ", recordingLoudness=" + recordingLoudness +
                ", path='" + path + '\'' +
                '}';
    }
}
