// Stand-in for the Zego LiveRoom SDK (zegoliveroom): no media, no network.
package com.zego.zegoliveroom.callback;

import com.zego.zegoliveroom.entity.ZegoPlayStats;
import com.zego.zegoliveroom.entity.ZegoPlayStreamQuality;

public interface IZegoLivePlayerCallback2 {
    void onRemoteCameraStatusUpdate(String streamID, int status, int reason);
    void onRemoteMicStatusUpdate(String streamID, int status, int reason);
    void onRemoteSpeakerStatusUpdate(String streamID, int status, int reason);
    void onRecvRemoteAudioFirstFrame(String streamID);
    void onRecvRemoteVideoFirstFrame(String streamID);
    void onRenderRemoteVideoFirstFrame(String streamID);
    void onVideoDecoderError(int codecID, int errorCode, String streamID);
    void onPlayVideoSuperResolutionUpdate(String streamID, int state, int errorCode);
    void onPlaySwitched(int stateCode, String streamID);
    void onPlayStateUpdate(int stateCode, String streamID);
    void onInviteJoinLiveRequest(int seq, String fromUserID, String fromUserName, String roomID);
    void onPlayStatsUpdate(ZegoPlayStats stats);
    void onPlayQualityUpdate(String streamID, ZegoPlayStreamQuality quality);
    void onRecvEndJoinLiveCommand(String fromUserId, String fromUserName, String roomID);
    void onVideoSizeChangedTo(String streamID, int width, int height);
    void onRenderRemoteMultiViewFirstFrame(String streamID, String viewKey);
}
