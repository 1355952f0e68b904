/*
 * A start/end time pair that can only be created through the build factories, because both
 * constructors are private. Setters return this for chaining, and values are stored as given, with
 * no comparison between start and end.
 */
package com.lorrenia.starmaker.audio.parms;

import java.io.Serializable;

/**
 * Describe: 时间区间
 */
public class SMTimeLineBean implements Serializable {

    private int startTime;
    private int endTime;

    public static SMTimeLineBean build(int startTime, int endTime) {
        return new SMTimeLineBean(startTime, endTime);
    }

    /**
     * The no-argument build leaves both times at 0 until the setters are called.
     */
    public static SMTimeLineBean build() {
        return new SMTimeLineBean();
    }

    private SMTimeLineBean() {
    }

    private SMTimeLineBean(int startTime, int endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public int getStartTime() {
        return startTime;
    }

    public SMTimeLineBean setStartTime(int startTime) {
        this.startTime = startTime;
        return this;
    }

    public int getEndTime() {
        return endTime;
    }

    public SMTimeLineBean setEndTime(int endTime) {
        this.endTime = endTime;
        return this;
    }

    @Override
    public String toString() {
        return "SMTimeLineBean{" +
                "startTime=" + startTime +
                ", endTime=" + endTime +
                '}';
    }
}
