/*
 * Plain settings holder for saving a mix of several videos: a template for the background
 * composition, an output path, a duration in milliseconds, a target frame rate and a bitrate. Only
 * the frame rate has a non-zero default, and every other field stays null or 0 until it is set.
 */
package com.lorrenia.stvideosdk.core.common;

/**
 * 多视频合成的保存参数
 */
public class STMultipleVideoMixSavingInfo {

    private VideoTemplateInfo videoTemplateInfo;//背景视频合成参数信息

    /****************************** 输出视频初始化配置参数 ******************************/
    private String outputVideoPath;
    /**
     * Holds the output length in milliseconds, which is 0 until setDurationMs is called.
     */
    private long durationMs;
    /**
     * 视频帧率
     */
    private int targetFrameRate;

    /**
     * 视频输出比特率
     */
    private int bitrate;

    public STMultipleVideoMixSavingInfo() {
        // The frame rate starts at 25 fps, and the bitrate starts at 0 until setBitrate is called.
        targetFrameRate = 25;
    }

    public VideoTemplateInfo getVideoTemplateInfo() {
        return videoTemplateInfo;
    }

    public void setVideoTemplateInfo(VideoTemplateInfo videoTemplateInfo) {
        this.videoTemplateInfo = videoTemplateInfo;
    }

    public String getOutputVideoPath() {
        return outputVideoPath;
    }

    public void setOutputVideoPath(String outputVideoPath) {
        this.outputVideoPath = outputVideoPath;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

    public int getTargetFrameRate() {
        return targetFrameRate;
    }

    public void setTargetFrameRate(int targetFrameRate) {
        this.targetFrameRate = targetFrameRate;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }
}
