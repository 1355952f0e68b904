package com.jalbetec.peer.zego;

import android.text.TextUtils;
import android.view.SurfaceView;
import com.jalbetec.log.AMSLog;
import com.jalbetec.model.MixStreamSlotInfo;
import com.jalbetec.model.StreamerInfo;
import com.jalbetec.peer.BasePeerInterface;
import com.jalbetec.sei.AudioSideInfoHelper;
import com.jalbetec.sei.MediaSideInfoAccompany;
import com.jalbetec.sei.VideoSideInfoHelper;
import com.jalbetec.utils.AMS;
import com.jalbetec.utils.JSONExtObject;
import com.zego.zegoliveroom.callback.IZegoAVEngineCallback;
import com.zego.zegoliveroom.callback.IZegoAudioRecordCallback2;
import com.zego.zegoliveroom.callback.IZegoDeviceEventCallback;
import com.zego.zegoliveroom.callback.IZegoInitSDKCompletionCallback;
import com.zego.zegoliveroom.callback.IZegoLoginCompletionCallback;
import com.zego.zegoliveroom.callback.im.IZegoIMCallback;
import com.zego.zegoliveroom.entity.ZegoBigRoomMessage;
import com.zego.zegoliveroom.entity.ZegoPlayStats;
import com.zego.zegoliveroom.entity.ZegoPlayStreamQuality;
import com.zego.zegoliveroom.entity.ZegoRoomMessage;
import com.zego.zegoliveroom.entity.ZegoStreamInfo;
import com.zego.zegoliveroom.entity.ZegoUserState;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZegoPlusPeer extends AbstractZegoPeer implements BasePeerInterface {

    private String TAG = "ZegoPlusPeer";

    private boolean enterRoomSuccess;
    private boolean exitRoom;

    private List<StreamerInfo> streamerInfoList = new ArrayList<>();
    private int retryPlayCount = 0;
    private boolean isStartAudioRecordStorage = false;

    private boolean isPkStart = false;
    private String pkChatRoomId;
    private String remotePkUid;
    private SurfaceView remotePkSurfaceview = null;

    private int role = 3;

    // uid of each stream whose first video frame was rendered -> role at that time
    private HashMap<String, Integer> renderingStreamMap = new HashMap<>();

    class ChatRoomPkLoginMultiCallback implements IZegoLoginCompletionCallback {
        @Override
        public void onLoginCompletion(int errorCode, ZegoStreamInfo[] zegoStreamInfos) {
            AMSLog.tracker(TAG,"peer","onLoginCompletion_chatPk_ZegoPlusPeer","code:"+errorCode+" pkChatRoomId:"
                    +pkChatRoomId);
            // One connected event is sent for each stream already in the PK chat room. An empty
            // array sends none.
            for (int i = 0;i<zegoStreamInfos.length;i++) {
                ZegoStreamInfo streamInfo = zegoStreamInfos[i];
                String streamID = streamInfo.streamID;
                String streamUid = streamInfo.userID;
                String extraInfo = streamInfo.extraInfo;
                AMSLog.tracker(TAG,"peer","onLoginCompletion_chatPk_item_ZegoPlusPeer",
                        " uid="+streamUid+ " userName="+streamInfo.userName+" streamID="+streamID+
                        " extraInfo="+extraInfo+" streamNID="+streamInfo.streamNID+
                        " streamDeleteReason="+streamInfo.streamDeleteReason);
                if (peerLiveStreamerListener != null) {
                    peerLiveStreamerListener.onMultiRoomStreamerConnected(pkChatRoomId,streamUid,extraInfo);
                }
            }
        }
    }

    /**
     * Static, so it cannot read the instance TAG and logs under a literal tag.
     */
    static class MyZegoDeviceEventCallback implements IZegoDeviceEventCallback {

        @Override
        public void onDeviceError(final String deviceName, final int errorCode) {
            AMSLog.tracker("ZegoPlusPeer",5,"peer","onDeviceError_ZegoPlusPeer",new HashMap<String, Object>() {
                {
                    put("msg", "deviceName:" + deviceName);
                    put("error", errorCode);
                }
            });
        }
    }

    /**
     * Bridges player events to the peer listeners and retries failed plays with a growing delay.
     */
    class MyZegoLivePlayerCallback implements AbstractZegoPeer.ILivePlayerCallbackDelegate {

        @Override
        public void onRecvRemoteAudioFirstFrame(String s) {
            long timeMs = System.currentTimeMillis();
            AMSLog.tracker(TAG,"peer","onRecvRemoteAudioFirstFrame_ZegoPlusPeer","uid="+s+" timeMs:"+timeMs);
            if (peerLiveStreamerListener != null) {
                peerLiveStreamerListener.onFirstRemoteAudioFrameReceived(s,timeMs);
            }
        }

        @Override
        public void onRecvRemoteVideoFirstFrame(String s) {
            AMSLog.tracker(TAG,"peer","onRecvRemoteVideoFirstFrame_ZegoPlusPeer","uid="+s);
            if (peerLiveStreamerListener != null) {
                peerLiveStreamerListener.onFirstRemoteVideoFrameReceived(s);
            }
        }

        @Override
        public void onRenderRemoteVideoFirstFrame(String s) {
            AMSLog.tracker(TAG,"peer","onRenderRemoteVideoFirstFrame_ZegoPlusPeer","uid="+s);
            // Records the role in effect when the first frame was drawn. A later role change does
            // not update existing entries.
            renderingStreamMap.put(s,role);
            if (peerLiveStreamerListener != null) {
                peerLiveStreamerListener.onFirstRemoteVideoFrameRendered(s);
            }

        }

        @Override
        public void onPlayStateUpdate(int code, String streamID) {
            AMSLog.tracker(TAG,"peer","onPlayStateUpdate_ZegoPlusPeer","error="+code+", uid="+streamID+", isPkStart="+isPkStart
                    +", isMultiPkStart="+isMultiPkStart+", remotePkUid="+remotePkUid+", retryPlayCount="+retryPlayCount);

            // A listener that returns true has handled the state change itself, so no retry or
            // error is raised here.
            if (peerLiveStreamerListener!=null &&
                    peerLiveStreamerListener.onPlayStateUpdate(code,streamID)) {
                return;
            }
            if (code == 0) {
                retryPlayCount = 0;
            } else {
                // retry while in pk state
                if ((isPkStart && !TextUtils.isEmpty(remotePkUid) && remotePkUid.equals(streamID)) ||
                        (isMultiPkStart && multiPkRemoteUids.contains(streamID))) {
                    // The counter is shared by every stream and cleared only by a success code, so
                    // failures on different streams add up. The old value is compared and the new
                    // one sets the delay, so retries wait 1, 2, 3, 4 and 5 seconds and the sixth
                    // failure reports an error.
                    if (retryPlayCount++ < 5) {
                        runOnUi(()-> {
                            if(zegoLiveRoom!=null) {
                                // For a PK stream the stream ID is also passed as the room
                                // argument, and the PK surface view is reused.
                                startPlayingStreamWithParams(streamID,streamID,remotePkSurfaceview);
                            }
                        },retryPlayCount*1000);
                    } else {
                        if (peerLivePkStateListener != null) {
                            peerLivePkStateListener.onPkError(code,streamID,"onAnchorEnter");
                        }
                        if (peerLiveMultiPkStateListener != null) {
                            peerLiveMultiPkStateListener.onPeerMultiPkError(code,streamID,"onAnchorEnter");
                        }
                    }
                } else if(retryPlayCount++ < 5) {
                    runOnUi(()->{
                        for (StreamerInfo info: streamerInfoList) {
                            if (info.userId.equals(streamID)) {
                                if(zegoLiveRoom!=null) {
                                    startPlayingStreamWithParams(streamID,roomId,info.surfaceView);
                                }
                                break;
                            }
                        }
                    },retryPlayCount*1000);
                } else {
                    if (peerLiveStreamerListener != null) {
                        // Reported once the retries are used up. Further failures keep reporting
                        // it until a success code resets the counter.
                        peerLiveStreamerListener.onError(2003,streamID);
                    }
                }
            }
        }

        @Override
        public void onPlayQualityUpdate(String s, ZegoPlayStreamQuality zegoPlayStreamQuality) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    if (peerLiveStreamerListener != null) {
                        peerLiveStreamerListener.onRemoteAudioQuality(s,2,(int)zegoPlayStreamQuality.akbps,
                                zegoPlayStreamQuality.pktLostRate/255f*100.0f,
                                zegoPlayStreamQuality.rtt,0, zegoPlayStreamQuality.peerToPeerDelay,
                                zegoPlayStreamQuality.audioCumulativeBreakTime,
                                (int)zegoPlayStreamQuality.audioCumulativeBreakRate,
                                zegoPlayStreamQuality.audioCumulativeBreakCount);
                        peerLiveStreamerListener.onRemoteVideoQuality(s,(int)zegoPlayStreamQuality.vkbps,
                                zegoPlayStreamQuality.pktLostRate/255f*100.0f,
                                (int)zegoPlayStreamQuality.vnetFps,
                                zegoPlayStreamQuality.videoCumulativeBreakTime,
                                (int)zegoPlayStreamQuality.videoCumulativeBreakRate,
                                zegoPlayStreamQuality.videoCumulativeBreakCount,0);
                    }
                }
            });
        }

        @Override
        public void onVideoSizeChangedTo(String s, int width, int height) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    if (peerLiveStreamerListener != null) {
                        peerLiveStreamerListener.onVideoSizeChangedTo(s, width, height);
                    }
                }
            });
        }

        @Override
        public void onPlaySwitched(int i, String s) {

        }

        @Override
        public void onPlayStatsUpdate(ZegoPlayStats zegoPlayStats) {

        }

        @Override
        public void onRemoteCameraStatusUpdate(String s, int i, int i1) {
            AMSLog.i(TAG,"onRemoteCameraStatusUpdate uid:"+s+" status:"+i+" reason:"+i1);
        }

        @Override
        public void onRemoteMicStatusUpdate(String s, int i, int i1) {

        }

        @Override
        public void onRemoteSpeakerStatusUpdate(String s, int i, int i1) {

        }

        @Override
        public void onVideoDecoderError(int i, int i1, String s) {

        }

        @Override
        public void onPlayVideoSuperResolutionUpdate(String streamID, int errorCode, int reason) {

        }

        @Override
        public void onInviteJoinLiveRequest(int requestId, String fromUserId, String fromUserName, String roomId) {

        }

        @Override
        public void onRecvEndJoinLiveCommand(String fromUserId, String fromUserName, String roomId) {

        }


    }

    class MyZegoAudioRecordCallback implements IZegoAudioRecordCallback2 {
        @Override
        public void onAudioRecordCallback(byte[] bytes, int size, int param, int sampleRate, int numChannels) {
            // Audio frames are written only while storage is switched on. Frames arriving at other
            // times are dropped.
            if (isStartAudioRecordStorage) {
                writeAudioData(bytes);
            }
        }
    }

    /**
     * Tracks whether the AV engine runs and finishes teardown after an exit.
     */
    class MyZegoAVEngineCallback implements IZegoAVEngineCallback {
        @Override
        public void onAVEngineStart() {
            AMSLog.tracker(TAG,"peer","onAVEngineStart_ZegoPlusPeer",null);
            isAvEngineStarted = true;
        }

        @Override
        public void onAVEngineStop() {
            AMSLog.tracker(TAG,"peer","onAVEngineStop_ZegoPlusPeer","objIsEmpty="+
                    (peerLiveStreamerListener == null)+" exitRoom="+exitRoom+" Thread="+Thread.currentThread());
            // The engine stopping always leaves the room state. Resources are released only when
            // the stop follows an explicit exit.
            isAvEngineStarted = false;
            enterRoomSuccess = false;
            if (exitRoom) {
                releaseAvResource();
                if (peerLiveStreamerListener != null) {
                    peerLiveStreamerListener.onLiveStop();
                    // The listener is dropped after onLiveStop, so the stop is reported once and
                    // later callbacks reach no listener.
                    peerLiveStreamerListener = null;
                }
            }
        }

        @Override
        public void onVideoBackendTypeChanged(int i) {

        }
    }

    /**
     * Parses side info carried in a stream. The live scenario uses the video SEI helpers and other
     * scenarios use the audio helper.
     */
    class MediaSideDelegate implements AbstractZegoPeer.IMediaSideDelegate {
        @Override
        public void onRecvMediaSideInfo(String roomID, String streamID, ByteBuffer data, int dataLen) {
            // A packet must be longer than 5 bytes and come from this peer's own room. Anything
            // else is only logged.
            if (dataLen > 5 && ZegoPlusPeer.this.roomId.equals(roomID)) {
                // skip the 4-byte header
                byte[] bytes = new byte[dataLen-4];
                for (int i=0;i<bytes.length;i++) {
                    bytes[i] = data.get(i+4);
                }
                if (isScenarioLive()) {
                    // The SEI type is read from the full buffer, header included, not from the
                    // copied payload.
                    int seiType = VideoSideInfoHelper.getSeiType(data, dataLen);
                    if (seiType == 1004) {
                        VideoSideInfoHelper.SEIObjects seiObjects = VideoSideInfoHelper.parseObject(VideoSideInfoHelper.parse(5, bytes));

                        if (seiObjects == null) {
                            AMSLog.i(TAG, "onRecvMediaSideInfo parse failed=" + new String(bytes));
                            return;
                        }

                        // Entries are dispatched by key: 1 is streamer status, 2 is accompaniment
                        // info and 4 is a mixed volume list. Other keys are ignored.
                        for (Map.Entry<Integer, Object> e : seiObjects.objects) {
                            if (e.getKey() == 1) {
                                if (peerLiveStreamerListener != null)
                                    peerLiveStreamerListener.onStreamerStatus((Boolean) e.getValue(), seiObjects.time);
                            } else if (e.getKey() == 2) {
                                MediaSideInfoAccompany.AccompanyInfo info = (MediaSideInfoAccompany.AccompanyInfo) e.getValue();
                                onMediaSideInfoAccompany(seiObjects.uid, seiObjects.time, info);
                            } else if (e.getKey() == 4) {
                                ArrayList list = (ArrayList) e.getValue();
                                notifyMixedVolume(list);
                            }
                        }
                    } else if (seiType == 1003) {
                        JSONExtObject jsonExtObject = VideoSideInfoHelper.parse(100,bytes);
                        onZegoLayout(streamID,MixStreamSlotInfo.getZegoMixStreamSlotInfoList(jsonExtObject));
                    }
                } else {
                    AudioSideInfoHelper.SideRecvInfo recvInfo = AudioSideInfoHelper.parse(streamID,bytes);
                    if (null != recvInfo && null != recvInfo.objects) {
                        for (Map.Entry<Integer, Object> e : recvInfo.objects) {
                            Integer key = (Integer)e.getKey();
                            if (2 == key) {
                                // The audio path carries no timestamp, so 0 is passed as the time.
                                onMediaSideInfoAccompany(streamID,0l,(MediaSideInfoAccompany.AccompanyInfo)e.getValue());
                            } else if (3 == key) {
                                String content = (String)e.getValue();
                                if (!TextUtils.isEmpty(content)) {
                                    if (peerLiveStreamerListener != null) {
                                        peerLiveStreamerListener.onRecvMediaSideInfo(streamID,content);
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                AMSLog.i(TAG,"onRecvMediaSideInfo error len="+dataLen+" this.roomId="+ZegoPlusPeer.this.roomId+" roomId="+roomID);
            }
        }
    }

    class MyZegoIMCallback implements IZegoIMCallback {
        @Override
        public void onUserUpdate(ZegoUserState[] zegoUserStates, int updateType, String roomId) {
            AMSLog.tracker(TAG,"peer","onUserUpdate_ZegoPlusPeer",null);

            for (ZegoUserState userState : zegoUserStates) {
                AMSLog.tracker(TAG,"peer","onUserUpdate_ZegoPlusPeer","uid="+userState.userID+", state="
                        +userState.updateFlag+", remoteUid="+remotePkUid);
                // update flag 2: the user left
                if (userState.userID.endsWith(remotePkUid+"") && userState.updateFlag == 2) {
                    stopPk(remotePkUid);
                }
            }
        }

        @Override
        public void onUpdateOnlineCount(String s, int i) {

        }

        @Override
        public void onRecvRoomMessage(String s, ZegoRoomMessage[] zegoRoomMessages) {

        }

        @Override
        public void onRecvBigRoomMessage(String s, ZegoBigRoomMessage[] zegoBigRoomMessages) {

        }
    }

    static class AccompanyPosInfo {
        public long mediaTime;
        public long pos;
        public int seekCount;

        /**
         * seekCount is kept here and cleared only by reset.
         */
        public void setInfo(long mediaTime, long pos) {
            this.mediaTime = mediaTime;
            this.pos = pos;
        }

        public void reset() {
            this.mediaTime = 0l;
            this.pos = 0l;
            this.seekCount = 0;
        }
    }

    class MyZegoInitSDKCompletionCallback implements IZegoInitSDKCompletionCallback {
        @Override
        public void onInitSDK(int errorCode) {
            AMSLog.tracker(TAG,"peer","onInitSDK_ZegoPlusPeer","state="+errorCode+
                    ", videoSideInfoHelper="+AMS.HashCode(videoSideInfoHelper)+" zegoSDKInited="+zegoSDKInited);
            // Side info and the stream mixer are set up only on the first completion. The flag is
            // set whatever errorCode is, so a failed init also blocks a second setup.
            if(!zegoSDKInited){
                ZegoPlusPeer.this.setMediaSideInfoAndStreamMixer();
            }
            zegoSDKInited = true;
        }
    }

}
