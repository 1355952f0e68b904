// Stand-in for the Zego LiveRoom SDK (zegoliveroom): no media, no network.
package com.zego.zegoliveroom.constants;

public class ZegoAvConfig {
    public final int level;
    private int videoBitrate;
    private int videoFps;
    private int width;
    private int height;

    public ZegoAvConfig(int level) {
        this.level = level;
    }

    public void setVideoBitrate(int bitrate) { this.videoBitrate = bitrate; }

    public void setVideoFPS(int fps) { this.videoFps = fps; }

    public void setVideoEncodeResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
