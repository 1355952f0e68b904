/*
 * Gives a single object empty default implementations of seven SDK callback interfaces at once.
 * Subclasses override only the callbacks they need and can then be registered wherever any of
 * those interfaces is expected. Where several interfaces declare the same method signature, one
 * body here satisfies all of them, so an override receives that event from every interface that
 * declares it. Methods with the same name but different parameter types stay separate overloads,
 * and each must be overridden on its own.
 */
package com.milelin.st_media_stream.listeners;

import com.jalbetec.listener.AccompanyListener;
import com.jalbetec.listener.ChatRoomPkListener;
import com.jalbetec.listener.LivePkListener;
import com.jalbetec.listener.LiveStreamerListener;
import com.jalbetec.listener.LiveViewerListener;
import com.jalbetec.listener.VoiceChatListener;
import com.jalbetec.model.ConnectModel;
import com.jalbetec.model.MixStreamSlotInfo;
import com.jalbetec.model.MixStreamVolumeInfo;
import com.jalbetec.video.preview.ICameraPreviewCallback;
import com.lorrenia.stvideosdk.core.exception.STCameraException;

import java.util.List;

/**
 * Declared abstract although it has no abstract methods, so it can only be used through a subclass
 * that overrides the needed callbacks.
 */
public abstract class AmsListenerImpl implements LiveStreamerListener, LiveViewerListener, AccompanyListener, LivePkListener, ICameraPreviewCallback, VoiceChatListener, ChatRoomPkListener {

    @Override
    public void onLiveStart(String liveId, String liveUrl, String pushUrl, boolean isAudioLive) {

    }

    @Override
    public void onOpenCameraFailed(STCameraException cameraException) {

    }

    @Override
    public void onLiveStop() {

    }

    @Override
    public void onQualityChanged(int quality) {

    }

    /**
     * Acts as the single error sink for every implemented interface declaring this signature; the
     * default discards the module, code and message.
     */
    @Override
    public void onError(int module, int errorCode, String errorMsg) {

    }

    @Override
    public void onSetPreviewTextureCallback(STCameraException cameraException) {

    }

    @Override
    public void onVideoEncProfileCallback(int videoEncodeProfile, float scaleRatio, float frameRateRatio) {

    }

    @Override
    public void onSlotInfoUpdated(String mixStreamId, int slotIndex, boolean isUsed) {

    }

    /**
     * The list comes from the SDK; the default neither reads nor keeps it.
     */
    @Override
    public void onMixedSlotInfo(List<MixStreamSlotInfo> streamSlotInfos) {

    }

    @Override
    public void onToggleFlashlightFailed(STCameraException cameraException) {

    }

    @Override
    public void onSwitchCameraFailed(STCameraException cameraException) {

    }

    @Override
    public void onMixedAudioVolume(List<MixStreamVolumeInfo> streamVolumeInfos) {

    }

    @Override
    public void onStreamerDisconnected(ConnectModel connectModel) {

    }

    @Override
    public void onStreamerConnected(ConnectModel connectModel) {

    }

    @Override
    public void onKicked() {

    }

    @Override
    public void onPreStopPublish() {

    }

    @Override
    public void onAudioRecordStatus(boolean isSucess) {

    }

    @Override
    public void onAudioRouteChange(int routing) {

    }

    @Override
    public void onAudioDataDumpStart() {

    }

    @Override
    public void onResourcePrepareComplete() {

    }

    @Override
    public void onAudioDataDumpFinish() {

    }

    @Override
    public void onNotifyBadPushQuality(boolean hasNotified) {

    }

    /**
     * Takes int, float, int; a separate four-parameter overload follows further down, and
     * overriding one does not override the other.
     */
    @Override
    public void onLocalAudioQuality(int quality, float lossRate, int byteReceived) {

    }

    @Override
    public void onLocalVideoQuality(int videoQuality, float fioss, int byteSentRate, int currentTxFrameRate, int videoEncodeWidth, int videoEncodeHeight, int videoCpuPercent, float networkPressure) {

    }

    @Override
    public void onViewportChanged(int left, int top, int width, int height, boolean isLandscape) {

    }

    @Override
    public void onConnectionLost() {

    }

    @Override
    public void onQualityAvailable(int[] remoteQualities) {

    }

    @Override
    public void onRemoteVideoQuality(String userId, int videoQuality, float fioss, int receiveDataRate, int currentRxFrameRate, int videoWidth, int videoHeight, int transportDelayInMs) {

    }

    @Override
    public void onAccompanyFinish() {

    }

    @Override
    public void onAccompanyError(int errorCode) {

    }

    @Override
    public void onFirstRemoteAudioFrameComing(String streamId, long timeElapsed) {

    }

    @Override
    public void onAudioPitchUpdate(int pitchChannel, boolean ifPitchEnable, double pitch) {

    }

    @Override
    public void onUserSpeakingIndication(String streamId, boolean isSpeaking, int volumeLevel) {

    }

    @Override
    public void onChangeQualityTip(int type) {

    }

    @Override
    public void onTokenPrivilegeWillExpire() {

    }

    @Override
    public void onStartRecorded() {

    }

    @Override
    public void onAudioScore(int score, int levelScore, int sentenceScore) {

    }

    @Override
    public void onSpeakerJoined(String streamId) {

    }

    @Override
    public void onSpeakerLeft(String streamId) {

    }

    @Override
    public void onWarnBadPushQuality() {

    }

    @Override
    public void onRoleChanged(int role) {

    }

    @Override
    public void onFirstRemoteVideoFrameReceived(String streamId) {

    }

    @Override
    public void onViewerSizeChanged(int width, int height, boolean usingPreviewRatio, int marginTop, double previewRatio) {

    }

    @Override
    public void onJoinRoomSuccess(String channel, int currentRole, String streamId) {

    }

    /**
     * This int, int, float, int signature is the one ListenerAdapters overrides for
     * VoiceChatListener, so voice-chat local audio quality arrives here.
     */
    @Override
    public void onLocalAudioQuality(int quality, int rtt, float downLossRate, int delay) {

    }

    @Override
    public void onRemoteAudioQuality(String uid, int quality, int delay, float downLossRate,
                                     int jitter, int audioLossRate, int numChannels,
                                     int receivedSampleRate, int receivedBitrate,
                                     int totalFrozenTime) {

    }

    /**
     * The only callback here that returns a value; unless it is overridden, the SDK receives -1
     * for any height passed in.
     */
    @Override
    public int onViewerExternalTopMargin(int height) {
        return -1;
    }

    @Override
    public void onViewerStateUpdate(int state) {

    }

    /**
     * Overload with primitive longs and fileType third, the form ListenerAdapters overrides for
     * VoiceChatListener.
     */
    @Override
    public void onStreamerAccompanyStop(String liveId, long milSecond, String fileType, long musicId) {

    }

    /**
     * Boxed five-argument overload with fileType moved to fourth place after musicId; it is a
     * distinct method from the primitive one above.
     */
    @Override
    public void onStreamerAccompanyStop(String liveId, Long milSecond, Long musicId, String fileType, Long toId) {

    }

    /**
     * Same boxed five-argument form as the stop overload; the primitive pause overload follows as
     * a separate method.
     */
    @Override
    public void onStreamerAccompanyPause(String liveId, Long milSecond, Long musicId, String fileType, Long toId) {

    }

    @Override
    public void onStreamerAccompanyPause(String liveId, long milSecond, String fileType, long musicId) {

    }

    @Override
    public void onLeaveRoom(String liveId) {

    }

    @Override
    public void onStreamerAccompanyPlaying(String liveId, long milSecond, String fileType, long musicId, long totalDuration) {

    }

    /**
     * Boxed overload that takes toId instead of totalDuration; overriding only the primitive
     * overload above leaves this one empty.
     */
    @Override
    public void onStreamerAccompanyPlaying(String liveId, Long milSecond, Long musicId, String fileType, Long toId) {

    }

    @Override
    public void onMultiRoomSpeakerJoined(String liveId, String streamId) {

    }

    @Override
    public void onAudioRecordError(int errorCode) {

    }

    @Override
    public void onMultiRoomSpeakerLeft(String liveId, String streamId) {

    }

    @Override
    public void onStreamerBackground(boolean isBackground, long timeStamp, String backgroundImageUrl) {

    }

    @Override
    public void onRecvMediaSideInfo(String uid, String message) {

    }

    /**
     * One body serves every implemented interface declaring onPkStart(String, String); parameter
     * names differ between interfaces, but arguments arrive by position.
     */
    @Override
    public void onPkStart(String selfLiveId, String remoteLiveId) {

    }

    @Override
    public void onPkReady() {

    }

    @Override
    public void onPkStop() {

    }

    /**
     * Shared by every implemented interface with this signature; the default drops the code and
     * both ids.
     */
    @Override
    public void onPkError(int code, String selfLiveId, String remoteLiveId) {

    }
}
