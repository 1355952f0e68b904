/*
 * Describes one video input for assembly: its path, its position and size in pixels, its duration
 * and its bitrate. All fields are public and start at zero or null. Each config method sets one or
 * two fields and returns this, so the calls can be chained. toString prints every field except
 * bitrate.
 */
package com.lorrenia.starmaker.ffmpeg;

public class VideoAssemblyParam {
    public String path;
    public int x;
    public int y;
    public int width;
    public int height;
    public int duration;
    public int bitrate;

    public VideoAssemblyParam configPath(String path) {
        this.path = path;
        return this;
    }

    public VideoAssemblyParam configSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public VideoAssemblyParam configPosition(int x, int y) {
        this.x = x;
        this.y = y;
        return this;
    }

    public VideoAssemblyParam configBitrate(int bitrate) {
        this.bitrate = bitrate;
        return this;
    }

    /**
     * Stores the value as given; this code does not fix the unit.
     */
    public VideoAssemblyParam configDuration(int time) {
        this.duration = time;
        return this;
    }

    @Override
    public String toString() {
        return "VideoAssemblyParam{" +
                "path='" + path + '\'' +
                ", x=" + x +
                ", y=" + y +
                ", width=" + width +
                ", height=" + height +
                ", duration=" + duration +
                '}';
    }
}
