/*
 * Callbacks a live streamer receives from the streaming layer: errors by module, slot and speaking
 * updates, remote streamers connecting or leaving as a ConnectModel, the first remote video frame,
 * live start and stop, token expiry and being kicked. onPreStopPublish comes before publishing
 * stops, and onLiveStart carries a flag that tells a reconnect apart from a fresh start. Quality
 * reports cover local and remote audio and video, plus encoder profile changes. The bad push
 * quality callbacks and the viewport change have empty defaults, so implementers may skip them.
 */
package com.jalbetec.listener;

import com.jalbetec.model.ConnectModel;

public interface LiveStreamerListener {

    void onError(int module, int errorCode, String extra);

    void onSlotInfoUpdated(String streamID, int slot, boolean is_voice_mute);

    void onUserSpeakingIndication(String streamID, boolean isSpeaking, int volume);

    void onStreamerConnected(ConnectModel connectModel);

    void onStreamerDisconnected(ConnectModel connectModel);

    void onFirstRemoteVideoFrameReceived(String streamId);

    /**
     * 停止推流前回调
     */
    void onPreStopPublish();

    void onLiveStart(String liveUrl, String roomId, String sdkParams, boolean isReconnect);

    void onLiveStop();

    void onTokenPrivilegeWillExpire();

    void onKicked();

    void onLocalAudioQuality(int quality, float lossRate, int delay);

    void onLocalVideoQuality(int width, float fps, int height,
                             int bitrate, int txPacketLoss, int rtt,
                             int rxBitrate, float jitterBufferDelay);

    void onRemoteAudioQuality(String streamID, int audioQuality, int audioLossRate, float delay, int jitter, int audioFrameRate,
                              int volumeLevel, int networkTransportDelay, int jitterUs, int audioBitrate);

    void onRemoteVideoQuality(String streamID, int quality, float videoFrameRate,
                              int width, int height, int bitrate,
                              int txPacketLoss, int rtt);

    default void onNotifyBadPushQuality(boolean isBad) {};

    default void onWarnBadPushQuality() { };

    void onVideoEncProfileCallback(int type, float quality, float degradedQuality);

    default void onViewportChanged(int left, int top, int right, int bottom,boolean isInteract) {}
}
