// Stand-in for the Zego LiveRoom SDK (zegoliveroom): no media, no network.
package com.zego.zegoliveroom.callback;

public interface IZegoAVEngineCallback {
    void onAVEngineStart();
    void onAVEngineStop();
    void onVideoBackendTypeChanged(int type);
}
