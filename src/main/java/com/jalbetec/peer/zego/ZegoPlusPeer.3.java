package com.jalbetec.peer.zego;

import android.app.Application;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.TextureView;
import com.jalbetec.controller.ConfigManagerQueryEntry;
import com.jalbetec.log.AMSLog;
import com.jalbetec.model.AMSMixStreamLayout;
import com.jalbetec.model.AuxStreamInfo;
import com.jalbetec.model.RtnPublishInfo;
import com.jalbetec.model.VideoParameter;
import com.jalbetec.peer.BaseCloudGameInterface;
import com.jalbetec.peer.BasePeerInterface;
import com.jalbetec.utils.AMS;
import com.jalbetec.utils.JSONExtObject;
import com.zego.zegoavkit2.ZegoMediaPlayer;
import com.zego.zegoavkit2.mixstream.ZegoMixStreamConfig;
import com.zego.zegoavkit2.mixstream.ZegoMixStreamInfo;
import com.zego.zegoavkit2.mixstream.ZegoMixStreamOutput;
import com.zego.zegoavkit2.mixstream.ZegoStreamMixer;
import com.zego.zegoavkit2.soundlevel.ZegoSoundLevelMonitor;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;

public class ZegoPlusPeer extends AbstractZegoPeer implements BasePeerInterface {

    private String TAG = "ZegoPlusPeer";

    /**
     * Starts as INVALID_VALUE until set from outside and is only logged in enableANS.
     */
    public int global3AEnabled = ConfigManagerQueryEntry.INVALID_VALUE;

    private ZegoStreamMixer zegoStreamMixer;
    private ZegoMixStreamConfig zegoMixStreamConfig = new ZegoMixStreamConfig();

    private ZegoMediaPlayer videoFilePlayer;
    private MyZegoMediaPlayerWithIndexCallback zegoMediaPlayerWithIndexCallback;
    private boolean exitRoom;
    private String pkChatRoomId;
    private String remotePkUid;
    private boolean enterRoomSuccess;
    private String mixedStreamId;
    private int connectMode = -1;
    private int scenario;

    private int role = 3;

    private Application application;
    private int audioBitrateBps;
    private int slotIndex;
    private String pushURL;
    private String cncPushURL;

    private BaseCloudGameInterface cloudGameInterface;
    private boolean enableVideoPartMixStream;
    private AMSMixStreamLayout mixGameCreatorVideoLayout = new AMSMixStreamLayout();
    private boolean enableVideo;

    private boolean forceRtn = false;
    private LinkedList<String> loginRoomIds = new LinkedList<>();
    private ArrayList<RtnPublishInfo> rtnPublishInfoList;

    private HashMap<String, Integer> renderingStreamMap = new HashMap<>();
    private int keyframeInterval;
    private SeiSender seiSender;

    /**
     * Builds the mix config for a single streamer in a cloud game. The cloud game stream always
     * fills the whole canvas and the creator's stream is placed on it as the second input. The
     * config is only sent when a mixer exists; otherwise it is just stored on zegoMixStreamConfig.
     */
    private void setSingleStreamerGameMcu() {
        AMSLog.tracker(TAG, "peer", "setSingleStreamerGameMcu_ZegoPlusPeer", "enableVideoPartMixStream:" + enableVideoPartMixStream + " mixerIsEmpty:" + (zegoStreamMixer == null));
        int mixWidth = streamerStreamEngineParameter.mixGameParameter.width;
        int mixHeight = streamerStreamEngineParameter.mixGameParameter.height;
        zegoMixStreamConfig.channels = 1;
        // bitrateKbps is converted to bits per second, so 2000 kbps becomes 2000000.
        zegoMixStreamConfig.outputBitrate = streamerStreamEngineParameter.mixGameParameter.bitrateKbps * 1000;
        zegoMixStreamConfig.outputFps = streamerStreamEngineParameter.mixGameParameter.frameRate;
        zegoMixStreamConfig.outputAudioBitrate = audioBitrateBps;
        zegoMixStreamConfig.outputBackgroundImage = "";
        zegoMixStreamConfig.outputHeight = mixHeight;
        zegoMixStreamConfig.outputWidth = mixWidth;
        zegoMixStreamConfig.singleStreamPassThrough = true;

        ArrayList<ZegoMixStreamInfo> inputStreamList = new ArrayList<>();

        ZegoMixStreamInfo cloudGameInfo = new ZegoMixStreamInfo();
        cloudGameInfo.streamID = AuxStreamInfo.getCloudGameStreamID(roomId);
        cloudGameInfo.contentControl = 0;
        cloudGameInfo.left = 0;
        cloudGameInfo.right = mixWidth;
        cloudGameInfo.top = 0;
        cloudGameInfo.bottom = mixHeight;
        inputStreamList.add(cloudGameInfo);

        ZegoMixStreamInfo gameCreatorInfo = new ZegoMixStreamInfo();
        gameCreatorInfo.streamID = roomId;
        gameCreatorInfo.contentControl = 0;
        gameCreatorInfo.left = (int) (mixGameCreatorVideoLayout.left * mixWidth);
        gameCreatorInfo.top = (int) (mixGameCreatorVideoLayout.top * mixHeight);
        // When both normalizeWidth and aspectRatio are positive, the overlay size comes from the
        // width fraction and the aspect ratio, and the right and bottom fractions are ignored.
        // Otherwise all four edges are taken directly as fractions of the canvas.
        if (mixGameCreatorVideoLayout.normalizeWidth > 0 && mixGameCreatorVideoLayout.aspectRatio > 0) {
            float viewWidth = mixGameCreatorVideoLayout.normalizeWidth * mixWidth;
            float viewHeight = viewWidth / mixGameCreatorVideoLayout.aspectRatio;
            gameCreatorInfo.right = (int) (gameCreatorInfo.left + viewWidth);
            // Worked example: a 720x1280 canvas with left 0.7, top 0.8, normalizeWidth 0.4 and
            // aspectRatio 0.75 gives left 504, width 288, height 384. The right edge would be 792,
            // so it is pinned to 720 and left becomes 432. The bottom edge would be 1408, so it is
            // pinned to 1280 and top becomes 896. The box keeps its size and is shifted inward
            // rather than cropped.
            if (gameCreatorInfo.right > mixWidth) {
                gameCreatorInfo.right = mixWidth;
                gameCreatorInfo.left = mixWidth - (int) viewWidth;
            }
            gameCreatorInfo.bottom = (int) (gameCreatorInfo.top + viewHeight);
            if (gameCreatorInfo.bottom > mixHeight) {
                gameCreatorInfo.bottom = mixHeight;
                gameCreatorInfo.top = mixHeight - (int) viewHeight;
            }
        } else {
            gameCreatorInfo.right = (int) (mixGameCreatorVideoLayout.right * mixWidth);
            gameCreatorInfo.bottom = (int) (mixGameCreatorVideoLayout.bottom * mixHeight);
        }
        inputStreamList.add(gameCreatorInfo);

        // This JSON is used only for the tracker log. Its input order, creator then cloud game, is
        // the reverse of inputStreamList.
        JSONExtObject mcuConfigInfoJson = new JSONExtObject();

        JSONArray inputArray = new JSONArray();

        mcuConfigInfoJson.put("channels", zegoMixStreamConfig.channels);
        mcuConfigInfoJson.put("outputBitrate", zegoMixStreamConfig.outputBitrate);
        mcuConfigInfoJson.put("outputFps", zegoMixStreamConfig.outputFps);
        mcuConfigInfoJson.put("outputAudioBitrate", zegoMixStreamConfig.outputAudioBitrate);
        mcuConfigInfoJson.put("outputBackgroundImage", zegoMixStreamConfig.outputBackgroundImage);
        mcuConfigInfoJson.put("outputHeight", zegoMixStreamConfig.outputHeight);
        mcuConfigInfoJson.put("outputWidth", zegoMixStreamConfig.outputWidth);
        mcuConfigInfoJson.put("pushURL", pushURL);
        mcuConfigInfoJson.put("cncPushURL", cncPushURL);
        mcuConfigInfoJson.put("withSoundLevel", zegoMixStreamConfig.withSoundLevel);
        mcuConfigInfoJson.put("enableVideoPartMixStream", enableVideoPartMixStream);
        mcuConfigInfoJson.put("forceRtn", forceRtn);
        mcuConfigInfoJson.put("keyframeInterval", keyframeInterval);

        JSONExtObject creatorInputJson = new JSONExtObject();
        creatorInputJson.put("userId", gameCreatorInfo.streamID);
        creatorInputJson.put("slotIndex", slotIndex);
        creatorInputJson.put("isVideo", enableVideo);
        creatorInputJson.put("left", gameCreatorInfo.left);
        creatorInputJson.put("top", gameCreatorInfo.top);
        creatorInputJson.put("width", gameCreatorInfo.right - gameCreatorInfo.left);
        creatorInputJson.put("height", gameCreatorInfo.bottom - gameCreatorInfo.top);
        inputArray.put(creatorInputJson);

        JSONExtObject cloudGameInputJson = new JSONExtObject();
        cloudGameInputJson.put("userId", cloudGameInfo.streamID);
        cloudGameInputJson.put("slotIndex", 2000);
        cloudGameInputJson.put("isVideo", true);
        cloudGameInputJson.put("left", cloudGameInfo.left);
        cloudGameInputJson.put("top", cloudGameInfo.top);
        cloudGameInputJson.put("width", cloudGameInfo.right - cloudGameInfo.left);
        cloudGameInputJson.put("height", cloudGameInfo.bottom - cloudGameInfo.top);
        inputArray.put(cloudGameInputJson);

        JSONExtObject userData = new JSONExtObject();

        JSONArray dimension = new JSONArray();
        dimension.put(zegoMixStreamConfig.outputWidth);
        dimension.put(zegoMixStreamConfig.outputHeight);
        userData.put("dimension", dimension);
        userData.put("scenario", 1);
        JSONExtObject streamScope = new JSONExtObject();
        streamScope.put("top", 0);
        streamScope.put("left", 0);
        streamScope.put("width", 0);
        streamScope.put("height", 0);
        userData.put("streamScope", streamScope);

        JSONArray slotInfo = new JSONArray();
        slotInfo.put(genSingleStreamerSlotInfo(gameCreatorInfo));
        userData.put("slotList", slotInfo);

        byte[] userDataBytes = userData.toString().getBytes();
        ByteBuffer userDataBuffer = ByteBuffer.allocateDirect(userDataBytes.length);
        // flip() resets the position to 0 so the whole payload is readable. Without it the reader
        // would start at the end and see zero bytes. The length is taken from the buffer, so it
        // counts encoded bytes, not characters.
        userDataBuffer.put(userDataBytes).flip();
        zegoMixStreamConfig.userData = userDataBuffer;
        zegoMixStreamConfig.lenOfUserData = userDataBuffer.limit();
        AMSLog.tracker(TAG, "peer", "setSingleStreamerGameMcu_userData_ZegoPlusPeer", "data:" + userData + " length:" + userDataBytes.length);

        mcuConfigInfoJson.put("input", inputArray);
        AMSLog.tracker(TAG, "peer", "configMixStream_setSingleStreamerGameMcu_ZegoPlusPeer", "info:" + mcuConfigInfoJson);

        zegoMixStreamConfig.inputStreamList = inputStreamList.toArray(new ZegoMixStreamInfo[0]);

        ZegoMixStreamOutput mixOutput = new ZegoMixStreamOutput();
        mixOutput.isUrl = false;
        mixOutput.target = mixedStreamId;

        ArrayList<ZegoMixStreamOutput> outList = new ArrayList<>();
        // The output order is fixed: mixedStreamId only in rtn or forced rtn mode, then one target
        // per non-null RTN entry, then pushURL, then cncPushURL only when it is non-empty. pushURL
        // is added in every case.
        if (streamerStreamEngineParameter.rtn || forceRtn) {
            outList.add(mixOutput);
        }

        if (rtnPublishInfoList != null) {
            for (int i = 0; i < rtnPublishInfoList.size(); i++) {
                if (rtnPublishInfoList.get(i) != null) {
                    RtnPublishInfo rtnPublishInfo = rtnPublishInfoList.get(i);
                    ZegoMixStreamOutput rtnOutput = new ZegoMixStreamOutput();
                    rtnOutput.isUrl = false;
                    String outputL3Target;
                    // A non-empty zgPRI is appended to the mix stream id as a query parameter.
                    // Null entries in the list produce no output and are only logged.
                    if (TextUtils.isEmpty(rtnPublishInfo.zgPRI)) {
                        outputL3Target = rtnPublishInfo.mixStreamId;
                    } else {
                        outputL3Target = rtnPublishInfo.mixStreamId + "?zgPRI=" + rtnPublishInfo.zgPRI;
                    }
                    rtnOutput.target = outputL3Target;
                    outList.add(rtnOutput);
                    AMSLog.tracker(TAG, "peer", "setSingleStreamerGameMcu_ZegoPlusPeer", "outputL3Target=" + outputL3Target);
                } else {
                    AMSLog.tracker(TAG, "peer", "setSingleStreamerGameMcu_ZegoPlusPeer", "rtnPublishInfoList.get(" + i + ")=null");
                }
            }
        }

        ZegoMixStreamOutput output = new ZegoMixStreamOutput();
        output.isUrl = true;
        output.target = pushURL;
        outList.add(output);

        if (!TextUtils.isEmpty(cncPushURL)) {
            ZegoMixStreamOutput cncOutput = new ZegoMixStreamOutput();
            cncOutput.isUrl = true;
            cncOutput.target = cncPushURL;
            outList.add(cncOutput);
        }

        ZegoMixStreamOutput[] zegoMixStreamOutputs = new ZegoMixStreamOutput[outList.size()];
        for (int i = 0; i < outList.size(); i++) {
            zegoMixStreamOutputs[i] = outList.get(i);
        }

        zegoMixStreamConfig.outputList = zegoMixStreamOutputs;
        if (zegoMixStreamConfig.inputStreamList.length > 0) {
            if (zegoStreamMixer != null) {
                int ret = zegoStreamMixer.mixStreamEx(zegoMixStreamConfig, mixedStreamId);
                AMSLog.tracker(TAG, "peer", "setSingleStreamerGameMcu_ret_ZegoPlusPeer", "mixStreamEx:" + ret);
            }
        }
    }

    @Override
    public void exitRoom() {
        AMSLog.tracker(TAG, "peer", "exitRoom_ZegoPlusPeer", "objIsEmpty=" + (peerLiveStreamerListener == null) + " roomId=" + roomId + " role:" + role);
        // The signal event is sent only on the first exit. The flag is set right after, so
        // repeated calls do not send it again.
        if (!exitRoom && peerLiveStreamerListener != null) {
            peerLiveStreamerListener.onRoomSignalEvent(103, null);
        }
        exitRoom = true;
        renderingStreamMap.clear();
        if (cloudGameInterface != null)
            cloudGameInterface.setPlayVolume(0);
        if (peerLiveStreamerListener != null) {
            peerLiveStreamerListener.onAllOtherStreamerDisconnected();
        }
        setMediaSideCallback(roomId, null);
        setRoomCallback(roomId, null);
        setLivePlayerCallback(roomId, null);
        // Callbacks for this room are removed on every exit. The shared sound level monitor and
        // callback tables are cleared only when no logged-in room is left for the user.
        int count = removeLoginMultiRoomId(userId, roomId);
        AMSLog.i(TAG, "exitRoom userId=" + userId + " roomId=" + roomId + " loginRoomCount=" + count);
        if (count == 0) {
            ZegoSoundLevelMonitor.getInstance().setCallback(null);
            ZegoSoundLevelMonitor.getInstance().stop();
            cleanMediaSideCallback();
            cleanRoomCallback();
            cleanLivePlayerCallback();
        }

        // The mix callback is detached before the config is resent with a null input list, so no
        // mix result for mixedStreamId is delivered after exit.
        if (zegoStreamMixer != null) {
            zegoStreamMixer.setMixStreamExCallback(null);
            zegoMixStreamConfig.inputStreamList = null;
            zegoStreamMixer.mixStreamEx(zegoMixStreamConfig, mixedStreamId);
        }

        if (zegoLiveRoom != null) {
            zegoLiveRoom.stopPublishing();
            stopSinglePublish();
            stopResourceMediaPlayer();
            // Logs out of three room ids in turn, with remotePkUid passed as a room id. The local
            // login list is cleared regardless of the results.
            boolean ret = zegoLiveRoom.logoutRoom(remotePkUid);
            boolean ret2 = zegoLiveRoom.logoutRoom(pkChatRoomId);
            boolean ret3 = zegoLiveRoom.logoutRoom(roomId);
            loginRoomIds.clear();
            AMSLog.i(TAG, "exitRoom pkRoom:" + ret + " pkChatRoom:" + ret2 + " room:" + ret3);
        }

        // If the room was never entered successfully, onLiveStop fires here and the listener is
        // dropped. That keeps the later onLiveStop call from firing a second time.
        if (!enterRoomSuccess && peerLiveStreamerListener != null) {
            peerLiveStreamerListener.onLiveStop();
            peerLiveStreamerListener = null;
        }
        stopSeiSender();
        // A started engine is only released here for roles 4 and 3
        if (isAvEngineStarted && role != 4 && role != 3) {
            return;
        }
        releaseAvResource();
        if (peerLiveStreamerListener != null) {
            peerLiveStreamerListener.onLiveStop();
        }
    }

    private void stopSeiSender() {
        AMSLog.i(TAG, "stopSeiSender " + AMS.HashCode(seiSender));
        if (seiSender != null) {
            handler.removeCallbacks(seiSender);
            seiSender = null;
        }
    }

    @Override
    public TextureView startPlayStreamTex(String streamId, boolean isVideo) {
        AMSLog.tracker(TAG, "peer", "startPlayStreamTex_ZegoPlusPeer", "uid=" + streamId + ", isVideo=" + isVideo + ", role=" + role);
        // A view is created only for video streams or when scenario is 5. Audio-only playback in
        // other scenarios passes a null view and returns null.
        boolean needCreate = !isVideo && scenario != 5 ? false : true;
        TextureView view = needCreate ? new TextureView(application) : null;
        startPlayingStreamWithParams(streamId, roomId, view);
        return view;
    }

    @Override
    public void setExtTag(String tag) {
        // This replaces the suffix rather than adding to it, so repeated calls do not stack tags.
        TAG = "ZegoPlusPeer" + tag;
    }

    @Override
    public void startPlayStreamTex(String streamId, TextureView view) {
        AMSLog.tracker(TAG, "peer", "startPlayStreamTex_ZegoPlusPeer", "uid=" + streamId + ", role=" + role);
        // A null view means nothing is played. The SurfaceView overload instead passes null
        // straight through.
        if (null == view) {
            return;
        }

        startPlayingStreamWithParams(streamId, roomId, view);
    }

    @Override
    public SurfaceView startPlayStream(String streamId, boolean isVideo) {
        AMSLog.tracker(TAG, "peer", "startPlayStream_ZegoPlusPeer", "uid=" + streamId + ", isVideo=" + isVideo + ", role=" + role);
        boolean needCreateView = isVideo || (scenario == 5);
        SurfaceView view = needCreateView ? new SurfaceView(application) : null;
        startPlayingStreamWithParams(streamId, roomId, view);
        return view;
    }

    @Override
    public void setPlayVolume(int volume) {
        AMSLog.tracker(TAG, "peer", "setPlayVolume_ZegoPlusPeer", "volume=" + volume);
        if (zegoLiveRoom != null) {
            zegoLiveRoom.setPlayVolume(volume);
        }
    }

    @Override
    public void setPlayVolume(int volume, String userId) {
        AMSLog.tracker(TAG, "peer", "setPlayVolume_ZegoPlusPeer", "volume=" + volume + " userId=" + userId);
        if (zegoLiveRoom != null) {
            zegoLiveRoom.setPlayVolume(volume, userId);
        }
    }

    @Override
    public void updatePlayView(String userId, Object view) {
        AMSLog.tracker(TAG, "peer", "updatePlayView_ZegoPlusPeer", "objIsEmpty=" + (view == null) + ", userId=" + userId);
        if (zegoLiveRoom != null) {
            zegoLiveRoom.updatePlayView(userId, view);
        }
    }

    @Override
    public void startPlayStream(String streamId, SurfaceView view) {
        AMSLog.tracker(TAG, "peer", "startPlayStream_ZegoPlusPeer", "uid=" + streamId + ", role=" + role);
        startPlayingStreamWithParams(streamId, roomId, view);
    }

    @Override
    public void stopPlayStream(String streamId) {
        AMSLog.tracker(TAG, "peer", "stopPlayStream_ZegoPlusPeer", "uid=" + streamId);
        // The view is detached and the stream's rendering entry dropped before playback stops.
        // Nothing happens while zegoLiveRoom is null.
        if (zegoLiveRoom != null) {
            zegoLiveRoom.updatePlayView(streamId, null);
            renderingStreamMap.remove(streamId);
            zegoLiveRoom.stopPlayingStream(streamId);
        }
    }

    @Override
    public void startPlayStream(String roomId, String streamId) {
        startPlayingStreamWithParams(streamId, roomId, null);
    }

    @Override
    public void startVideoPlayerPublish(SurfaceView view, String filePath, long position, boolean loopPlay) {
        AMSLog.tracker(TAG, "peer", "startVideoPlayerPublish_ZegoPlusPeer", "path:" + filePath + " loop:" + loopPlay + " pos:" +
                position + " objIsEmpty:" + (view == null));

        // The player is created once and reused. It is stopped before every start so a file
        // already playing ends before the new one begins.
        if (videoFilePlayer == null) {
            videoFilePlayer = new ZegoMediaPlayer();
            videoFilePlayer.init(1, 3);
            videoFilePlayer.setEventWithIndexCallback(zegoMediaPlayerWithIndexCallback);
        }
        videoFilePlayer.stop();
        if (view != null) {
            // Puts the SurfaceView above other surfaces in the window so the preview is not
            // hidden.
            view.setZOrderMediaOverlay(true);
        }
        videoFilePlayer.setView(view);
        videoFilePlayer.setViewMode(1);
        int loopCount = loopPlay ? -1 : 0;  //是否需要循环播放
        videoFilePlayer.setLoopCount(loopCount);
        videoFilePlayer.start(filePath, position);
        enableVideoPlayerStreamer(true);
    }

    @Override
    public void stopVideoPlayerPublish() {
        AMSLog.tracker(TAG, "peer", "stopVideoPlayerPublish_ZegoPlusPeer", "objIsEmpty:" + (videoFilePlayer == null));
        if (videoFilePlayer != null) {
            videoFilePlayer.stop();
        }
        // The player streamer is disabled even when no player was ever created.
        enableVideoPlayerStreamer(false);
    }

    @Override
    public void enableMicDevice(boolean enabled) {
        if (zegoLiveRoom != null) {
            zegoLiveRoom.enableMicDevice(enabled);
        }
    }

    @Override
    public void setConnectMode(int connectMode) {
        this.connectMode = connectMode;
    }

    @Override
    public VideoParameter.VideoCodecSupportedState getVideoHwEncSupportedState() {
        VideoParameter.VideoCodecSupportedState state = new VideoParameter.VideoCodecSupportedState();
        // With no room, both states keep the defaults of a new VideoCodecSupportedState.
        if (zegoLiveRoom != null) {
            state.h264State = zegoLiveRoom.isVideoEncoderSupported(0, 2);
            state.h265State = zegoLiveRoom.isVideoEncoderSupported(3, 2);
        }
        AMSLog.tracker(TAG, "peer", "getVideoHwEncSupportedState_ZegoPlusPeer", "h264State:" + state.h264State + " h265State:" + state.h265State);
        return state;
    }

    @Override
    public VideoParameter.VideoCodecSupportedState getVideoHwDecSupportedState() {
        VideoParameter.VideoCodecSupportedState state = new VideoParameter.VideoCodecSupportedState();
        if (zegoLiveRoom != null) {
            state.h264State = zegoLiveRoom.isVideoDecoderSupported(0, 2);
            state.h265State = zegoLiveRoom.isVideoDecoderSupported(3, 2);
        }
        AMSLog.tracker(TAG, "peer", "getVideoHwDecSupportedState_ZegoPlusPeer", "h264State:" + state.h264State + " h265State:" + state.h265State);
        return state;
    }

    @Override
    public void enableANS(boolean enable) {
        boolean globalANS = globalANSEnabled();
        AMSLog.tracker(TAG, "peer", "enableANS_ZegoPlusPeer", "enable:" + enable + " global3AEnabled:" + global3AEnabled +
                " globalANS:" + globalANS + " objIsEmpty=" + (zegoLiveRoom == null));
        // Noise suppression is changed only when global ANS is on; otherwise the requested value
        // is ignored.
        if (zegoLiveRoom != null && globalANS) {
            zegoLiveRoom.enableNoiseSuppress(enable);
        }
    }
}
