// Stand-in for the Zego LiveRoom SDK (zegoliveroom): no media, no network.
package com.zego.zegoliveroom.callback;

import java.util.HashMap;
import com.zego.zegoliveroom.entity.ZegoPublishStreamQuality;

public interface IZegoLivePublisherCallback {
    void onPublishStateUpdate(int stateCode, String streamID, HashMap<String, Object> streamInfo);
    void onJoinLiveRequest(int seq, String fromUserID, String fromUserName, String roomID);
    void onPublishQualityUpdate(String streamID, ZegoPublishStreamQuality quality);
    void onCaptureVideoSizeChangedTo(int width, int height);
    void onCaptureVideoFirstFrame();
    void onCaptureAudioFirstFrame();
}
