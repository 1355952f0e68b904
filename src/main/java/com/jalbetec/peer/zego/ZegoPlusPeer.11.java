package com.jalbetec.peer.zego;

import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import com.jalbetec.listener.AMSGameCommonListener;
import com.jalbetec.log.AMSLog;
import com.jalbetec.model.AuxStreamInfo;
import com.jalbetec.model.MixStreamSlotInfo;
import com.jalbetec.model.StreamerInfo;
import com.jalbetec.model.StreamerStats;
import com.jalbetec.peer.BaseCloudGameInterface;
import com.jalbetec.peer.BasePeerInterface;
import com.jalbetec.sei.MediaSideInfoAccompany;
import com.jalbetec.utils.FastChecker;
import com.jalbetec.utils.JSONExtObject;
import com.zego.zegoavkit2.mixstream.IZegoMixStreamExCallback;
import com.zego.zegoavkit2.mixstream.ZegoMixStreamConfig;
import com.zego.zegoavkit2.mixstream.ZegoMixStreamResultEx;
import com.zego.zegoavkit2.mixstream.ZegoStreamMixer;
import com.zego.zegoavkit2.soundlevel.IZegoSoundLevelCallback;
import com.zego.zegoavkit2.soundlevel.ZegoSoundLevelInfo;
import com.zego.zegoliveroom.entity.ZegoRoomInfo;
import com.zego.zegoliveroom.entity.ZegoStreamInfo;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import org.json.JSONException;

/**
 * Zego peer that publishes to a push URL and turns room, mix-stream, sound-level and SEI events
 * into calls on peerLiveStreamerListener. Most BasePeerInterface methods here are empty or return
 * fixed values.
 */
public class ZegoPlusPeer extends AbstractZegoPeer implements BasePeerInterface {

    private String TAG = "ZegoPlusPeer";
    private int scenario;
    private String pushURL;
    private String mixedStreamId;
    private List<StreamerInfo> streamerInfoList = new ArrayList();
    private ZegoStreamMixer zegoStreamMixer;
    private ZegoMixStreamConfig zegoMixStreamConfig = new ZegoMixStreamConfig();
    private int retryMixCount = 0;

    private BaseCloudGameInterface cloudGameInterface;
    private Rect layoutStreamScope;
    private Point layoutOriginDimension;

    private boolean isPkStart = false;

    private final FastChecker fcNetworkQuality = new FastChecker();

    private void onZegoLayout(final String streamerUID, MixStreamSlotInfo.MixStreamSlotLayout mixStreamSlotLayout) {
        if (mixStreamSlotLayout != null) {
            final MixStreamSlotInfo.Layout layout = mixStreamSlotLayout.layout;
            if (layout != null) {
                boolean layoutDirty = false;
                // A layout that drops a field the cache still holds counts as a change, so the
                // cache can go back to null.
                if (layout.streamScope == null && layoutStreamScope != null) {
                    layoutDirty = true;
                }
                if (layout.originDimension == null && layoutOriginDimension != null) {
                    layoutDirty |= true;
                }
                if (layout.streamScope != null && !layout.streamScope.equals(layoutStreamScope)) {
                    layoutDirty |= true;
                }
                if (layout.originDimension != null && !layout.originDimension.equals(layoutOriginDimension)) {
                    layoutDirty |= true;
                }
                // The cache is only replaced, and the change only logged, when something differs.
                if (layoutDirty) {
                    layoutStreamScope = layout.streamScope;
                    layoutOriginDimension = layout.originDimension;
                    AMSLog.i(TAG, "onZegoLayout_scope:" + layoutStreamScope + " dimension:" + layoutOriginDimension + " streamTopRatio:" + layout.streamTopRatio + " scenario:" + layout.scenario);
                }
            }

            final List<MixStreamSlotInfo> mixStreamSlotInfoList = mixStreamSlotLayout.mixStreamSlotInfoList;
            if (mixStreamSlotInfoList != null) {
                // The slot map is rebuilt from the full list each time, so slots missing from this
                // layout lose their uid.
                slotIndexUidMap.clear();
                for (MixStreamSlotInfo slotInfo : mixStreamSlotInfoList) {
                    slotIndexUidMap.put(slotInfo.slotIndex, slotInfo.uid);
                }
                // The listener is called on the UI thread with the same list that filled the map.
                runOnUi(() -> {
                    if (peerLiveStreamerListener != null) {
                        peerLiveStreamerListener.onPeerMixedSlotInfo(streamerUID, mixStreamSlotInfoList, layout);
                    }
                });
            }
        }
    }

    private void onMediaSideInfoAccompany(final String streamId, final Long timeStamp, MediaSideInfoAccompany.AccompanyInfo accompanyInfo) {
        if (peerLiveStreamerListener != null) {
            if (accompanyInfo != null) {
                // Local time in milliseconds from the monotonic nanoTime clock, not wall-clock
                // time. For example, 5,000,000,000 ns gives 5000.
                final long current = System.nanoTime() / 1000000;
                // act 0, 1 and 2 mean playing, pause and stop. Any other value is dropped without
                // a callback.
                switch (accompanyInfo.act) {
                    case 0:
                        peerLiveStreamerListener.onPeerStreamerAccompanyPlaying(streamId, timeStamp, current, accompanyInfo.song, accompanyInfo.pos, accompanyInfo.nTime);
                        break;
                    case 1:
                        peerLiveStreamerListener.onPeerStreamerAccompanyPause(streamId, timeStamp, current, accompanyInfo.song, accompanyInfo.pos);
                        break;
                    case 2:
                        peerLiveStreamerListener.onPeerStreamerAccompanyStop(streamId, timeStamp, current, accompanyInfo.song, accompanyInfo.pos);
                        break;
                }
            }
        }
    }


    private SeiSender seiSender;

    /**
     * Sends SEI once a second on the UI thread. The first send happens 1000 ms after construction.
     */
    private class SeiSender implements Runnable {
        public SeiSender() {
            runOnUi(this, 1000);
        }

        @Override
        public void run() {
            // The sender reschedules itself only while sendSEIData() returns true.
            if (sendSEIData())
                runOnUi(this, 1000);
            else {
                AMSLog.i(TAG, "stop sending sei");
                // Clearing the field when sending ends lets a new sender be created later.
                seiSender = null;
            }
        }
    }
    /**************************************** SEI ********************************************************/

    private BaseCloudGameInterface createCloudGameEngine() {
        BaseCloudGameInterface baseCloudGameInterface = null;
        try {
            // Loaded by class name, so any failure, such as a missing class, is logged and null is
            // returned.
            baseCloudGameInterface = (BaseCloudGameInterface) Class.forName("com.jalbetec.peer.zego.ZegoCloudGame").newInstance();
        } catch (Exception e) {
            AMSLog.e(TAG, "createCloudGameEngine_exception:" + e.getMessage());
        }
        return baseCloudGameInterface;
    }


    /**
     * Returns true when no engine is set. The listener then gets onResult(-1, null).
     */
    private boolean checkCloudGameEngineIsException(AMSGameCommonListener listener) {
        boolean isException = false;
        if (cloudGameInterface == null) {
            if (listener != null) {
                listener.onResult(-1, null);
            }
            isException = true;
        }
        return isException;
    }

    private boolean isStartCloudGame = false;

    private void startSinglePublish() {
        // A null or empty pushURL makes this a no-op. The stream ID used is userId.
        if (!TextUtils.isEmpty(pushURL)) {
            AMSLog.tracker(TAG, "peer", "startSinglePublish_ZegoPlusPeer", "pushURL:" + pushURL + " streamID:" + userId);
            zegoLiveRoom.addPublishTarget(pushURL, userId,
                    (errorCode, streamId) ->
                            AMSLog.tracker(TAG, "peer", "startSinglePublish_ret_ZegoPlusPeer", "errorCode:" + errorCode + " streamID:" + streamId));
        }
    }

    private void stopSinglePublish() {
        if (!TextUtils.isEmpty(pushURL)) {
            AMSLog.tracker(TAG, "peer", "stopSinglePublish_ZegoPlusPeer", "pushURL:" + pushURL + " streamID:" + userId);
            zegoLiveRoom.deletePublishTarget(pushURL, userId, (errorCode, streamId) ->
                    AMSLog.tracker(TAG, "peer", "stopSinglePublish_ret_ZegoPlusPeer", "errorCode:" + errorCode + " streamID:" + streamId));
        }
    }

    private static class RTKtvMixStreamExCallback implements IZegoMixStreamExCallback {

        @Override
        public void onMixStreamExConfigUpdate(int stateCode, String mixStreamID, ZegoMixStreamResultEx result) {
            // A static nested class cannot read the instance TAG, so the tag is written out here.
            AMSLog.tracker("ZegoPlusPeer", "peer", "onRTKtvMixStreamExConfigUpdate_ZegoPlusPeer", "stateCode:" + stateCode + " mixStreamID:" + mixStreamID);
        }
    }

    class MyZegoRoomCallback implements IRoomCallbackDelegate {

        @Override
        public LinkedList<String> getDelegateLoginRoomIds() {
            return loginRoomIds;
        }

        @Override
        public void onKickOut(int reason, String roomID, String customReason) {
            // Reported as error 2007 whatever roomID is, unlike the disconnect callbacks below.
            AMSLog.tracker(TAG, "peer", "onKickOut_ZegoPlusPeer", "reason=" + reason + ", roomID=" + roomID);
            if (peerLiveStreamerListener != null) {
                peerLiveStreamerListener.onError(2007, userId);
            }
        }

        @Override
        public void onDisconnect(int state, String roomID) {
            AMSLog.tracker(TAG, "peer", "onDisconnect_ZegoPlusPeer", "errorCode=" + state + ", roomID=" + roomID);
            // Only events for the current roomId reach the listener. Other logged-in rooms are
            // only logged.
            if (peerLiveStreamerListener != null && roomID.equals(roomId)) {
                peerLiveStreamerListener.onRoomSignalEvent(106, null);
                peerLiveStreamerListener.onError(2006, userId);
            }
        }

        @Override
        public void onReconnect(int errorCode, String roomID) {
            AMSLog.tracker(TAG, "peer", "onReconnect_ZegoPlusPeer", "errorCode=" + errorCode + ", roomID=" + roomID);
            if (peerLiveStreamerListener != null && roomID.equals(roomId)) {
                peerLiveStreamerListener.onRoomSignalEvent(105, null);
            }
        }

        @Override
        public void onTempBroken(int errorCode, String roomID) {
            AMSLog.tracker(TAG, "peer", "onTempBroken_ZegoPlusPeer", "errorCode=" + errorCode + ", roomID=" + roomID);
            if (peerLiveStreamerListener != null && roomID.equals(roomId)) {
                peerLiveStreamerListener.onRoomSignalEvent(104, null);
            }
        }

        @Override
        public void onStreamUpdated(int type, ZegoStreamInfo[] zegoStreamInfos, String roomID) {
            AMSLog.tracker(TAG, "peer", "onStreamUpdated_ZegoPlusPeer",
                    "isPkStart=" + isPkStart + " isMultiPkStart=" + isMultiPkStart
                            + ", type=" + type + ", roomID=" + roomID + ", objIsEmpty=" + (peerLiveStreamerListener == null));
            // While a PK or multi-PK is running, stream changes are ignored here entirely.
            if (isPkStart || isMultiPkStart) {
                return;
            }

            for (ZegoStreamInfo item : zegoStreamInfos) {
                boolean isVideo = false;
                int slotIndex = 0;
                String streamID = item.streamID;
                String userID = item.userID;
                String extraInfo = item.extraInfo;
                AMSLog.tracker(TAG, "peer", "onStreamUpdated_info_ZegoPlusPeer", "localSize:" + streamerInfoList.size()
                        + " infoSize:" + zegoStreamInfos.length + " uid:" + userID + " name:" + item.userName + " streamID:" + streamID + " extraInfo:" + extraInfo
                        + " streamNID:" + item.streamNID + " streamDeleteReason:" + item.streamDeleteReason);

                // 2001: stream added
                if (type == 2001) {
                    // A stream whose ID differs from its user ID is treated as auxiliary. Only
                    // scenario 3 plays it, and it never counts as a streamer connecting.
                    if (!userID.equals(streamID)) {
                        if (scenario == 3) {
                            startPlayStream(streamID, false);
                            if (peerLiveStreamerListener != null) {
                                peerLiveStreamerListener.onAuxStreamPlayed(streamID, extraInfo);
                            }
                        }
                        continue;
                    }

                    // Streams from another room are reported as multi-room connections.
                    if (!roomId.equals(roomID)) {
                        if (peerLiveStreamerListener != null) {
                            peerLiveStreamerListener.onMultiRoomStreamerConnected(roomID, userID, extraInfo);
                        }
                        continue;
                    }

                    // extraInfo is read only in scenarios 1 and 5. If parsing fails, isVideo stays
                    // false and slotIndex stays 0.
                    if (scenario == 1 || scenario == 5) {
                        if (!TextUtils.isEmpty(item.extraInfo)) {
                            try {
                                AMSLog.i(TAG, "onStreamUpdated item zegoStreamInfos:" + item.extraInfo);
                                JSONExtObject liveExtra = new JSONExtObject(item.extraInfo);
                                isVideo = liveExtra.getBooleanExt("isVideo");
                                slotIndex = liveExtra.getIntegerExt("slotIndex");
                            } catch (JSONException e) {
                                AMSLog.e(TAG, "onStreamUpdated_liveExtraInfoError_ZegoPlusPeer msg:" + e.getMessage());
                            }
                        }
                    }

                    // This is return, not continue, so the cloud-game stream also drops every
                    // later item in the same update.
                    if (item.streamID.contains(AuxStreamInfo.getCloudGameStreamID(roomId))) {
                        return;
                    }
                    if (peerLiveStreamerListener != null) {
                        peerLiveStreamerListener.onStreamerConnected(item.userID, isVideo, slotIndex);
                    }
                // 2002: stream deleted
                } else if (type == 2002) {
                    if (!userID.equals(streamID)) {
                        if (scenario == 3) {
                            stopPlayStream(streamID);
                        }
                        continue;
                    }

                    if (peerLiveStreamerListener != null) {
                        if (!roomId.equals(roomID)) {
                            peerLiveStreamerListener.onMultiRoomStreamerDisconnected(roomID, userID);
                            continue;
                        }

                        // The same early return as on stream add applies here.
                        if (item.streamID.contains(AuxStreamInfo.getCloudGameStreamID(roomId))) {
                            return;
                        }

                        // A deletion with reason 2 is not reported as a disconnect.
                        if (item.streamDeleteReason != 2) {
                            peerLiveStreamerListener.onStreamerDisconnected(item.userID);
                        }
                    }
                }
            }
        }

        @Override
        public void onStreamExtraInfoUpdated(ZegoStreamInfo[] zegoStreamInfos, String roomID) {
            // Items with empty or unparsable extraInfo are skipped. The others are sent to the
            // listener on the UI thread.
            for (ZegoStreamInfo info : zegoStreamInfos) {
                AMSLog.i(TAG, "onStreamExtraInfoUpdated id:" + info.userID + " extraInfo:" + info.extraInfo);
                if (!TextUtils.isEmpty(info.extraInfo)) {
                    try {
                        JSONExtObject liveExtra = new JSONExtObject(info.extraInfo);
                        final boolean isVideo = liveExtra.getBooleanExt("isVideo");
                        final int slotIndex = liveExtra.getIntegerExt("slotIndex");

                        runOnUi(() -> {
                            if (peerLiveStreamerListener != null) {
                                peerLiveStreamerListener.onSlotInfoUpdated(info.userID, slotIndex, isVideo);
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                        AMSLog.tracker(TAG, "peer", "onStreamExtraInfoUpdated_error_ZegoPlusPeer", "error=" + e.getMessage());
                    }
                }
            }
        }

        @Override
        public void onNetworkQuality(String streamID, int txQuality, int rxQuality) {
            // Only the entry with an empty streamID is logged, and only when
            // fcNetworkQuality.isFast(10000) is false.
            if (!TextUtils.isEmpty(streamID) || fcNetworkQuality.isFast(10000)) {
                return;
            }

            AMSLog.tracker(TAG, "peer", "onNetworkQuality_ZegoPlusPeer", "txQuality:" + txQuality + " rxQuality:" + rxQuality + " ts:" + System.currentTimeMillis());
        }

        @Override
        public void onRecvCustomCommand(String userID, String userName, String content, String roomID) {

        }

        @Override
        public void onRoomInfoUpdated(ZegoRoomInfo roomInfo, String roomID) {

        }

        @Override
        public void onTokenWillExpired(String roomID, int remainTimeInSecond) {

        }

        @Override
        public void onFatalError(int econd) {

        }
    }

    class MyZegoMixStreamExCallback implements IZegoMixStreamExCallback {

        @Override
        public void onMixStreamExConfigUpdate(int result, String mixStreamId, ZegoMixStreamResultEx streamResultEx) {
            AMSLog.tracker(TAG, "peer", "onMixStreamExConfigUpdate_ZegoPlusPeer",
                    "stateCode=" + result + ", mixStreamID=" + mixStreamId + ", retryMixCount=" + retryMixCount);
            // A success resets the retry budget for later failures.
            if (result == 0) {
                retryMixCount = 0;
                return;
            }

            // The counter is incremented before the delay is computed, so retries wait 1000, 2000,
            // 3000, 4000 and 5000 ms. The sixth straight failure moves on to error 2004.
            if (retryMixCount++ < 5) {
                runOnUi(() -> {
                    int mixResult = 0;
                    // With no input streams the retry is skipped and logged with mixResult 0.
                    if (zegoMixStreamConfig.inputStreamList != null && zegoMixStreamConfig.inputStreamList.length > 0) {
                        mixResult = zegoStreamMixer.mixStreamEx(zegoMixStreamConfig, mixedStreamId);
                    }
                    AMSLog.tracker(TAG, "peer", "onMixStreamExConfigUpdate_case4_ZegoPlusPeer",
                            "mixStreamEx=" + mixResult + " mixedStreamId=" + mixedStreamId);
                }, retryMixCount * 1000);

                return;
            }

            // Error 2004 is held back while a cloud game is running. Later failures also land here
            // until a success resets the count.
            if (peerLiveStreamerListener != null && !isStartCloudGame) {
                peerLiveStreamerListener.onError(2004, userId);
            }
        }
    }

    class MyZegoSoundLevelCallback implements IZegoSoundLevelCallback {

        @Override
        public void onSoundLevelUpdate(final ZegoSoundLevelInfo[] infos) {
            if (infos != null) {
                for (ZegoSoundLevelInfo item : infos) {
                    // Levels of 1 or less count as silence and raise no speaking indication.
                    if (TextUtils.isEmpty(item.streamID) || item.soundLevel <= 1) {
                        continue;
                    }
                    // scale the 0..100 sound level to the 16-bit sample range
                    int volume = (int) (item.soundLevel * 32767.0F / 100.0F);
                    if (peerLiveStreamerListener != null) {
                        peerLiveStreamerListener.onUserSpeakingIndication(item.streamID, true, volume);
                    }
                }
            }
        }

        @Override
        public void onCaptureSoundLevelUpdate(ZegoSoundLevelInfo info) {
            if (info != null && !TextUtils.isEmpty(info.streamID) && info.soundLevel > 1) {
                // Same scaling as above: level 50 gives 16383 after truncation, and level 100
                // gives 32767.
                int volume = (int) (info.soundLevel * 32767.0F / 100.0F);
                if (peerLiveStreamerListener != null) {
                    peerLiveStreamerListener.onUserSpeakingIndication(info.streamID, true, volume);
                }
            }
        }
    }

    private static int getUserVolume(int average) {
        // Doubles the value, for example 40 becomes 80. Large inputs can overflow int.
        return average * 2;
    }

    private ConcurrentMap<Integer, String> slotIndexUidMap = new ConcurrentHashMap<>();

    private LinkedList<String> loginRoomIds = new LinkedList();

    @Override
    public void broadcastMessage(String message) {

    }

    @Override
    public long getAccompanyDuration() {
        return 0;
    }

    @Override
    public String getPushUrl() {
        return null;
    }

    @Override
    public int getRole() {
        return 0;
    }

    @Override
    public void onVideoRawDataAvailable(ByteBuffer yuvData, int dataFormat, int pixelFormat) {

    }

    @Override
    public void prepareMultiPk() {

    }

    @Override
    public void setAudioMixCount(int count) {

    }

    @Override
    public void updatePushUrl(String url, String streamId) {

    }

    @Override
    public void setGroupID(int groupId) {

    }

    @Override
    public void renewToken(String token) {

    }

    @Override
    public void prepareChatRoomPk() {

    }

    @Override
    public void enableAudioAudit(boolean enable) {

    }

    @Override
    public void enableGroupMode(boolean enable) {

    }

    @Override
    public void setAudioMixSelect(int pos) {

    }

    @Override
    public void setAudioCodecConfig(byte[] codecConfig) {

    }

    @Override
    public void setAudioDumpFlag(int audioDumpFlag) {

    }

    @Override
    public void setAudioDumpFilenamePrefix(String audioDumpFileNamePrefix) {

    }

    @Override
    public void sendAudio(byte[] data, int len, long ts, int csid) {

    }

    @Override
    public void sendVideoFrame(ByteBuffer data, int len, long ts, long abs, int seq) {

    }

    @Override
    public void setH264SpsPps(byte[] bytes) {

    }


    @Override
    public boolean setRemoteAudioVolume(String uid, int volume) {
        return false;
    }

    @Override
    public void kick(String uid, String roomId, boolean all, int schedHour) {

    }

    @Override
    public StreamerStats getStreamerStats() {
        return null;
    }

    @Override
    public int getStreamEngineState() {
        return 0;
    }

    @Override
    public int setAudioRoute(int route) {
        return 0;
    }
}
