// Stand-in for the Zego LiveRoom SDK (zegoliveroom): no media, no network.
package com.zego.zegoliveroom.callback;

public interface IZegoInitSDKCompletionCallback {
    void onInitSDK(int errorCode);
}
