/*
 * Callbacks for users joining, leaving and speaking, for volume changes, recording errors,
 * module-filtered errors and role changes, fed by ListenerAdapters.
 */
package com.milelin.st_media_stream.listeners;

/**
 * 连麦回调
 */
public interface VoiceChatUserListener {

    void onUserJoined(String uid);

    void onUserLeft(String uid);

    void onUserSpeaking(String uid, boolean isSpeaking);

    void onUserVolumeChanged(String uid, int volume);

    void onAudioRecordError(int errorCode);

    void onError(int module, int errorCode, String errorMsg);

    void onRoleChanged(int role);
}
