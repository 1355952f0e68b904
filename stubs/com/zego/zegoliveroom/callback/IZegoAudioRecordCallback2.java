// Stand-in for the Zego LiveRoom SDK (zegoliveroom): no media, no network.
package com.zego.zegoliveroom.callback;

public interface IZegoAudioRecordCallback2 {
    void onAudioRecordCallback(byte[] data, int sampleRate, int numberOfChannels, int bitDepth, int type);
}
