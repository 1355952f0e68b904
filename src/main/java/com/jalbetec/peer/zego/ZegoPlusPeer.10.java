package com.jalbetec.peer.zego;
import android.text.TextUtils;
import com.jalbetec.controller.ConfigManagerQueryEntry;
import com.jalbetec.log.AMSLog;
import com.jalbetec.model.AuxStreamInfo;
import com.jalbetec.model.MixStreamVolumeInfo;
import com.jalbetec.model.StreamerInfo;
import com.jalbetec.peer.BaseCloudGameInterface;
import com.jalbetec.peer.BasePeerInterface;
import com.jalbetec.sei.AudioSideInfoHelper;
import com.jalbetec.sei.MediaSideInfoZorroMixVolume;
import com.jalbetec.sei.VideoSideInfoHelper;
import com.jalbetec.utils.AMS;
import com.jalbetec.utils.JSONExtObject;
import com.zego.zegoavkit2.ZegoMediaPlayer;
import com.zego.zegoavkit2.ZegoStreamExtraPlayInfo;
import com.zego.zegoavkit2.audiodevice.ZegoExternalAudioDevice;
import com.zego.zegoavkit2.mixstream.IZegoMixStreamExCallback;
import com.zego.zegoavkit2.mixstream.ZegoMixStreamConfig;
import com.zego.zegoavkit2.mixstream.ZegoMixStreamInfo;
import com.zego.zegoavkit2.mixstream.ZegoMixStreamOutput;
import com.zego.zegoavkit2.mixstream.ZegoMixStreamResultEx;
import com.zego.zegoavkit2.mixstream.ZegoStreamMixer;
import com.zego.zegoliveroom.entity.ZegoPlayStreamParams;
import com.zego.zegoliveroom.entity.ZegoPublishStreamParams;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ZegoPlusPeer extends AbstractZegoPeer implements BasePeerInterface {
    private String TAG = "ZegoPlusPeer";
    private ZegoAudioPreProcess                         zegoAudioPreProcess;
    private List<StreamerInfo> streamerInfoList = new ArrayList<>();

    private AudioSideInfoHelper         audioSideInfoHelper;


    private BaseCloudGameInterface      cloudGameInterface;
    private ZegoMediaPlayer             videoFilePlayer;
    private ZegoAudioProcessObserver    zegoAudioProcessObserver;
    private ZegoMediaPlayerPreProcess   zegoMediaPlayerPreProcess;
    private ZegoMediaPlayer             zegoAccMediaPlayer;
    private ZegoMediaPlayer             zegoGuidMediaPlayer;
    private ZegoMediaPlayer             zegoEffectMediaPlayer;

    private boolean             accompanyPush;
    private int                 scenario;
    public  int                 global3AEnabled     = ConfigManagerQueryEntry.INVALID_VALUE;

    private RTKtvMixStreamExCallback rtKtvMixStreamExCallback;
    private ZegoStreamMixer zegoStreamMixer;
    private ZegoMixStreamConfig zegoMixStreamConfig  = new ZegoMixStreamConfig(); //混流配置
    private int                 role            = 3;
    private AuxStreamInfo       auxStreamInfo;
    private boolean             isVideoPlayerStreamer   = false;        // 是不是视频播放器流


    private void startPlayingStreamWithParams(String streamId, String roomId, Object displayView) {
        boolean            status      = false;
        AMSLog.tracker(TAG, "peer", "startPlayingStreamWithParams_displayView_ZegoPlusPeer", "uid=" + userId + " displayViewIsEmpty=" + (displayView == null) + " role=" + role + " streamId=" + streamId + " zegoLiveRoom=" + AMS.HashCode(zegoLiveRoom));
        ZegoPlayStreamParams zegoPlayStreamParams = new ZegoPlayStreamParams();
        zegoPlayStreamParams.streamID = streamId;
        zegoPlayStreamParams.displayView = displayView;
        zegoPlayStreamParams.roomID = roomId;
        // Only role 4 gets extra play info. The default role is 3.
        if (role == 4) {
            ZegoStreamExtraPlayInfo extraPlayInfo = new ZegoStreamExtraPlayInfo();
            extraPlayInfo.mode = 2;
            zegoPlayStreamParams.extraInfo = extraPlayInfo;
        }
        if (zegoLiveRoom != null) {
            status  = zegoLiveRoom.startPlayingStreamWithParams(zegoPlayStreamParams);
            // The view mode is applied even if starting playback failed. Without a room, status
            // stays false.
            zegoLiveRoom.setViewMode(1, streamId);
        }
        AMSLog.tracker(TAG, "peer", "startPlayingStreamWithParams_ZegoPlusPeer", "playRet=" + status);
    }

    /**
     * Static, so it holds no reference to the peer. It only logs mix results.
     */
    private static class RTKtvMixStreamExCallback implements IZegoMixStreamExCallback {

        @Override
        public void onMixStreamExConfigUpdate(int stateCode, String mixStreamID, ZegoMixStreamResultEx rtKtvMixStreamResultEx) {
            AMSLog.tracker("ZegoPlusPeer", "peer", "onRTKtvMixStreamExConfigUpdate_ZegoPlusPeer", "stateCode:" + stateCode + " mixStreamID:" + mixStreamID);
        }
    }

    private void updateRTKtvMixStream() {
        String mixStreamId = configRTKtvMixStream(auxStreamInfo);
        // A null ID leaves the config untouched and skips mixing. The length check also rejects an
        // input list left empty from earlier.
        if (!TextUtils.isEmpty(mixStreamId) && zegoMixStreamConfig.inputStreamList != null && zegoMixStreamConfig.inputStreamList.length > 0) {
            zegoMixStreamConfig.streamAlignmentType = 1;
            zegoMixStreamConfig.minPlayStreamBufferLength = 500;
            if (zegoStreamMixer == null) {
                zegoStreamMixer = new ZegoStreamMixer();
            }
            // The callback is created and registered only once. Later updates reuse the mixer and
            // its callback.
            if (rtKtvMixStreamExCallback == null) {
                rtKtvMixStreamExCallback = new RTKtvMixStreamExCallback();
                zegoStreamMixer.setMixStreamExCallback(rtKtvMixStreamExCallback);
            }
            zegoStreamMixer.mixStreamEx(zegoMixStreamConfig, mixStreamId);
        }
    }

    private String configRTKtvMixStream(AuxStreamInfo audioStreamInfo) {
        // Aux info, push URL, mix stream ID and aux ID are all required. If any is null or empty,
        // nothing is configured and null is returned.
        if ((audioStreamInfo == null || TextUtils.isEmpty(audioStreamInfo.mixPushUrl) || TextUtils.isEmpty(audioStreamInfo.mixStreamId) || TextUtils.isEmpty(audioStreamInfo.id))) {
            AMSLog.e(TAG, "configRTKtvMixStream ignore role:" + role + " auxStreamInfo:" + audioStreamInfo);
            return null;
        }

        String pushUrl = audioStreamInfo.mixPushUrl;
        zegoMixStreamConfig.channels = 1;
        zegoMixStreamConfig.outputBitrate = 1;
        zegoMixStreamConfig.outputFps = 1;
        zegoMixStreamConfig.outputAudioBitrate = 64 * 1000;
        zegoMixStreamConfig.outputBackgroundImage = null;
        zegoMixStreamConfig.outputWidth = 1;
        zegoMixStreamConfig.outputHeight = 1;
        String mixStreamId = audioStreamInfo.mixStreamId;  // 混流ID

        // Work on a copy so that adding the own and accompany streams below never grows
        // streamerInfoList between updates.
        ArrayList<StreamerInfo> streamerList = new ArrayList<>(streamerInfoList);

        streamerList.add(new StreamerInfo(userId));
        // Mix inputs are the remote streamers, then the user's own stream, then the accompany
        // stream. A config that returns an ID therefore always has at least two inputs.
        streamerList.add(new StreamerInfo(AuxStreamInfo.getAccompanyStreamID(userId, audioStreamInfo.id)));

        JSONExtObject object = new JSONExtObject();
        object.put("channels", zegoMixStreamConfig.channels);
        object.put("outputBitrate", zegoMixStreamConfig.outputBitrate);
        object.put("outputFps", zegoMixStreamConfig.outputFps);
        object.put("outputAudioBitrate", zegoMixStreamConfig.outputAudioBitrate);
        object.put("outputBackgroundImage", zegoMixStreamConfig.outputBackgroundImage);
        object.put("pushURL", pushUrl);
        object.put("mixStreamId", mixStreamId);
        JSONArray streamIds = new JSONArray();
        ArrayList<ZegoMixStreamInfo> inputStreamInfoList = new ArrayList<>();
        for (StreamerInfo streamerInfo : streamerList) {
            ZegoMixStreamInfo streamInfo = new ZegoMixStreamInfo();
            // The streamer's userId is used directly as the input stream ID.
            streamInfo.streamID = streamerInfo.userId;
            streamInfo.contentControl = 0;
            // Every input covers the whole canvas. With a 1x1 output there is no layout, only the
            // audio mix matters.
            streamInfo.left = 0;
            streamInfo.top = 0;
            streamInfo.right = 1;
            streamInfo.bottom = 1;
            inputStreamInfoList.add(streamInfo);
            streamIds.put(streamInfo.streamID);
        }
        object.put("streamIds", streamIds);
        // The input and output lists are replaced on every call, not merged.
        zegoMixStreamConfig.inputStreamList = inputStreamInfoList.toArray(new ZegoMixStreamInfo[0]);
        ZegoMixStreamOutput output = new ZegoMixStreamOutput();
        output.isUrl = true;
        output.target = pushUrl;
        zegoMixStreamConfig.outputList = new ZegoMixStreamOutput[]{output};
        AMSLog.tracker(TAG, "peer", "configRTKtvMixStream_ZegoPlusPeer", "info:" + object);
        return mixStreamId;
    }

    private void enableVideoPlayerStreamer(boolean enable) {
        if (zegoLiveRoom == null) return;

        boolean configSource = false, publishRet = false;

        // Calls that repeat the current state do nothing. The flag changes before publishing,
        // whatever the publish returns.
        if (isVideoPlayerStreamer != enable) {

            isVideoPlayerStreamer = enable;

            ZegoPublishStreamParams zegoPlayStreamParams = new ZegoPublishStreamParams();
            if (enable) {
                setPublishConfig();
                configSource    = zegoLiveRoom.setVideoSource(5, 3, 1);

                setVideoEncodeConfig(1);

                // Channel 1 is the same publish channel used by the accompany stream in
                // startSongPublishing and stopped in stopSongPublishing.
                zegoPlayStreamParams.channelIndex   = 1;
                zegoPlayStreamParams.streamID       = AuxStreamInfo.getVideoFileStreamID(userId, String.valueOf(3));
                zegoPlayStreamParams.streamTitle    = AuxStreamInfo.getVideoFileStreamID(userId, String.valueOf(3));
                zegoPlayStreamParams.roomID         = roomId;
                zegoPlayStreamParams.publishFlag    = 0;

                publishRet  = zegoLiveRoom.startPublishingWithParams(zegoPlayStreamParams);
            }
            else {
                zegoLiveRoom.stopPublishing(1);
            }

            // When disabling, null is passed because no stream is published.
            resetSingleStreamerMcu(enable ? zegoPlayStreamParams.streamID : null);

            AMSLog.tracker(TAG, "peer", "enableVideoPlayerStreamer_ZegoPlusPeer", "enable:" + enable + " configSource:" + configSource + " auxPublish:" + publishRet + " streamId:" + zegoPlayStreamParams.streamID + " objIsEmpty:" + (videoFilePlayer == null));
        }
    }

    private void startSongPublishing(AuxStreamInfo auxStreamInfo) { // 这里是伴唱推流
        // Accompany publishing only runs in scenario 3 and with a live room.
        if (scenario != 3 || zegoLiveRoom == null) {
            return;
        }
        // Set below and cleared only by stopSongPublishing, so a second start is only logged until
        // a stop happens.
        if (accompanyPush) {
            AMSLog.tracker(TAG, "peer", "startSongPublished_ZegoPlusPeer", "roomId:" + roomId);
            return;
        }
        if (null != auxStreamInfo && !TextUtils.isEmpty(auxStreamInfo.id) && auxStreamInfo.type == 1) {
            accompanyPush = true;
            ZegoPublishStreamParams zegoPlayStreamParams = new ZegoPublishStreamParams();
            zegoPlayStreamParams.channelIndex = 1;
            // Both channels go to 64000. stopSongPublishing restores channel 0 to 48000 only when
            // stopAudioScore is true.
            zegoLiveRoom.setAudioBitrate(64000, zegoPlayStreamParams.channelIndex);
            zegoLiveRoom.setAudioBitrate(64000, 0);
            zegoPlayStreamParams.streamID        = AuxStreamInfo.getAccompanyStreamID(userId, auxStreamInfo.id);
            zegoPlayStreamParams.streamTitle     = auxStreamInfo.id;
            zegoPlayStreamParams.roomID          = roomId;
            zegoPlayStreamParams.publishFlag     = 0;
            zegoPlayStreamParams.forceSynchronousNetworkTime = 1;
            ZegoExternalAudioDevice.setAudioSource(1, 2);
            // roomId must be non-null here. Only solo real-time KTV rooms pass the aux extraInfo
            // along.
            if (roomId.contains("sm_solo_rt_ktv")) {
                zegoPlayStreamParams.extraInfo = auxStreamInfo.extraInfo;
            }
            boolean publishRet = zegoLiveRoom.startPublishingWithParams(zegoPlayStreamParams);
            // Alignment is enabled on channel 1 after publishing starts. stopSongPublishing clears
            // it on both channels.
            int     status     = zegoLiveRoom.setStreamAlignmentProperty(1, zegoPlayStreamParams.channelIndex);
            AMSLog.tracker(TAG, "peer", "startSongPublishing_ZegoPlusPeer", "publish:" + publishRet + " status:" + status + " publishId:" + zegoPlayStreamParams.streamID);
        }
    }

    private void stopSongPublishing(boolean stopAudioScore) {
        AMSLog.tracker(TAG, "peer", "stopSongPublishing_ZegoPlusPeer", "auxStreamInfo:" + auxStreamInfo + " objIsEmpty:" + (zegoAudioPreProcess == null) + " objIsEmpty:" + (zegoLiveRoom == null) + " accompanyPush:" + accompanyPush + " stopAudioScore:" + stopAudioScore);
        // Audio scoring is turned off only when all three conditions hold.
        if (shouldHandleAudioScore() && zegoAudioPreProcess != null && stopAudioScore) {
            zegoAudioPreProcess.enableAudioScore(false);
        }
        if (scenario == 3 && zegoLiveRoom != null) {
            if (stopAudioScore) {
                zegoLiveRoom.setAudioBitrate(48000, 0);
            }

            // Clear alignment on both the main (0) and accompany (1) channels before stopping
            // channel 1.
            zegoLiveRoom.setStreamAlignmentProperty(0, 0);
            zegoLiveRoom.setStreamAlignmentProperty(0, 1);
            boolean status = zegoLiveRoom.stopPublishing(1);
            AMSLog.tracker(TAG, "peer", "stopSongPublishing_ZegoPlusPeer", "status=" + status);
            // In solo RT KTV rooms the SEI sender stops and the aux extraInfo is written back as
            // stream extra info. This must run before auxStreamInfo is cleared below.
            if (roomId.contains("sm_solo_rt_ktv") && auxStreamInfo != null && !TextUtils.isEmpty(auxStreamInfo.extraInfo)) {
                stopSeiSender();
                zegoLiveRoom.updateStreamExtraInfo(auxStreamInfo.extraInfo);
            }
            // Reset only happens in scenario 3 with a room. Other cases keep auxStreamInfo and
            // accompanyPush as they were.
            auxStreamInfo = null;
            accompanyPush = false;
        }
    }



    /**
     * Bit 0 is AEC, bit 1 AGC, bit 2 ANS. For example, 5 (binary 101) enables AEC and ANS and
     * disables AGC. INVALID_VALUE leaves the engine untouched.
     */
    private void initGlobal3AByMSConfig() {
        if (zegoLiveRoom != null && global3AEnabled != ConfigManagerQueryEntry.INVALID_VALUE) {
            boolean globalAEC = (global3AEnabled & 1) == 1;
            boolean globalAGC = (global3AEnabled & 2) == 2;
            boolean globalANS = (global3AEnabled & 4) == 4;
            AMSLog.tracker(TAG, "peer", "initGlobal3AByMSConfig_ZegoPlusPeer", "global3AEnabled:" + global3AEnabled + " globalAEC:" + globalAEC + " globalAGC:" + globalAGC + " globalANS:" + globalANS);
            zegoLiveRoom.enableAEC((global3AEnabled & 1) == 1);
            zegoLiveRoom.enableAGC((global3AEnabled & 2) == 2);
            zegoLiveRoom.enableNoiseSuppress((global3AEnabled & 4) == 4);
        }
    }

    /**
     * An unset config (INVALID_VALUE) counts as enabled. The same rule applies to AGC and ANS
     * below.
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

    /**
     * The literal "Video" or "Audio" decides directly. Anything else is parsed as JSON with an
     * isVideo flag. Empty input or a parse failure gives false.
     */
    private boolean checkIsVideo(String extraInfo) {
        boolean isVideo = false;
        if (!TextUtils.isEmpty(extraInfo)) {
            if (extraInfo.equals("Video")) {
                isVideo = true;
            } else if (extraInfo.equals("Audio")) {
                isVideo = false;
            } else {
                try {
                    JSONExtObject info = new JSONExtObject(extraInfo);
                    isVideo = info.getBooleanExt("isVideo");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return isVideo;
    }

    /**
     * Each player is stopped and its callback cleared before the reference is dropped. Nulling the
     * fields makes a repeated call do nothing.
     */
    private void stopResourceMediaPlayer() {
        AMSLog.i(TAG, "stopResourceMediaPlayer");
        if (zegoAccMediaPlayer != null) {
            zegoAccMediaPlayer.stop();
            zegoAccMediaPlayer.setEventWithIndexCallback(null);
            zegoAccMediaPlayer = null;
        }
        if (zegoGuidMediaPlayer != null) {
            zegoGuidMediaPlayer.stop();
            zegoGuidMediaPlayer.setEventWithIndexCallback(null);
            zegoGuidMediaPlayer = null;
        }
        if (zegoEffectMediaPlayer != null) {
            zegoEffectMediaPlayer.stop();
            zegoEffectMediaPlayer.setEventWithIndexCallback(null);
            zegoEffectMediaPlayer = null;
        }
        if (zegoAudioProcessObserver != null) {
            zegoAudioProcessObserver.stopAudioObserver();
            zegoAudioProcessObserver.deleteObserver();
            zegoAudioProcessObserver = null;
        }
        if (zegoMediaPlayerPreProcess != null) {
            zegoMediaPlayerPreProcess.cleanAudioPlayCallbackIndex(0);
            zegoMediaPlayerPreProcess.cleanMediaPlayerFileReaderIndex(0);
            zegoMediaPlayerPreProcess.deleteInstanceId();
            zegoMediaPlayerPreProcess = null;
        }
    }

    /**
     * cloudGameInterface is not nulled, so every call repeats destroyInstance and unInit.
     */
    private void releaseAvResource() {
        AMSLog.tracker(TAG, "peer", "releaseAvResource_ZegoPlusPeer", "objIsEmpty=" + (zegoAudioPreProcess == null));
        if (zegoAudioPreProcess != null) {
            zegoAudioPreProcess.deleteInstanceId();
            zegoAudioPreProcess = null;
        }
        if (cloudGameInterface != null) {
            cloudGameInterface.destroyInstance();
            cloudGameInterface.unInit();
        }
    }

    // Returns false when there is no video side info to send yet
    private boolean sendVideoSei() {
        String seiInfoJson = videoSideInfoHelper.getVideoSideInfoJson();
        // An empty JSON string sends nothing and returns false. A non-empty one returns true even
        // when zegoMediaSideInfo is null and nothing is sent.
        if (seiInfoJson.isEmpty()) {
            return false;
        }
        if (null != zegoMediaSideInfo) {
            byte[] payload = VideoSideInfoHelper.makeSeiPayload(VideoSideInfoHelper.SEI_UUID.SM, seiInfoJson.getBytes());
            // flip() after put() moves the limit to the end of the payload and the position back
            // to 0, so buffer.limit() below equals payload.length. The cast binds the call to
            // Buffer.flip(), which exists on every Java runtime, instead of the ByteBuffer
            // override that newer JDKs add.
            ByteBuffer buffer = ByteBuffer.allocateDirect(payload.length);
            ((Buffer) buffer.put(payload)).flip();
            zegoMediaSideInfo.sendMediaSideInfo(buffer, buffer.limit(), false, 0);
        }
        return true;
    }

    // Returns false when there is no audio side info or sending should stop
    private boolean sendAudioSei() {
        AudioSideInfoHelper.SideSendInfo sideInfo = audioSideInfoHelper.getSideInfo();
        if (null == sideInfo) {
            return false;
        }
        if ((null != zegoMediaSideInfo) && !TextUtils.isEmpty(sideInfo.data)) {
            byte[] payload = sideInfo.data.getBytes();
            // Same put/flip sequence as the video path. The limit becomes the byte length of
            // sideInfo.data.
            ByteBuffer buffer = ByteBuffer.allocateDirect(payload.length);
            ((Buffer) buffer.put(payload)).flip();
            zegoMediaSideInfo.sendMediaSideInfo(buffer, buffer.limit(), false, 0);
        }
        // Data is still sent when isStop is set. Only the return value changes, to false, so the
        // caller can stop sending.
        return !sideInfo.isStop;
    }

    /**
     * Live scenarios carry video SEI, all others carry audio side info.
     */
    private boolean sendSEIData() {
        if (isScenarioLive()) {
            return sendVideoSei();
        }
        return sendAudioSei();
    }

    private void notifyMixedVolume(ArrayList<MediaSideInfoZorroMixVolume.VolumeInfo> streamVolumeInfoList) {
        List<MixStreamVolumeInfo> list = new ArrayList<>();
        for (int i = 0; i < streamVolumeInfoList.size(); i++) {
            int volume = streamVolumeInfoList.get(i).level;
            // The speaking threshold is strict. A level of 1000 is silent and 1001 is speaking.
            boolean isSpeaking = volume > 1000;
            list.add(new MixStreamVolumeInfo(streamVolumeInfoList.get(i).uid, volume, isSpeaking));
        }
        if (peerLiveStreamerListener != null) {
            peerLiveStreamerListener.onPeerMixedAudioVolume(list);
        }
    }
}
