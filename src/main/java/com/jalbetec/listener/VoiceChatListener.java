/*
 * Callback contract through which the voice-chat user's engine reports recording and connection
 * errors, role changes, room join and leave, and speakers arriving or leaving by stream id. It
 * also carries speaking and volume indications, audio quality figures for the local and remote
 * side, pitch and score results, and accompaniment playback state. Every event arrives through
 * this single interface, so adding a method obliges each implementer to add it.
 */
package com.jalbetec.listener;

/**
 * Events of the voice-chat room user.
 */
public interface VoiceChatListener {
    void onAudioRecordError(int errorCode);

    void onTokenPrivilegeWillExpire();

    void onError(int module, int errorCode, String errorMsg);

    void onAudioScore(int defaultSettingVersion, int totalScore, int avgScore);

    void onSpeakerJoined(String streamId);

    void onSpeakerLeft(String streamId);

    void onUserSpeakingIndication(String streamId, boolean isSpeaking, int volume);

    void onRoleChanged(int role);

    void onConnectionLost();

    void onAudioDataDumpStart();

    void onAudioDataDumpFinish();

    void onJoinRoomSuccess(String channel, int uid, String streamId);

    void onStartRecorded();

    void onAudioRecordStatus(boolean isSucess);

    void onAudioRouteChange(int routing);

    void onFirstRemoteAudioFrameComing(String uid, long elapsedTime);

    void onRecvMediaSideInfo(String liveId, String message);

    void onLeaveRoom(String streamId);

    void onAudioPitchUpdate(int defaultSettingVersion, boolean isStart, double pitchValue);

    /**
     * Unlike onSpeakerJoined, the multi-room variants carry the user id alongside the stream id.
     */
    void onMultiRoomSpeakerJoined(String streamId, String userId);

    void onMultiRoomSpeakerLeft(String streamId, String userId);

    void onStreamerAccompanyStop(String liveId, long milSecond, String fileType, long musicId);

    void onStreamerAccompanyPlaying(String liveId, long milSecond, String fileType, long musicId, long totalDuration);

    void onStreamerAccompanyPause(String liveId, long milSecond, String fileType, long musicId);

    void onLocalAudioQuality(int rtt, int delay, float upLossRate, int jitter);

    void onRemoteAudioQuality(String uid, int quality, int delay, float downLossRate, int jitter, int audioLossRate, int numChannels, int receivedSampleRate, int receivedBitrate, int totalFrozenTime);
}
