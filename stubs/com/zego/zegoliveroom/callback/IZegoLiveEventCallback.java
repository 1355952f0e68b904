// Stand-in for the Zego LiveRoom SDK (zegoliveroom): no media, no network.
package com.zego.zegoliveroom.callback;

import java.util.HashMap;

public interface IZegoLiveEventCallback {
    void onStreamEvent(int event, String streamID, HashMap<String, String> info);
    void onLiveEvent(int event, HashMap<String, String> info);
}
