// Stand-in for the Zego LiveRoom SDK: no media, no network.
package com.zego.zegoavkit2.audioobserver;

public enum ZegoAudioObserverSource {
    CAPTURE(1), PLAYBACK(2), MIX(4);

    private final int value;

    ZegoAudioObserverSource(int value) { this.value = value; }

    public int value() { return value; }
}
