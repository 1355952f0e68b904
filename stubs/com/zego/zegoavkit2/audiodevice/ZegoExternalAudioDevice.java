// Stand-in for the Zego LiveRoom SDK: no media, no network.
package com.zego.zegoavkit2.audiodevice;

public final class ZegoExternalAudioDevice {
    private ZegoExternalAudioDevice() {}

    public static boolean setAudioSource(int channelIndex, int source) { return true; }
}
