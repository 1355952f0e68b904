/*
 * Describes an accompaniment source for the input stage: file path, time bounds, prelude and
 * sing-start points, duration, a decryption flag, loudness and a seek-delay flag. Each setter
 * returns this, so values are set by chaining them after build(). getPreludeTime raises the
 * prelude time to startTime whenever it is lower, and stores the raised value.
 */
package com.lorrenia.starmaker.audio.parms;

import java.io.Serializable;

/**
 * Describe: 伴奏类封装（input阶段使用）
 */
public class SMSourceParam implements Serializable {

    private String path;

    /**
     * 伴奏开始时间
     */
    private long startTime;
    /**
     * 伴奏结束时间
     */
    private long endTime = 0;

    /**
     * 伴奏意义中的开始时间，即前奏开始时间
     */
    private long preludeTime;

    /**
     * 假如伴奏本身有过渡时间，能够找到“开始唱”的点
     */
    private long startInRecordTime;

    /**
     * 时长
     */
    private long duration;

    /**
     * 文件是否需要解密
     */
    private boolean isNeedDecrypt;

    /**
     * 伴奏响度
     */
    private double loudness = -14.57;

    /**
     * 是否为了seek，而增加的一段录音
     */
    private boolean isSeekDelayRecord;

    public static SMSourceParam build() {
        return new SMSourceParam();
    }

    public String getPath() {
        return path;
    }

    public SMSourceParam setPath(String path) {
        this.path = path;
        return this;
    }

    public long getStartTime() {
        return startTime;
    }

    public SMSourceParam setStartTime(long startTime) {
        this.startTime = startTime;
        return this;
    }

    public long getEndTime() {
        return endTime;
    }

    public SMSourceParam setEndTime(long endTime) {
        this.endTime = endTime;
        return this;
    }

    /**
     * Example: with startTime 2000 and preludeTime 500, this returns 2000 and the field becomes
     * 2000. If preludeTime was never set (0), it likewise returns startTime. Because the raised
     * value is stored, calling setStartTime afterward does not lower it again.
     */
    public long getPreludeTime() {
        if (preludeTime < startTime) {
            preludeTime = startTime;
        }
        return preludeTime;
    }

    public SMSourceParam setPreludeTime(long preludeTime) {
        this.preludeTime = preludeTime;
        return this;
    }

    public long getStartInRecordTime() {
        return startInRecordTime;
    }

    public SMSourceParam setStartInRecordTime(long startInRecordTime) {
        this.startInRecordTime = startInRecordTime;
        return this;
    }

    public long getDuration() {
        return duration;
    }

    public SMSourceParam setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public boolean isNeedDecrypt() {
        return isNeedDecrypt;
    }

    public SMSourceParam setNeedDecrypt(boolean needDecrypt) {
        isNeedDecrypt = needDecrypt;
        return this;
    }

    public double getLoudness() {
        return loudness;
    }

    public SMSourceParam setLoudness(double loudness) {
        this.loudness = loudness;
        return this;
    }

    public boolean isSeekDelayRecord() {
        return isSeekDelayRecord;
    }

    public SMSourceParam setSeekDelayRecord(boolean seekDelayRecord) {
        isSeekDelayRecord = seekDelayRecord;
        return this;
    }

    @Override
    public String toString() {
        // endTime and startInRecordTime are not included in this string.
        return "SMSourceParam{" + "path='" + path + '\'' + ", startTime=" + startTime + ", preludeTime=" + preludeTime + ", duration=" + duration + ", isNeedDecrypt=" + isNeedDecrypt + ", loudness=" + loudness + ", isSeekDelayRecord=" + isSeekDelayRecord + '}';
    }
}
