package com.jalbetec.peer.zego;
import android.graphics.Bitmap;
import android.text.TextUtils;
import com.jalbetec.log.AMSLog;
import com.jalbetec.model.AuxStreamInfo;
import com.jalbetec.model.StreamerInfo;
import com.jalbetec.peer.BasePeerInterface;
import com.jalbetec.utils.AMS;
import com.jalbetec.utils.FastChecker;
import com.jalbetec.utils.JSONExtObject;
import com.zego.zegoavkit2.IZegoMediaPlayerWithIndexCallback;
import com.zego.zegoavkit2.ZegoMediaPlayer;
import com.zego.zegoliveroom.callback.IZegoLivePublisherCallback;
import com.zego.zegoliveroom.callback.IZegoLoginCompletionCallback;
import com.zego.zegoliveroom.entity.ZegoPublishStreamQuality;
import com.zego.zegoliveroom.entity.ZegoStreamInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONException;

public class ZegoPlusPeer extends AbstractZegoPeer implements BasePeerInterface {

    private String TAG = "ZegoPlusPeer";
    private int zegoRole;
    private boolean isVideoPlayerStreamer = false;
    private int scenario;
    private int role = 3;
    private final AccompanyPosInfo accompanyPosInfo = new AccompanyPosInfo();
    private final AccompanyPosInfo guidePosInfo = new AccompanyPosInfo();
    private final FastChecker fcAudioScorePosUpdate = new FastChecker();
    private final FastChecker fcGuidSyncPos = new FastChecker();
    private final FastChecker fcAccSyncPos = new FastChecker();
    private final FastChecker fcSeekComplete = new FastChecker();
    private int retryLoginCount = 0;
    private int retryPushCount = 0;
    private MyZegoLoginCompletionCallback zegoLoginCompletionCallback;
    private List<StreamerInfo> streamerInfoList = new ArrayList<>();
    private boolean pushFirstVideoFrame = false;
    private boolean isPkStart = false;

    private boolean enterRoomSuccess;
    private ZegoMediaPlayer zegoGuidMediaPlayer;
    private ZegoMediaPlayer zegoAccMediaPlayer;
    private ZegoAudioPreProcess zegoAudioPreProcess;
    private boolean accompanyMidiValid;

    /**
     * Last reported position of one media player, with the wall-clock time of that report.
     * seekCount counts consecutive reports in which the other player lagged by more than 100 ms.
     */
    static class AccompanyPosInfo {
        public long mediaTime;
        public long pos;
        public int seekCount;

        public void setInfo(long mediaTime, long pos) {
            this.mediaTime = mediaTime;
            this.pos = pos;
        }

        public void reset() {
            mediaTime = 0;
            pos = 0;
            seekCount = 0;
        }
    }


    class MyZegoLoginCompletionCallback implements IZegoLoginCompletionCallback {

        @Override
        public void onLoginCompletion(int i, ZegoStreamInfo[] zegoStreamInfos) {
            AMSLog.tracker(TAG, "peer", "onLoginCompletion_ZegoPlusPeer", "stateCode=" + i + ", isPkStart=" + isPkStart +
                    " isMultiPkStart=" + isMultiPkStart + ", retryLoginCount=" + retryLoginCount + ", objIsEmpty=" + (peerLiveStreamerListener == null) + ", zegoLiveRoom IsEmpty=" + (zegoLiveRoom == null));
            if (zegoLiveRoom == null) {
                return;
            }
            if (i != 0) {
                // 发送房间连接异常
                if (peerLiveStreamerListener != null) {
                    peerLiveStreamerListener.onRoomSignalEvent(102, null);
                }

                // The count is checked before it is incremented, so counts 0 to 4 give five
                // retries, delayed 1s, 2s, 3s, 4s and 5s. Any later failure reports 2001 until a
                // successful login sets the count back to zero.
                if (retryLoginCount++ < 5) {
                    runOnUi(() -> {
                        // The room may have been released during the delay, so it is checked again
                        // before logging in.
                        if (zegoLiveRoom == null) {
                            return;
                        }
                        if (peerLiveStreamerListener != null) {
                            peerLiveStreamerListener.onRoomSignalEvent(100, null);
                        }
                        zegoLiveRoom.loginRoom(roomId, zegoRole, zegoLoginCompletionCallback);
                        // Roles 0 and 1 publish, so their stream is restarted after every new
                        // login.
                        if (role == 0 || role == 1) {
                            startPublishing();
                        }
                    }, 1000 * retryLoginCount);
                } else {
                    if (peerLiveStreamerListener != null) {
                        peerLiveStreamerListener.onError(2001, userId);
                    }
                }
                return;
            }
            retryLoginCount = 0;
            enterRoomSuccess = true;
            pushFirstVideoFrame = true;
            // Scenario 4 keeps echo cancellation off while a headset is detected; every other
            // scenario turns it on.
            if (scenario == 4) {
                zegoLiveRoom.enableAECWhenHeadsetDetected(false);
            } else {
                zegoLiveRoom.enableAECWhenHeadsetDetected(true);
            }
            if (peerLiveStreamerListener == null) {
                return;
            }
            peerLiveStreamerListener.onLiveStart("zegoplus", "", "");
            peerLiveStreamerListener.onRoomSignalEvent(101, null);
            // During PK or multi-PK the room stream list is not applied. Otherwise all streamers
            // are cleared first and then added again from the login result.
            if (!isPkStart && !isMultiPkStart) {
                peerLiveStreamerListener.onAllOtherStreamerDisconnected();
                for (ZegoStreamInfo info : zegoStreamInfos) {
                    String streamID = info.streamID;
                    String userID = info.userID;
                    String extraInfo = info.extraInfo;
                    AMSLog.tracker(TAG, "peer", "onLoginCompletion_streamInfo_ZegoPlusPeer", "localSize:" + streamerInfoList.size() + " infoSize:" + zegoStreamInfos.length + " uid:" + info.userID + " name:" + info.userName + " streamID:" + streamID + " extraInfo:" + extraInfo + " streamNID:" + info.streamNID + " streamDeleteReason:" + info.streamDeleteReason);
                    // A stream whose ID differs from its user ID is an auxiliary stream. It is
                    // played only in scenario 3 and never reported as a streamer.
                    if (!userID.equals(streamID)) {
                        if (scenario == 3) {
                            startPlayStream(streamID, false);
                            if (peerLiveStreamerListener != null) {
                                peerLiveStreamerListener.onAuxStreamPlayed(streamID, extraInfo);
                            }
                        }
                        continue;
                    }
                    boolean isVideo = false;
                    // The defaults (-2, audio only) stay when the scenario is not 1 or 5, when
                    // extraInfo is empty, or when parsing fails part way.
                    int slotIndex = -2;
                    if (scenario == 1 || scenario == 5) {
                        if (!TextUtils.isEmpty(info.extraInfo)) {
                            try {
                                JSONExtObject jsonObject;
                                AMSLog.i(TAG, "onLoginCompletion item zegoStreamInfos:" + info.extraInfo);
                                jsonObject = new JSONExtObject(info.extraInfo);
                                isVideo = jsonObject.getBooleanExt("isVideo");
                                slotIndex = jsonObject.getIntegerExt("slotIndex");
                            } catch (JSONException e) {
                                AMSLog.tracker(TAG, "peer", "onLoginCompletion_liveExtraInfoError_ZegoPlusPeer", "msg:" + e.getMessage());
                            }
                        } else {
                            AMSLog.tracker(TAG, "peer", "onLoginCompletion_streamlist_ZegoPlusPeer", "state:zegoStreamInfo.extraInfo=null");
                        }
                    }
                    // The cloud game stream of this room is not announced as a streamer.
                    if (!info.streamID.contains(AuxStreamInfo.getCloudGameStreamID(roomId))) {
                        peerLiveStreamerListener.onStreamerConnected(info.userID, isVideo, slotIndex);
                    }
                }
            }
        }


    }

    class MyZegoLoginMultiRoomCallback implements IZegoLoginCompletionCallback {

        @Override
        public void onLoginCompletion(int i, ZegoStreamInfo[] zegoStreamInfos) {

        }

    }


    class MyZegoMediaPlayerWithIndexCallback implements IZegoMediaPlayerWithIndexCallback {

        @Override
        public void onPlayStart(int i) {
            AMSLog.tracker(TAG, "peer", "onPlayStart_ZegoPlusPeer", "index=" + i + " time:" + getNetworkTimeMs());
            if (i  == 0) {
                if (peerLiveStreamerListener != null) {
                    peerLiveStreamerListener.onAccompanyPlayStart();
                }
                if (zegoAudioPreProcess != null) {
                    if (shouldHandleAudioScore()) {
                        zegoAudioPreProcess.enableAudioScore(true);
                    }
                }
            }
            // Both position records are cleared for any player index, so drift checks start fresh.
            accompanyPosInfo.reset();
            guidePosInfo.reset();
        }

        @Override
        public void onPlayPause(int i) {
            if (i == 0) {
                if (zegoAudioPreProcess != null) {
                    if (shouldHandleAudioScore()) {
                        zegoAudioPreProcess.enableAudioScore(false);
                    }
                }
            }
        }

        @Override
        public void onPlayStop(int i) {
            AMSLog.tracker(TAG, "peer", "onPlayStop_ZegoPlusPeer", "index=" + i + ", objIsEmpty=" + (peerLiveStreamerListener == null));
            if (i == 0 && shouldHandleAudioScore()) {
                /**停止推流*/
                stopSongPublishing(true);
                resetMidiConfig();
            }
        }

        @Override
        public void onPlayError(int i, int i1) {
            AMSLog.i(TAG, "onPlayError code:" + i + " playerIndex:" + i1 + " listener:" + AMS.HashCode(peerLivePkStateListener));
            if (peerLiveStreamerListener == null) {
                return;
            }
            // i is the error code and i1 the player index. Index 3 is the video player and index 0
            // the accompaniment; other indices are ignored.
            if (i1 == 3) {
                peerLiveStreamerListener.onVideoPlayError(i);
            } else if (i1 == 0) {
                peerLiveStreamerListener.onPeerAccompanyError(i);
            }
        }

        @Override
        public void onPlayResume(int i) {
            if (i == 0) {
                if (zegoAudioPreProcess != null) {
                    if (shouldHandleAudioScore()) {
                        zegoAudioPreProcess.enableAudioScore(true);
                    }
                }
            }
        }

        @Override
        public void onVideoBegin(int i) {

        }

        @Override
        public void onAudioBegin(int i) {

        }

        @Override
        public void onBufferBegin(int i) {

        }

        @Override
        public void onBufferEnd(int i) {

        }

        @Override
        public void onSnapshot(Bitmap bitmap, int i) {

        }

        @Override
        public void onLoadComplete(int i) {

        }

        @Override
        public void onMediaPlayerVideoSizeChanged(int i, int i1, int i2) {

        }

        @Override
        public void onReadEOF(int i) {

        }

        @Override
        public void onRenderingProcessInterval(long l, int i) {

        }

        @Override
        public void onPlayEnd(int i) {
            AMSLog.tracker(TAG, "peer", "onPlayEnd_ZegoPlusPeer", "index=" + i + ", objIsEmpty=" + (peerLiveStreamerListener == null));
            // Unlike onPlayStop, the song stream is stopped at the end of the accompaniment
            // whether or not audio scoring is handled.
            if(i == 0) {
                stopSongPublishing(true);
                resetMidiConfig();
            }
            if (peerLiveStreamerListener != null) {
                if (i == 0) {
                    peerLiveStreamerListener.onAccompanyStop(5);
                } else if (i == 3) {
                    peerLiveStreamerListener.onVideoPlayEnd();
                }
            }
        }

        @Override
        public void onSeekComplete(int i, long l, int i1) {
            if (fcSeekComplete.isFast(1000)) {
                AMSLog.i(TAG, "onSeekComplete_ZegoPlusPeer fast index=" + i1 + " code:" + i + " millisecond:" + l + " scenario:" + scenario + " accompanyMidiValid:" + accompanyMidiValid);
            } else {
                AMSLog.tracker(TAG, 5, "peer", "onSeekComplete_ZegoPlusPeer", "index=" + i1 + " code:" + i + " millisecond:" + l + " scenario:" + scenario + " accompanyMidiValid:" + accompanyMidiValid);
            }
            // Only a positive position with a non-negative result code on player 0 moves the score
            // position, and only when the MIDI is valid.
            if (accompanyMidiValid && zegoAudioPreProcess != null && l > 0 && i >= 0) {
                if (i1 == 0) {
                    zegoAudioPreProcess.seekAudioScore(l, i1);
                }
            }

        }

        @Override
        public void onProcessInterval(long millisecond, int index) {
            if (index == 0) {
                // Scenarios 2 and 3 run accompaniment (index 0) and guide (index 1) together, and
                // each report is checked against the other's.
                if (scenario == 3 || scenario == 2) {
                    accompanyPosInfo.setInfo(System.currentTimeMillis(), millisecond);
                    syncMediaPlayPos(guidePosInfo, millisecond, zegoAccMediaPlayer, index, fcAccSyncPos);
                }
                // Score progress goes to the UI thread only when fcAudioScorePosUpdate does not
                // report a fast call within a 5000 window.
                if (accompanyMidiValid && !fcAudioScorePosUpdate.isFast(5000)) {
                    runOnUi(() -> {
                        if (zegoAudioPreProcess != null) {
                            zegoAudioPreProcess.updateMediaPlayerProgress(millisecond, index);
                        }
                    });
                }
            } else {
                if (scenario == 3 || scenario == 2) {
                    if (index == 1) {
                        guidePosInfo.setInfo(System.currentTimeMillis(), millisecond);
                        syncMediaPlayPos(accompanyPosInfo, millisecond, zegoGuidMediaPlayer, index, fcGuidSyncPos);
                    }
                }
            }

        }

        /**
         * Checks drift between the two players. The parameter named guidePosInfo holds the other
         * player's last report, and guidePos is this player's current position. Example: the other
         * player reported 10000 at time T, and at T+200 this player is at 10050. So msd = 200 - 50
         * = 150, meaning this player trails by 150 ms.
         */
        private void syncMediaPlayPos(AccompanyPosInfo guidePosInfo, long guidePos, ZegoMediaPlayer guidePlayer, int index, FastChecker fc) {
            // No sync happens until the other player has reported a positive position. onPlayStart
            // resets both records to zero, so stale values from a previous song never cause a
            // seek.
            if (guidePosInfo.mediaTime > 0 && guidePosInfo.pos > 0) {
                long diffTime = System.currentTimeMillis();
                diffTime -= guidePosInfo.mediaTime;
                long msd = diffTime - (guidePos - guidePosInfo.pos);
                if (AMSLog.isDebug() && !fc.isFast(1000)) {
                    AMSLog.d(TAG, "ZegoMediaPlayer index:" + index + " msd:" + msd);
                }
                // 同步时，大于100毫秒延迟认为存在同步问题
                if (msd > 100) {
                    guidePosInfo.seekCount++;
                } else {
                    guidePosInfo.seekCount = 0;
                }
                // A seek happens only on the third report in a row with more than 100 ms of lag.
                // Any lag at or below 100, or being ahead, sets the count back to zero, so one
                // late tick does not cause a jump.
                if (guidePosInfo.seekCount > 2) {
                    runOnUi(() -> {
                        // The target is this player's position plus the lag, which is the other
                        // player's extrapolated position (10200 in the example). The player seeked
                        // is the one whose progress was just reported.
                        long seekPos = guidePos + msd;
                        AMSLog.e(TAG, "ZegoMediaPlayer index:" + index + " msd:" + msd + " seek:" + seekPos);
                        if (guidePlayer != null) {
                            guidePlayer.seekTo(seekPos);
                        }
                    });
                    guidePosInfo.seekCount = 0;
                }
            }
        }
    }

    class MyZegoLivePublisherCallback implements IZegoLivePublisherCallback {

        @Override
        public void onPublishStateUpdate(int i, String s, HashMap<String, Object> hashMap) {
            AMSLog.tracker(TAG, "peer", "onPublishStateUpdate_ZegoPlusPeer", "stateCode=" + i + ", uid=" + s + ", retryCount=" + retryPushCount);
            if (i == 0) {
                retryPushCount = 0;
                return;
            }

            if (enterRoomSuccess) {
                // Same retry pattern as login: five retries at 1s to 5s, then error 2002. Retries
                // start only after the room was entered. A successful state resets the count.
                if (retryPushCount++ < 5) {
                    runOnUi(() -> {
                        startPublishing();
                    }, 1000 * retryPushCount);
                } else {
                    if (peerLiveStreamerListener != null) {
                        peerLiveStreamerListener.onError(2002, userId);
                    }
                }
            }

        }

        @Override
        public void onPublishQualityUpdate(String streamID, ZegoPublishStreamQuality zegoPublishStreamQuality) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    // A video-player streamer in role 0 ignores quality reports for the stream
                    // whose ID equals the room ID.
                    if (peerLiveStreamerListener == null || (isVideoPlayerStreamer && role == 0 && streamID.equals(roomId))) {
                        return;
                    }
                    // Packet loss arrives on a 0 to 255 scale and is turned into a percentage. For
                    // example, 51 gives 20.
                    peerLiveStreamerListener.onLocalAudioQuality((int) zegoPublishStreamQuality.akbps,
                            zegoPublishStreamQuality.pktLostRate / 255f * 100,
                            zegoPublishStreamQuality.rtt);
                    peerLiveStreamerListener.onLocalVideoQuality(zegoPublishStreamQuality.width,
                            zegoPublishStreamQuality.height, (int) zegoPublishStreamQuality.vkbps,
                            zegoPublishStreamQuality.pktLostRate / 255f * 100,
                            (int) zegoPublishStreamQuality.vnetFps,
                            0, -1, 0, zegoPublishStreamQuality.quality);
                }
            });
        }

        @Override
        public void onCaptureVideoSizeChangedTo(int i, int i1) {

        }

        @Override
        public void onCaptureAudioFirstFrame() {
        }

        @Override
        public void onCaptureVideoFirstFrame() {

        }

        @Override
        public void onJoinLiveRequest(int requestId, String fromUserId, String fromUserName, String roomId) {

        }

    }
}
