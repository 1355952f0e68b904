// Stand-in for the Zego LiveRoom SDK (zegoavkit2): no media, no network.
package com.zego.zegoavkit2.soundlevel;

public interface IZegoSoundLevelCallback {
    void onSoundLevelUpdate(ZegoSoundLevelInfo[] infos);
    void onCaptureSoundLevelUpdate(ZegoSoundLevelInfo info);
}
