package com.lorrenia.stvideosdk.core.common;

/**
 * What a saving job reads: the input and output files, the output size, bit rate and frame rate,
 * the filter, the lyric overlay and the time offset (ms) of the lyric against the video.
 */
public class STVideoSavingInfo {
    private String inputVideoPath;
    private String outputVideoPath;
    private int videoWidth;
    private int videoHeight;
    private int bitrate;
    private int fps;
    private boolean needDrawLyric;
    private LyricConfigInfo lyricConfigInfo;
    private int filterIntType;
    private int offsetTime;

    public String getInputVideoPath() {
        return inputVideoPath;
    }

    public void setInputVideoPath(String inputVideoPath) {
        this.inputVideoPath = inputVideoPath;
    }

    public String getOutputVideoPath() {
        return outputVideoPath;
    }

    public void setOutputVideoPath(String outputVideoPath) {
        this.outputVideoPath = outputVideoPath;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getFps() {
        return fps;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public boolean isNeedDrawLyric() {
        return needDrawLyric;
    }

    public LyricConfigInfo getLyricConfigInfo() {
        return lyricConfigInfo;
    }

    /**
     * A non-null lyric config turns the lyric overlay on.
     */
    public void setLyricConfigInfo(LyricConfigInfo lyricConfigInfo) {
        this.lyricConfigInfo = lyricConfigInfo;
        this.needDrawLyric = lyricConfigInfo != null;
    }

    public int getFilterIntType() {
        return filterIntType;
    }

    public void setFilterIntType(int filterIntType) {
        this.filterIntType = filterIntType;
    }

    public int getOffsetTime() {
        return offsetTime;
    }

    public void setOffsetTime(int offsetTime) {
        this.offsetTime = offsetTime;
    }
}
