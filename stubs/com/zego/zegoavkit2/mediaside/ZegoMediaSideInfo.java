// Stand-in for the Zego LiveRoom SDK: no media, no network.
package com.zego.zegoavkit2.mediaside;

import java.nio.ByteBuffer;

public class ZegoMediaSideInfo {
    private IZegoMediaSideCallback callback;

    public void setMediaSideFlags(boolean start, boolean onlyAudioPublish, int mediaInfoType, int seiSendType, int channelIndex) {}

    public void sendMediaSideInfo(ByteBuffer data, int dataLen, boolean packet, int channelIndex) {}

    public void setZegoMediaSideCallback(IZegoMediaSideCallback callback) { this.callback = callback; }
}
