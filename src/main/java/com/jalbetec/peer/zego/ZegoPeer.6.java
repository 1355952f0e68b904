package com.jalbetec.peer.zego;

import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.TextureView;
import com.jalbetec.controller.ConfigManagerQueryEntry;
import com.jalbetec.log.AMSLog;
import com.jalbetec.model.StreamerInfo;
import com.jalbetec.model.StreamerStats;
import com.jalbetec.peer.BasePeerInterface;
import com.jalbetec.sei.MediaSideInfoAccompany;
import com.jalbetec.sei.MediaSideInfoTimeSync;
import com.zego.zegoavkit2.mixstream.IZegoMixStreamExCallback;
import com.zego.zegoavkit2.mixstream.ZegoMixStreamResultEx;
import com.zego.zegoavkit2.soundlevel.IZegoSoundLevelCallback;
import com.zego.zegoavkit2.soundlevel.ZegoSoundLevelInfo;
import com.zego.zegoliveroom.callback.IZegoUpdatePublishTargetCallback;
import com.zego.zegoliveroom.entity.ZegoRoomInfo;
import com.zego.zegoliveroom.entity.ZegoStreamInfo;
import com.zego.zegorangeaudio.ZegoRangeAudio;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ZegoPeer extends AbstractZegoPeer implements BasePeerInterface {
    private String TAG = "ZegoPeer";

    private int scenario;

    private List<StreamerInfo> streamerInfoList = new ArrayList<>();

    private enum SwitchStatus {
        DoNothing,
        SwitchToMixStream,
        SwitchToAnchorOnly
    }

    // 推流 key 为主播 userId, value 为所有副流 id
    private Map<String, List<String>> streamerAuxIdMap = new HashMap<>();
    private SwitchStatus switchStatus = SwitchStatus.DoNothing;
    private LinkedList<String> loginRoomIds = new LinkedList<>();

    /**
     * Only logs the result of a mix-stream config update. It takes no action on failure.
     */
    private static class RTKtvMixStreamExCallback implements IZegoMixStreamExCallback {
        @Override
        public void onMixStreamExConfigUpdate(int stateCode, String mixStreamID, ZegoMixStreamResultEx zegoMixStreamResultEx) {
            AMSLog.tracker("ZegoPeer", "peer", "onRTKtvMixStreamExConfigUpdate_ZegoPeer",
                    "stateCode:" + stateCode + " mixStreamID:" + mixStreamID);
        }
    }

    public int global3AEnabled = ConfigManagerQueryEntry.INVALID_VALUE;// 用于暂时缓存在创建 engine 前收到的 3A 值
    /**
     * Does nothing until both the engine exists and a 3A value has been cached. A value that
     * arrives before the engine is created stays in global3AEnabled until this runs again.
     */
    private void initGlobal3AByMSConfig() {
        if (zegoLiveRoom == null) {
            return;
        }
        if (global3AEnabled == ConfigManagerQueryEntry.INVALID_VALUE) {
            return;
        }
        boolean globalAEC = false, globalAGC = false, globalANS = false;
        // Bit 0 (1) enables AEC, bit 1 (2) AGC and bit 2 (4) noise suppression. For example, 5
        // turns on AEC and ANS and leaves AGC off.
        if ((global3AEnabled & 1) == 1) {
            globalAEC = true;
        }
        if ((global3AEnabled & 2) == 2) {
            globalAGC = true;
        }
        if ((global3AEnabled & 4) == 4) {
            globalANS = true;
        }

        AMSLog.tracker(TAG, "peer", "initGlobal3AByMSConfig_ZegoPeer",
                "global3AEnabled:" + global3AEnabled + " globalAEC:" + globalAEC + " globalAGC:" + globalAGC + " globalANS:" + globalANS);
        zegoLiveRoom.enableAEC(globalAEC);
        zegoLiveRoom.enableAGC(globalAGC);
        zegoLiveRoom.enableNoiseSuppress(globalANS);
    }

    /**
     * With no configured value, all three of these report enabled. Otherwise each follows its own
     * bit of global3AEnabled.
     */
    private boolean globalAECEnabled() {
        return global3AEnabled == ConfigManagerQueryEntry.INVALID_VALUE || (global3AEnabled & 1) == 1;
    }

    private boolean globalAGCEnabled() {
        return global3AEnabled == ConfigManagerQueryEntry.INVALID_VALUE || (global3AEnabled & 2) == 2;
    }

    private boolean globalANSEnabled() {
        return global3AEnabled == ConfigManagerQueryEntry.INVALID_VALUE || (global3AEnabled & 4) == 4;
    }

    private String currentReceivedMsg = "";

    private int retryTargetUpdateCount = 0;
    class MyZegoUpdatePublishTargetCallback implements IZegoUpdatePublishTargetCallback {
        @Override
        public void onUpdatePublishTargetState(int errorCode, String url) {
            // Cleared on every result, success or failure, before deciding whether another publish
            // is needed.
            isPublishingToCDN = false;
            AMSLog.tracker(TAG, "peer", "onUpdatePublishTargetState_ZegoPeer",
                    "error=" + errorCode + ", uid=" + url + ", count=" + lastStreamerCountWhenPublishToCDN + ", currentStatus=" + currentStatus + ", retryTargetUpdateCount="+retryTargetUpdateCount);
            if (errorCode == 0) {
                retryTargetUpdateCount = 0;
                // A success while already in state 1 with more than one streamer last published
                // drops back to state 0 and re-targets once more.
                if (currentStatus == 1
                        && lastStreamerCountWhenPublishToCDN > 1) {
                    currentStatus = 0;
                    AMSLog.tracker(TAG, "peer", "onUpdatePublishTargetState_case1_ZegoPeer", null);
                    startPublishToCDN();
                } else {
                    // The streamer count seen now differs from the count used for the last
                    // publish, so the target is stale and must be pushed again.
                    if (streamerInfoList.size() != lastStreamerCountWhenPublishToCDN) {
                        // 推流人数有变化，重新 target
                        currentStatus = 1;
                        AMSLog.tracker(TAG, "peer", "onUpdatePublishTargetState_case2_ZegoPeer", null);
                        startPublishToCDN();
                    } else {
                        // CDN 推流已经生效
                        AMSLog.tracker(TAG, "peer", "onUpdatePublishTargetState_case3_ZegoPeer", null);
                        currentStatus = 1;
                    }
                }
            } else {
                // Post-increment: the check uses the old count and the delay the new one, so
                // retries wait 1000, 2000, 3000, 4000 and 5000 ms, and the sixth failure in a row
                // reports error 2005 instead. The count is reset only by a successful update.
                if (retryTargetUpdateCount++ < 5) {
                    runOnUi(() -> {
                        AMSLog.tracker(TAG, "peer", "onUpdatePublishTargetState_case4_ZegoPeer", null);
                        startPublishToCDN();
                    },1000 * retryTargetUpdateCount);
                } else {
                    if (peerLiveStreamerListener != null) {
                        peerLiveStreamerListener.onError(2005, userId);
                    }
                }
            }
        }
    }

    private boolean isPkStart = false;

    private boolean muteLocal = false;

    private boolean isPublishingToCDN = false;
    /**
     * -1 means no CDN publish target has been set yet, so it never matches a real streamer count.
     */
    private int lastStreamerCountWhenPublishToCDN = -1;

    private void onMediaSideInfoAccompany(String sreamId, MediaSideInfoAccompany.AccompanyInfo accompanyInfo) {
        if (peerLiveStreamerListener == null || accompanyInfo == null) {
            return;
        }
        // nanoTime is monotonic, not wall-clock. Dividing twice by 1000 gives milliseconds.
        long curTs = System.nanoTime();
        // Only act values 0 (playing), 1 (pause) and 2 (stop) are forwarded. Any other value is
        // ignored.
        switch (accompanyInfo.act) {
            case 0:
                peerLiveStreamerListener.onPeerStreamerAccompanyPlaying(sreamId, null, curTs / 1000 / 1000, accompanyInfo.song, accompanyInfo.pos, accompanyInfo.nTime);
                break;
            case 1:
                peerLiveStreamerListener.onPeerStreamerAccompanyPause(sreamId, null, curTs / 1000 / 1000, accompanyInfo.song, accompanyInfo.pos);
                break;
            case 2:
                peerLiveStreamerListener.onPeerStreamerAccompanyStop(sreamId, null, curTs / 1000 / 1000, accompanyInfo.song, accompanyInfo.pos);
                break;
        }
    }

    /**
     * Publish-target state: 1 after a successful update, 0 while a re-target is still pending.
     */
    private int currentStatus = 0;

    /*RangeAudio*/
    private void enableRangeAudioSpeaker() {
        AMSLog.tracker(TAG, "peer", "enableRangeAudioSpeaker_ZegoPeer", "enable=true");
        ZegoRangeAudio.getInstance().enableSpeaker(true);
    }

    private void enableRangeAudioMicrophone(boolean enable) {
        AMSLog.tracker(TAG, "peer", "enableRangeAudioMicrophone_ZegoPeer", "enable="+enable);
        ZegoRangeAudio.getInstance().enableMicrophone(enable);
    }

    // 更新不同视角下的位置坐标
    private void updateSelfPosition(float[] position, float[] axisForward, float[] axisRight, float[] axisUp) {
        AMSLog.tracker(TAG, "peer", "updateSelfPosition_ZegoPeer",
                "position=" + AMSLog.floatArrToString(position)
                    + ",axisForward=" + AMSLog.floatArrToString(axisForward)
                    + ",axisRight=" + AMSLog.floatArrToString(axisRight)
                    + ",axisUp=" + AMSLog.floatArrToString(axisUp));
        ZegoRangeAudio.getInstance().updateSelfPosition(position, axisForward, axisRight, axisUp);
    }

    // 更新对端（远端同麦位）的坐标
    private void updateRangeAudioSource(String userID, float[] position) {
        AMSLog.tracker(TAG, "peer", "updateRangeAudioSource_ZegoPeer", "userID="+userID + " position="+ AMSLog.floatArrToString(position));
        ZegoRangeAudio.getInstance().updateAudioSource(userID, position);
    }

    private void muteRangeAudioUser(String uid, boolean mute) {
        AMSLog.tracker(TAG, "peer", "muteRangeAudioUser_ZegoPeer", "uid="+uid + " mute="+mute);
        ZegoRangeAudio.getInstance().muteUser(uid, mute);
    }

    private static int getUserVolume(int userIndex) {
        // Volume is twice the index, so index 3 gives 6.
        return userIndex * 2;
    }

    @Override
    public int getStreamEngineState() {
        return 0;
    }

    private SeiSender seiSender;
    // 每秒发送一次 SEI，发送失败后停止
    private class SeiSender implements Runnable {

        /**
         * Constructing the sender starts it. The first send happens 1 s later, and each successful
         * send schedules the next.
         */
        public SeiSender() {
            runOnUi(this, 1000);
        }

        @Override
        public void run() {
            if (sendSEIData()) {
                runOnUi(this, 1000);
            } else {
                AMSLog.i(TAG, "stop sending sei");
                // Clearing the field after a failed send allows a new sender to be created later.
                seiSender = null;
            }
        }

    }

    class MyZegoRoomCallback implements IRoomCallbackDelegate {

        @Override
        public LinkedList<String> getDelegateLoginRoomIds() {
            // Returns the live list, not a copy, so the delegate sees and changes this peer's room
            // ids.
            return loginRoomIds;
        }

        @Override
        public void onDisconnect(int errorCode, String roomID) {
            AMSLog.tracker(TAG, "peer", "onDisconnect_ZegoPeer", "errorCode=" + errorCode + ", roomID=" + roomID);
            // Disconnect, reconnect and temp-broken events for other logged-in rooms are only
            // logged.
            if (peerLiveStreamerListener != null && roomID.equals(roomId)) {
                peerLiveStreamerListener.onRoomSignalEvent(106,null);
                peerLiveStreamerListener.onError(2006,userId);
            }
        }

        @Override
        public void onReconnect(int errorCode, String roomID) {
            AMSLog.tracker(TAG, "peer", "onReconnect_ZegoPeer", "errorCode=" + errorCode + ", roomID=" + roomID);
            if (peerLiveStreamerListener != null && roomID.equals(roomId)) {
                peerLiveStreamerListener.onRoomSignalEvent(105,null);
            }
        }

        @Override
        public void onTempBroken(int errorCode, String roomID) {
            AMSLog.tracker(TAG, "peer", "onTempBroken_ZegoPeer", "errorCode=" + errorCode + ", roomID=" + roomID);
            if (peerLiveStreamerListener != null && roomID.equals(roomId)) {
                peerLiveStreamerListener.onRoomSignalEvent(104,null);
            }
        }

        @Override
        public void onStreamUpdated(int i, ZegoStreamInfo[] zegoStreamInfos, String roomID) {
            AMSLog.tracker(TAG, "peer", "onStreamUpdated_ZegoPeer", "isPkStart=" + isPkStart + ", type=" + i + ", roomID="+roomID+", objIsEmpty=" + (peerLiveStreamerListener == null));
            // While PK is on, stream add and delete events are only logged. Streamer and aux-id
            // state are not updated for them.
            if (isPkStart) {
                /* PK 期间临时不处理平台推拉流的通知 */
                return;
            }

            for (ZegoStreamInfo info : zegoStreamInfos) {
                String streamId = info.streamID;
                String userId = info.userID;
                String streamUrl = info.extraInfo;
                AMSLog.tracker(TAG, "peer", "onStreamUpdated_info_ZegoPeer", "count=" + streamerInfoList.size() + " scenario:" + scenario + ", uid=" + userId
                        + " userName=" + info.userName + " streamID=" + streamId + " extraInfo=" + streamUrl + " streamNID=" + info.streamNID + " streamDeleteReason=" + info.streamDeleteReason);

                // 2001 means streams were added and 2002 means they were deleted. A stream whose
                // id differs from its user id is treated as that user's aux stream.
                if (i == 2001) {
                    // A second streamer joining while exactly one is present asks for a switch to
                    // the mixed stream.
                    if (streamerInfoList.size() == 1) switchStatus = SwitchStatus.SwitchToMixStream;// 有流加入，并且加入的时候，已经有一个人在
                    if (!userId.equals(streamId)) {
                        // 副流
                        if (streamerAuxIdMap.get(userId) == null) {
                            List<String> auxIdList = new ArrayList<>();
                            auxIdList.add(streamId);
                            streamerAuxIdMap.put(userId, auxIdList);
                        } else {
                            // The aux id is appended without a duplicate check, so repeated add
                            // events list it twice.
                            streamerAuxIdMap.get(userId).add(streamId);
                        }
                        if (scenario == 3) {
                            // 副流同时要播放
                            startPlayStream(streamId, false);
                            if (peerLiveStreamerListener != null) {
                                peerLiveStreamerListener.onAuxStreamPlayed(streamId, streamUrl);
                            }
                        } else if (scenario == 6) {
                            // 音源更新
                            updateRangeAudioSource(userId, new float[]{100f, 100f, 100f});// 目前是重置坐标
                            //音源连接成功回调
                            if (peerLiveStreamerListener != null) {
                                peerLiveStreamerListener.onStreamerConnected(userId, false, -2);
                            }
                        }
                    } else {
                        // 主流
                        if (peerLiveStreamerListener != null) {
                            // 区分对手的流是否来自当前的 room
                            if (roomId.equals(roomID)) {
                                // Whether the peer is video is read from the stream's extraInfo.
                                boolean isVideo = checkIsVideo(streamUrl);
                                peerLiveStreamerListener.onStreamerConnected(userId, isVideo, -2);
                            } else {
                                // Streams from a room other than the current one are reported
                                // through the multi-room callback with that room's id.
                                peerLiveStreamerListener.onMultiRoomStreamerConnected(roomID, userId, streamUrl);
                            }
                        }
                    }

                } else if (i == 2002) {
                    if (streamerInfoList.size() == 2 && streamerInfoList.contains(userId)) {
                        switchStatus = SwitchStatus.SwitchToAnchorOnly;// 有流退出，并且退出时，仍然有一人在
                    }
                    if (!userId.equals(streamId)) {// 副流退出
                        List<String> streamIdList = streamerAuxIdMap.get(userId);
                        if (streamIdList != null) {
                            streamIdList.remove(streamId);
                        }
                        if (scenario == 3) {
                            // 在 UI 线程停止播放副流
                            runOnUi(()->{
                                stopPlayStream(streamId);
                            });
                        } else if (scenario == 6) {
                            if (peerLiveStreamerListener != null) {
                                peerLiveStreamerListener.onStreamerDisconnected(userId);
                            }
                        }
                    } else {// 主流退出
                        // When the main stream leaves, all aux ids recorded for that user are
                        // dropped as well.
                        streamerAuxIdMap.remove(userId);
                        if (peerLiveStreamerListener != null) {
                            if (roomId.equals(roomID)) {
                                peerLiveStreamerListener.onStreamerDisconnected(userId);
                            } else {
                                peerLiveStreamerListener.onMultiRoomStreamerDisconnected(roomID, userId);
                            }
                        }
                    }
                }
                // Only logs the remaining aux ids. It does not change the map.
                Iterator<Map.Entry<String, List<String>>> iterator = streamerAuxIdMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, List<String>> entry = iterator.next();
                    List<String> list = entry.getValue();
                    for (String id : list) {
                        AMSLog.i(TAG, "onStreamUpdated aux id:" + id);
                    }
                }
            }
        }

        @Override
        public void onStreamExtraInfoUpdated(ZegoStreamInfo[] zegoStreamInfos, String roomID) {
            if (peerLiveStreamerListener != null) {
                for (ZegoStreamInfo info : zegoStreamInfos) {
                    peerLiveStreamerListener.onStreamExtraInfoUpdated(info.userID, info.extraInfo);
                }
            }
        }

        @Override
        public void onRecvCustomCommand(String userID, String roomID, String customContent, String serverExtra) {
            AMSLog.tracker(TAG, "peer", "onRecvCustomCommand_ZegoPeer", "uid=" + userID + ", roomId=" + roomId + ", currentReceivedMsg=" + currentReceivedMsg + ", content=" + customContent);
            // Commands are accepted only when the sender id equals the current room id.
            if (!userID.equals(roomId)) {
                return;
            }

            if (customContent.isEmpty()) {
                return;
            }

            // Content identical to currentReceivedMsg is treated as a repeat and dropped.
            if (currentReceivedMsg.equals(customContent)) {// 去掉重复的消息
                return;
            }

            RecvCustomCommandProcess(customContent);
        }

        @Override
        public void onFatalError(int i) {}

        @Override
        public void onNetworkQuality(String s, int i, int i1) {

        }

        @Override
        public void onRoomInfoUpdated(ZegoRoomInfo zegoRoomInfo, String s) {

        }

        @Override
        public void onTokenWillExpired(String roomID, int remainTimeInSecond) {

        }

        @Override
        public void onKickOut(int reason, final String roomID, String customReason) {
            AMSLog.tracker(TAG, "peer", "onKickOut_ZegoPeer", "reason=" + reason + ", roomID=" + roomID);
            if (peerLiveStreamerListener != null) {
                peerLiveStreamerListener.onError(2007, userId);
            }
        }
    }

    class MyZegoSoundLevelCallback implements IZegoSoundLevelCallback {

        @Override
        public void onSoundLevelUpdate(ZegoSoundLevelInfo[] zegoSoundLevels) {
            // Soundlevel 是个取值范围为0~100的实数，例如 0.01, 18.9
            if (zegoSoundLevels == null) {
                return;
            }
            for (ZegoSoundLevelInfo level : zegoSoundLevels) {
                // Entries without a stream id are skipped before any uid lookup.
                if (TextUtils.isEmpty(level.streamID)) {
                    continue;
                }
                String uid = level.streamID;
                // In scenario 6 an aux stream's level is attributed to the user who owns it. If no
                // aux id matches, the raw stream id is reported as the uid. The break leaves only
                // the inner loop, so if the same aux id is listed under several users, the last
                // one wins.
                if (scenario == 6) {
                    for (Map.Entry<String, List<String>> entry : streamerAuxIdMap.entrySet()) {
                        List<String> auxIds = entry.getValue();
                        for (String auxId : auxIds) {
                            if (auxId.equals(level.streamID)) {
                                uid = entry.getKey();
                                break;
                            }
                        }
                    }
                }
                // 当声音低于等于 1 的时候将其过滤
                if (level.soundLevel > 1) {
                    // 换算为 int 型音量值
                    int volume = (int)(level.soundLevel * 0x7fff / 100);
                    if (peerLiveStreamerListener != null) {
                        peerLiveStreamerListener.onUserSpeakingIndication(uid, true, volume);
                    }
                }
            }
        }

        @Override
        public void onCaptureSoundLevelUpdate(ZegoSoundLevelInfo level) {
            if (level != null && TextUtils.isEmpty(level.streamID) != true) {
                // 当声音低于等于 1 的时候将其过滤
                if (level.soundLevel > 1 && !muteLocal) {
                    // 换算为 int 型音量值
                    int volume = (int)(level.soundLevel * 0x7fff / 100);
                    if (peerLiveStreamerListener != null) {
                        String uid = level.streamID;
                        // In scenario 6 the local level is reported under this user's id rather
                        // than the stream id.
                        if (scenario == 6) {
                            uid = userId;
                        }
                        peerLiveStreamerListener.onUserSpeakingIndication(uid, true, volume);
                    }
                }
            }
        }
    }

    @Override
    public void updatePushUrl(String streamId, String url) {
    }

    @Override
    public StreamerStats getStreamerStats() {
        return null;
    }

    @Override
    public void configAudioMode(int mode) {
    }

    @Override
    public void enableCamera(boolean enable) {
    }

    @Override
    public void sendAudio(byte[] data, int offset, long publishOffset, int length) {
    }

    @Override
    public void sendVideoFrame(ByteBuffer buffer, int format, long timestamp, long when, int idx) {
    }

    @Override
    public void setAudioMixCount(int count) {
    }

    @Override
    public void setAudioMixSelect(int count) {
    }

    @Override
    public void setAudioDumpFilenamePrefix(String prefix) {
    }

    @Override
    public void setAudioDumpFlag(int flag) {
    }

    @Override
    public void setH264SpsPps(byte[] data) {

    }

    @Override
    public void setAudioCodecConfig(byte[] data) {
    }

    @Override
    public void onVideoRawDataAvailable(ByteBuffer buffer, int pts, int uid) {
    }

    @Override
    public int getRole() {
        return 0;
    }

    @Override
    public void renewToken(String token) {

    }

    @Override
    public void switchSlotIndex(String streamId, int newSlot) {

    }


    @Override
    public void enableTimeSync(MediaSideInfoTimeSync.TimeSyncInfo timeSyncInfo) {

    }

    @Override
    public int setAudioRoute(int channelType) {
        return 0;
    }

    @Override
    public void stopVideoPlayerPublish() {

    }

    @Override
    public void startVideoPlayerPublish(SurfaceView sv, String url, long timeOffsetMs, boolean isMirror) {

    }

    @Override
    public long getAccompanyDuration() {
        return 0;
    }

    @Override
    public void enableAudioAudit(boolean enable) {

    }

    @Override
    public void setMultiPkStreamerInfoList(List<StreamerInfo> infos, int width) {

    }

    @Override
    public void prepareMultiPk() {

    }

    @Override
    public void startMultiPk(String myRoomId, String pkRoomId) {

    }

    @Override
    public void stopMultiPk(String myRoomId, String pkRoomId) {

    }

    @Override
    public void prepareChatRoomPk() {

    }

    @Override
    public void setPrivateCallStreamerInfoList(List<StreamerInfo> list) {

    }

    @Override
    public TextureView startPlayStreamTex(String streamId, boolean needIFrame) {
        return null;
    }

    @Override
    public void kick(String userId, String reason, boolean needCheckRole, int expire) {

    }

    @Override
    public void broadcastMessage(String message) {

    }

    @Override
    public String getPushUrl() {
        return null;
    }
}
