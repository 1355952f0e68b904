/*
 * Converts the app's own listener interfaces into the listener types the streaming SDK accepts, so
 * callers can register app callbacks without implementing the SDK interfaces. Each static method
 * wraps one listener in an anonymous SDK listener. That object holds only the captured reference,
 * relays selected callbacks to it and leaves the rest as empty bodies. The wrapped listener must
 * be non-null: every relayed callback dereferences it, so a null argument shows up as a
 * NullPointerException at the first relayed event rather than when wrapping.
 */
package com.milelin.st_media_stream.adapters;

import com.jalbetec.RtcErrorCode;
import com.jalbetec.listener.AccompanyListener;
import com.jalbetec.listener.ChatRoomPkListener;
import com.jalbetec.listener.VoiceChatListener;
import com.milelin.st_media_stream.listeners.AccompanyStateListener;
import com.milelin.st_media_stream.listeners.PkStateListener;
import com.milelin.st_media_stream.listeners.VoiceChatUserListener;

public class ListenerAdapters {

    /**
     * Relays recording errors, filtered errors, speaker join and leave, speaking indications and
     * role changes; every other VoiceChatListener callback here is a no-op.
     */
    public static VoiceChatListener toVoiceChatListener(VoiceChatUserListener listener){
        return new VoiceChatListener() {
            @Override
            public void onAudioRecordError(int errorCode) {
                listener.onAudioRecordError(errorCode);
            }

            @Override
            public void onTokenPrivilegeWillExpire() {

            }

            // The module argument, not errorCode, is compared with the two RtcErrorCode constants;
            // an error from any other module is dropped without reaching the listener.
            @Override
            public void onError(int module, int errorCode, String errorMsg) {
                // only errors from modules 101 and 102 are forwarded
                if (module == RtcErrorCode.ERROR_ENTER_ROOM_FAILED || module == RtcErrorCode.ERROR_EXCEPTION){
                    listener.onError(module, errorCode, errorMsg);
                }
            }

            // Scores are not relayed, because VoiceChatUserListener has no score callback.
            @Override
            public void onAudioScore(int defaultSettingVersion, int totalScore, int avgScore) {

            }

            // The SDK's stream id is handed over unchanged as the uid, so join, leave and speaking
            // callbacks all use the same identifier.
            @Override
            public void onSpeakerJoined(String streamId) {
                listener.onUserJoined(streamId);
            }

            @Override
            public void onSpeakerLeft(String streamId) {
                listener.onUserLeft(streamId);
            }

            // One SDK event becomes two listener calls, speaking state first and volume second,
            // both with the same stream id; the volume is passed on exactly as received.
            @Override
            public void onUserSpeakingIndication(String streamId, boolean isSpeaking, int volume) {
                listener.onUserSpeaking(streamId, isSpeaking);
                listener.onUserVolumeChanged(streamId, volume);
            }

            @Override
            public void onRoleChanged(int role) {
                listener.onRoleChanged(role);
            }

            // Connection loss, dump events, join success, media side info, accompaniment sync and
            // quality reports below have no VoiceChatUserListener counterpart and stop here.
            @Override
            public void onConnectionLost() {

            }

            @Override
            public void onAudioDataDumpStart() {

            }

            @Override
            public void onAudioDataDumpFinish() {

            }

            @Override
            public void onJoinRoomSuccess(String channel, int uid, String streamId) {

            }

            @Override
            public void onStartRecorded() {

            }

            @Override
            public void onAudioRecordStatus(boolean isSucess) {

            }

            @Override
            public void onAudioRouteChange(int routing) {

            }

            @Override
            public void onFirstRemoteAudioFrameComing(String uid, long elapsedTime) {

            }

            @Override
            public void onRecvMediaSideInfo(String liveId, String message) {

            }

            @Override
            public void onLeaveRoom(String streamId) {

            }

            @Override
            public void onAudioPitchUpdate(int defaultSettingVersion, boolean isStart, double pitchValue) {

            }

            @Override
            public void onMultiRoomSpeakerJoined(String streamId, String userId) {

            }

            @Override
            public void onMultiRoomSpeakerLeft(String streamId, String userId) {

            }

            @Override
            public void onStreamerAccompanyStop(String liveId, long milSecond, String fileType, long musicId) {

            }

            @Override
            public void onStreamerAccompanyPlaying(String liveId, long milSecond, String fileType, long musicId, long totalDuration) {

            }

            @Override
            public void onStreamerAccompanyPause(String liveId, long milSecond, String fileType, long musicId) {

            }

            @Override
            public void onLocalAudioQuality(int rtt, int delay, float upLossRate, int jitter) {

            }

            @Override
            public void onRemoteAudioQuality(String uid, int quality, int delay, float downLossRate, int jitter, int audioLossRate, int numChannels, int receivedSampleRate, int receivedBitrate, int totalFrozenTime) {

            }
        };
    }

    /**
     * Relays finish, progress and error; nothing here calls onAccompanyStarted, so a wrapped
     * listener never hears of a start through this adapter.
     */
    public static AccompanyListener toAccompanyListener(AccompanyStateListener listener){
        return new AccompanyListener() {
            @Override
            public void onAccompanyFinish() {
                listener.onAccompanyStopped();
            }

            @Override
            public void onAccompanyProgress(long pos) {
                // The long position is narrowed to int by keeping its low 32 bits: 90000 passes
                // through as 90000, but 2147483648 would arrive as -2147483648.
                listener.onAccompanyProgress((int) pos);
            }

            @Override
            public void onAccompanyError(int errorCode) {
                listener.onAccompanyError(errorCode);
            }
        };
    }

    /**
     * Relays all four PK callbacks one-to-one and passes arguments by position, so viewerId and
     * host fill anchorStreamId and the second string fills pkStreamId.
     */
    public static ChatRoomPkListener toChatRoomPkListener(PkStateListener listener){
        return new ChatRoomPkListener() {
            @Override
            public void onPkReady() {
                listener.onPkReady();
            }

            @Override
            public void onPkStart(String viewerId, String streamId) {
                listener.onPkStart(viewerId, streamId);
            }

            @Override
            public void onPkStop() {
                listener.onPkStop();
            }

            @Override
            public void onPkError(int code, String host, String extend) {
                listener.onPkError(code, host, extend);
            }
        };
    }
}
