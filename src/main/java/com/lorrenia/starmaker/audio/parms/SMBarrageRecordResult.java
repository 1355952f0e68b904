/*
 * Holds the figures returned for one barrage recording: the duration recorded for the current
 * lyric, an estimated latency, the recording start time and a loudness value, each set and read
 * through plain accessors.
 */
package com.lorrenia.starmaker.audio.parms;

/**
 * 弹幕录音所返回的一些数据
 */
public class SMBarrageRecordResult {
    /**
     * 当前歌词的录制时长
     */
    private int barrageDurationMs;

    /**
     * 预估的延时，单位ms
     */
    private int latencyMs;

    /**
     * 录制开始时间
     */
    private int startRecordTimeMs;

    /**
     * 响度信息
     */
    private double barrageLoudness;

    /**
     * All three int fields, like the loudness, read as 0 until their setter runs, and the setters
     * accept any value.
     */
    public int getBarrageDurationMs() {
        return barrageDurationMs;
    }

    public void setBarrageDurationMs(int barrageDurationMs) {
        this.barrageDurationMs = barrageDurationMs;
    }

    public int getLatencyMs() {
        return latencyMs;
    }

    public void setLatencyMs(int latencyMs) {
        this.latencyMs = latencyMs;
    }

    public int getStartRecordTimeMs() {
        return startRecordTimeMs;
    }

    public void setStartRecordTimeMs(int startRecordTimeMs) {
        this.startRecordTimeMs = startRecordTimeMs;
    }

    public double getBarrageLoudness() {
        return barrageLoudness;
    }

    public void setBarrageLoudness(double barrageLoudness) {
        this.barrageLoudness = barrageLoudness;
    }

    /**
     * Produces a single-line dump of all four fields for logging.
     */
    @Override
    public String toString() {
        return "SMBarrageRecordResult{" +
                "barrageDurationMs=" + barrageDurationMs +
                ", latencyMs=" + latencyMs +
                ", startRecordTimeMs=" + startRecordTimeMs +
                ", barrageLoudness=" + barrageLoudness +
                '}';
    }
}
