/*
 * Callbacks from a KTV streaming session: speaking, start, accompaniment end, video toggles,
 * viewer state, CDN failures and errors. Two methods instead return values to the caller, a
 * network time in milliseconds and processed audio scores for a pts. The last two callbacks have
 * empty defaults.
 */
package com.jalbetec.listener;

import java.util.Map;

public interface KtvStreamerListener {
    void onStreamerSpeaking(boolean isSpeaking);

    void onStreamerStart();

    void onAccompanyFinish();

    void onReConfigVoiceChat();

    void onStreamerVideoEnabled(boolean enabled, long renderView, String streamId);

    void onViewerVideoEnabled(boolean enabled);

    void onViewerPlayerIdReady(long renderView);
    void onViewerStateUpdate(int state);

    void onCDNRoundFailed();

    void onError(int module, int code, String message);
    void onAudioEnginError(int code);
    long onGetNetworkTimeMs();

    void onSwitchCDNCandidateTimeout();

    int[] getAudioScoreProcessed(long pts, long timeThreshold);

    default void onAudioNotifyBadPushQuality(int errorId) {}

    default void onLogEvent(String eventName, Map<String, Object> map) {}
}
