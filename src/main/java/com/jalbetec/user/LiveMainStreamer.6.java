package com.jalbetec.user;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.jalbetec.StreamWindowManager;
import com.jalbetec.controller.SMLiveController;
import com.jalbetec.listener.AccompanyListener;
import com.jalbetec.listener.RoomStreamQosListener;
import com.jalbetec.listener.VideoPlayerPublishListener;
import com.jalbetec.log.AMSLog;
import com.jalbetec.model.AuxStreamInfo;
import com.jalbetec.model.MSConfigInfo;
import com.jalbetec.model.StreamerStreamEngineParameter;
import com.jalbetec.peer.BasePeerInterface;
import com.jalbetec.peer.PeerLiveMultiPkStateListener;
import com.jalbetec.peer.PeerLivePkStateListener;
import com.jalbetec.peer.PeerLiveStreamerListener;
import com.jalbetec.stari.AMSTimeSyncListener;
import com.jalbetec.statistics.StatisticsMainStreamer;
import com.jalbetec.video.VideoRecordingController;
import com.jalbetec.video.encoder.IMediaEncoder;
import com.jalbetec.video.encoder.MediaCodecProfile;
import com.jalbetec.video.encoder.MediaCodecUtils;
import com.jalbetec.video.encoder.OnVideoYuvFrameListener;
import com.jalbetec.video.preview.ICameraPreviewCallback;
import com.lorrenia.stvideosdk.core.common.IVideoEventCallback;
import java.util.ArrayList;
import java.util.Map;

public class LiveMainStreamer extends BaseUser implements LiveMainStreamerInterface, PeerLiveStreamerListener, PeerLivePkStateListener, PeerLiveMultiPkStateListener, IMediaEncoder.VideoFrameEncodeCallback, VideoRecordingController.LiveOnTextureFrameAvailableListener, OnVideoYuvFrameListener, RoomStreamQosListener, IVideoEventCallback, MediaCodecProfile.MediaCodecProfileCallback, ICameraPreviewCallback, AMSTimeSyncListener {
    private ViewGroup rootLayout;
    private StreamerStreamEngineParameter streamerStreamEngineParameter;
    private SMLiveController audioRecordingController;
    private BasePeerInterface basePeer;
    private int connectMode;
    private String streamEngineTarget;
    private boolean isMultiPkStart;
    private MSConfigInfo msConfigInfo;

    @Override
    public boolean setStreamerStreamEngineParameter(StreamerStreamEngineParameter streamerStreamEngineParameter) {
        if (TextUtils.isEmpty(streamerStreamEngineParameter.singleStreamerEngineType)) {
            AMSLog.tracker("LiveMainStreamer", "mainstreamer", "setStreamerStreamEngineParameter", "singleStreamerEngineType isEmpty");
            return false;
        }
        this.streamerStreamEngineParameter = streamerStreamEngineParameter;
        msConfigSetStreamParameter(streamerStreamEngineParameter);

        boolean enableVideoPartMixStream = streamerStreamEngineParameter.mixVideoParameter.enableVideoPartMixStream;

        // Scenario 5 replaces the caller's video size, encoder settings and bitrates with the
        // values from msConfigInfo.multi.mode9, so msConfigInfo must be non-null by this point.
        // The object passed in is changed in place.
        if (streamerStreamEngineParameter.scenario == 5) {
            streamerStreamEngineParameter.videoParameter.width = msConfigInfo.multi.mode9.vidWidth;
            streamerStreamEngineParameter.videoParameter.height = msConfigInfo.multi.mode9.vidHeight;
            streamerStreamEngineParameter.videoParameter.encStrategy = msConfigInfo.multi.mode9.vidEnc;
            streamerStreamEngineParameter.videoParameter.dec = msConfigInfo.multi.mode9.vidDec;
            streamerStreamEngineParameter.videoParameter.bitrateKbps = msConfigInfo.multi.mode9.vidBrKbps;
            // Modes 2 and 3 take the mix canvas size from the config. Mode 4 uses a fixed width of
            // 720 and a grid height. Any other mode keeps the incoming mix size, but the mix
            // bitrate below is still overwritten.
            if (connectMode == 3 || connectMode == 2) {
                streamerStreamEngineParameter.mixVideoParameter.width = msConfigInfo.multi.mode9.vidMixWidth;
                streamerStreamEngineParameter.mixVideoParameter.height = msConfigInfo.multi.mode9.vidMixHeight;
            } else if (connectMode == 4) {
                streamerStreamEngineParameter.mixVideoParameter.width = 720;
                streamerStreamEngineParameter.mixVideoParameter.height = (int) StreamWindowManager.getMcuGrid12Height(enableVideoPartMixStream);
            }
            streamerStreamEngineParameter.mixVideoParameter.bitrateKbps = msConfigInfo.multi.mode9.vidMixBrKbps;
        } else if (streamerStreamEngineParameter.scenario == 1) {
            if (this.connectMode == 5) {
                // The mix canvas holds two private-call tiles side by side. For example, a 360x640
                // tile at index 30 gives a 720x640 mix. This writes through
                // this.streamerStreamEngineParameter, which is the same object stored above.
                StreamWindowManager.CRect privateCallStreamRectByIndex = StreamWindowManager.getPrivateCallStreamRectByIndex(30);
                streamerStreamEngineParameter.mixVideoParameter.width = privateCallStreamRectByIndex.width * 2;
                streamerStreamEngineParameter.mixVideoParameter.height = privateCallStreamRectByIndex.height;
                streamerStreamEngineParameter.mixVideoParameter.bitrateKbps = 1000;
                this.streamerStreamEngineParameter.audioParameter.audioCodec = 3;
                this.streamerStreamEngineParameter.slotIndex = -1;
            } else {
                // Outside connect mode 5, scenario 1 mixes at exactly the single-stream size and
                // bitrate.
                streamerStreamEngineParameter.mixVideoParameter.width = streamerStreamEngineParameter.videoParameter.width;
                streamerStreamEngineParameter.mixVideoParameter.height = streamerStreamEngineParameter.videoParameter.height;
                streamerStreamEngineParameter.mixVideoParameter.bitrateKbps = streamerStreamEngineParameter.videoParameter.bitrateKbps;
            }
        }

        // This runs after the scenario branches, so an audio-only mix always overrides any mix
        // size or bitrate chosen above. Every video dimension and rate is set to 1.
        if (streamerStreamEngineParameter.mixVideoParameter.enableAudioMixStream) {
            streamerStreamEngineParameter.mixVideoParameter.width = 1;
            streamerStreamEngineParameter.mixVideoParameter.height = 1;
            streamerStreamEngineParameter.mixVideoParameter.bitrateKbps = 1;
            streamerStreamEngineParameter.mixVideoParameter.frameRate = 1;
            streamerStreamEngineParameter.videoParameter.frameRate = 1;
        }

        // These widths are read only after all overrides, so they hold the final values.
        mixVideoWidth = streamerStreamEngineParameter.mixVideoParameter.width;
        streamVideoWidth = streamerStreamEngineParameter.videoParameter.width;

        this.streamEngineTarget = this.streamerStreamEngineParameter.singleStreamerEngineType;
        // For zego, bigo and zegoplus, the engine does the encoding and audio capture, and only
        // video capture is external. The earlier isEmpty check guarantees the engine type is
        // non-null here.
        if (streamEngineTarget.equals("zego") || streamEngineTarget.equals("bigo") || streamEngineTarget.equals("zegoplus")) {
            useExternalVideoCapture = true;
            useExternalVideoEncoding = false;
            useExternalAudioCapture = false;
            // zego and zegoplus take texture input for internal encoding, but bigo does not. For
            // other engines this flag keeps its previous value.
            if (streamEngineTarget.equals("zego") || streamEngineTarget.equals("zegoplus")) {
                useInternalVideoEncodingTexture = true;
            } else if (streamEngineTarget.equals("bigo")) {
                useInternalVideoEncodingTexture = false;
            }
        } else {
            // Any other engine type gets capture, encoding and audio all handled outside the
            // engine.
            useExternalVideoCapture = true;
            useExternalVideoEncoding = true;
            useExternalAudioCapture = true;
        }

        // The callback is registered before the async codec check starts, so that check can report
        // its result back to this object.
        MediaCodecProfile.inst().setMediaCodecProfileCallback(this);
        MediaCodecUtils.checkCodecSupportAsync();

        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "setStreamerStreamEngineParameter_LiveMainStreamer", "info=" + streamerStreamEngineParameter.printPushUrl("LiveMainStreamer").printCncPushUrl("LiveMainStreamer").toJsonObject().toString() + ", useExternalVideoCapture=" + useExternalVideoCapture + ", useExternalVideoEncoding=" + useExternalVideoEncoding + ", useExternalAudioCapture=" + useExternalAudioCapture);
        return true;
    }

    /**
     * This is true only when the streamer is neither in a PK nor connecting.
     */
    boolean isSingleStreamerState() {
        return !isPking() && !isConnecting();
    }

    @Override
    public void setStatisticsInfo(Map<String, Object> statisticsData) {
        StatisticsMainStreamer.INSTANCE.setStatisticsInfo(statisticsData);
    }

    @Override
    public StreamerStreamEngineParameter getStreamerStreamEngineParameter() {
        return this.streamerStreamEngineParameter;
    }

    @Override
    public String getStreamEngineType() {
        return currentStreamEngineType;
    }

    @Override
    public String getStreamEngineSDKVersion() {
        if (basePeer != null) {
            return basePeer.getStreamEngineSDKVersion();
        }
        return "";
    }

    @Override
    public void muteLocalAudio(boolean mute) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "muteLocalAudio_LiveMainStreamer", "mute:" + mute + " contextVoiceMuteLocal:" + streamEngineContext.muteLocal + " objIsEmpty:" + (basePeer == null));
        // The mute flag is stored in the context before the peer call, so it is kept even when no
        // peer exists yet.
        streamEngineContext.muteLocal = mute;
        if (basePeer != null) {
            basePeer.muteLocalAudio(mute);
        }
    }

    @Override
    public void muteRemoteAudio(String remoteUserId, boolean mute) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "muteRemoteAudio_LiveMainStreamer", "userId=" + remoteUserId + " mute=" + mute + " isPkStart:" + isPkStart + " remotePkUid:" + remotePkUid + " objIsEmpty=" + (basePeer == null) + " isMultiPkStart=" + isMultiPkStart);
        // An empty uid, or a missing peer, makes this a no-op.
        if (basePeer == null || TextUtils.isEmpty(remoteUserId)) {
            return;
        }

        basePeer.muteRemoteAudio(remoteUserId, mute);

        // Muted multi-PK members are tracked only while a multi-PK is running and the uid belongs
        // to it.
        if (isMultiPkStart && basePeer.getMultiPkRemoteUsers().contains(remoteUserId)) {
            if (mute) {
                multiPkMutedRemoteUids.add(remoteUserId);
            } else {
                multiPkMutedRemoteUids.remove(remoteUserId);
            }
        }

        // The PK-level mute is sent in addition to the plain mute, but only for the current PK
        // opponent or a multi-PK member.
        if ((isPkStart && !TextUtils.isEmpty(remotePkUid) && remoteUserId.equals(remotePkUid)) || (isMultiPkStart && basePeer.getMultiPkRemoteUsers().contains(remoteUserId))) {
            basePeer.setPkMuteRemoteAudio(remoteUserId, mute);
        }
    }

    @Override
    public boolean setRemoteAudioVolume(int volume) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "setRemoteAudioVolume_LiveMainStreamer", "volume=" + volume + " objIsEmpty=" + (basePeer == null));
        // The accepted range is 0 to 200 inclusive. Out-of-range values and a missing peer both
        // return false.
        if (volume < 0 || volume > 200) {
            return false;
        }
        if(basePeer != null) {
            return basePeer.setRemoteAudioVolume(volume);
        }else{
            return false;
        }
    }

    public boolean isEnableSystemEarBackFeature() {
        boolean ret = false;
        if(audioRecordingController != null) {
            ret = audioRecordingController.isEnableSystemEarBackFeature();
        }
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "isEnableSystemEarBackFeature_LiveMainStreamer", "ret:" + ret + " objIsEmpty:"+ (audioRecordingController == null));
        return ret;
    }


    public void setHardwareLatency(int latency) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "setHardwareLatency_LiveMainStreamer", "latency=" + latency + " objIsEmpty=" + (audioRecordingController == null));
        if(audioRecordingController != null) {
            audioRecordingController.setHardwareLatency(latency);
        }
    }

    @Override
    public boolean playAccompany(String accompanyFilePath, String originalAudioFilePath, long startPositionMs) {
        // This overload always repeats and passes no aux stream info.
        return playAccompany(accompanyFilePath, originalAudioFilePath, startPositionMs, true, null);
    }

    @Override
    public boolean playAccompany(String accompanyFilePath, String originalAudioFilePath, long startPositionMs, boolean isRepeat, AuxStreamInfo auxStreamInfo) {
        // accomanyState is 1 after play, 2 after pause and 4 after stop. Pause and resume move
        // only between 1 and 2.
        int previousState = accomanyState;
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "playAccompany_LiveMainStreamer", "startPosition:" + startPositionMs + " accompanyPath=" + accompanyFilePath + " guidePath=" + originalAudioFilePath + " accompanyState=" + previousState + " useExternalAudioCapture=" + useExternalAudioCapture);
        this.streamEngineContext.accompanyPath = accompanyFilePath;
        this.streamEngineContext.guidePath = originalAudioFilePath;
        // The state becomes 1 before dispatch, even when neither the controller nor the peer
        // exists and false is returned.
        this.streamEngineContext.accompanyState = 1;
        this.accomanyState = 1;
        if (useExternalAudioCapture) {
            if (this.audioRecordingController != null) {
                AMSLog.tracker("LiveMainStreamer", "mainstreamer", "playAccompany_LiveMainStreamer_ControllerDoAction", "ControllerDoAction");
                // Stopping first means a second play restarts from startPositionMs instead of
                // layering a new track on the old one.
                this.audioRecordingController.stopAccompany();
                this.audioRecordingController.startAccompany(accompanyFilePath, originalAudioFilePath, startPositionMs);
                return true;
            }
        } else if (basePeer != null) {
            AMSLog.tracker("LiveMainStreamer", "mainstreamer", "playAccompany_LiveMainStreamer_PeerDoAction", "PeerDoAction");
            this.basePeer.stopAccompany();
            this.basePeer.playAccompany(accompanyFilePath, originalAudioFilePath, startPositionMs);
            // The audio dump starts only on the engine-capture path.
            startAudioDumpWithUpload();
            return true;
        }
        return false;
    }

    @Override
    public void stopAccompany() {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "stopAccompany_LiveMainStreamer", "useExternalAudioCapture=" + useExternalAudioCapture);
        // The stopped state is recorded even when no controller or peer exists.
        this.streamEngineContext.accompanyState = 4;
        this.accomanyState = 4;
        if (useExternalAudioCapture) {
            if (this.audioRecordingController != null) {
                AMSLog.tracker("LiveMainStreamer", "mainstreamer", "stopAccompany_LiveMainStreamer_ControllerDoAction", "ControllerDoAction");
                this.audioRecordingController.stopAccompany();
                return;
            }
            return;
        }
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "stopAccompany_LiveMainStreamer_PeerDoAction", "PeerDoAction");
        if (this.basePeer != null) {
            this.basePeer.stopAccompany();
        }
        // This runs on the engine-capture path even without a peer, which mirrors the dump started
        // in playAccompany.
        stopAudioDumpWithUpload();
    }

    @Override
    public void pauseAccompany() {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "pauseAccompany_LiveMainStreamer", "useExternalAudioCapture=" + useExternalAudioCapture + ", accomanyState=" + accomanyState);
        int state = this.accomanyState;
        // A pause is ignored unless the state is 1. Only this field changes here;
        // streamEngineContext.accompanyState keeps its value.
        if (state != 1) {
            return;
        }
        this.accomanyState = 2;
        if (useExternalAudioCapture) {
            if (this.audioRecordingController != null) {
                this.audioRecordingController.pauseAccompany();
                return;
            }
            return;
        }
        if (this.basePeer != null) {
            this.basePeer.pauseAccompany();
        }
    }

    @Override
    public void resumeAccompany() {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "resumeAccompany_LiveMainStreamer", "useExternalAudioCapture=" + useExternalAudioCapture + ", accomanyState=" + accomanyState);
        int state = this.accomanyState;
        // A resume is ignored unless the state is 2 (paused).
        if (state != 2) {
            return;
        }
        this.accomanyState = 1;
        if (useExternalAudioCapture) {
            if (this.audioRecordingController != null) {
                this.audioRecordingController.resumeAccompany();
                return;
            }
            return;
        }
        if (this.basePeer != null) {
            this.basePeer.resumeAccompany();
        }
    }

    @Override
    public long getAccompanyPosition() {
        long displayPosition;
        if (useExternalAudioCapture) {
            if (this.audioRecordingController != null) {
                displayPosition = this.audioRecordingController.getDisplayPosition();
            } else {
                displayPosition = -1;
            }
        } else if (this.basePeer != null) {
            displayPosition = this.basePeer.getAccompanyPosition();
        } else {
            displayPosition = -1;
        }
        // A position of 0 and an unavailable source both come back as -1, so callers cannot tell
        // "at start" from "no player".
        if (displayPosition == 0) {
            return -1;
        }
        return displayPosition;
    }

    @Override
    public long getNativeAccompanyPosition() {
        long nativeDisplayPosition;
        if (useExternalAudioCapture) {
            if (this.audioRecordingController != null) {
                nativeDisplayPosition = this.audioRecordingController.getNativeDisplayPosition();
            } else {
                nativeDisplayPosition = -1;
            }
        } else if (this.basePeer != null) {
            // On the engine-capture path, the native position is the same value that
            // getAccompanyPosition reads.
            nativeDisplayPosition = this.basePeer.getAccompanyPosition();
        } else {
            nativeDisplayPosition = -1;
        }
        // As in getAccompanyPosition, a position of 0 is reported as -1.
        if (nativeDisplayPosition == 0) {
            return -1;
        }
        return nativeDisplayPosition;
    }

    @Override
    public void setAccompanyPosition(long accompanyPosition) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "setAccompanyPosition_LiveMainStreamer", "accompanyPosition=" + accompanyPosition + ", useExternalAudioCapture=" + useExternalAudioCapture);
        if (useExternalAudioCapture) {
            audioRecordingController.setDisplayPosition(accompanyPosition);
        } else if (basePeer != null) {
            basePeer.setAccompanyPosition(accompanyPosition);
        }
    }

    private int accomanyState;
    private AccompanyListener liveAccompanyListener;

    @Override
    public void setAccompanyStateListener(AccompanyListener accompanyStateListener) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "setAccompanyStateListener_LiveMainStreamer", "objIsEmpty=" + (accompanyStateListener == null));
        liveAccompanyListener = accompanyStateListener;
    }

    private int mixVideoWidth, streamVideoWidth;

    private VideoPlayerPublishListener videoPlayerPublishListener;

    @Override
    public void setVideoPlayerPublishListener(VideoPlayerPublishListener videoPlayerPublishListener) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "setVideoPlayerPublishListener_LiveMainStreamer", "objIsEmpty:" + (videoPlayerPublishListener == null));
        this.videoPlayerPublishListener = videoPlayerPublishListener;
    }

    private StreamWindowManager streamWindowManager;

    @Override
    public SurfaceView resetStreamerView(String uid) {
        SurfaceView view = null;
        if (streamWindowManager == null || TextUtils.isEmpty(uid)) {
            return null;
        }

        final StreamWindowManager.SubWindowModel mLastSubWindowModel = streamWindowManager.getSubWindowByUID(uid);
        if (mLastSubWindowModel != null && mLastSubWindowModel.surfaceView != null) {
            view = mLastSubWindowModel.surfaceView;
            if (rootLayout != null) {
                rootLayout.removeView(view);
            }
        }

        return view;
    }

    private String currentStreamEngineType;

    private String remotePkUid;
    private boolean isPkStart;
    private ArrayList<String> multiPkMutedRemoteUids;

    @Override
    public void setVoiceMute(boolean mute) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "setVoiceMute_LiveMainStreamer", "mute:" + mute + " contextVoiceVolume:" + streamEngineContext.voiceVolume + " useExternalAudioCapture:" + useExternalAudioCapture + " contextVoiceMuteVoice:" + streamEngineContext.muteVoice + " audioRecordIsEmpty:" + (audioRecordingController == null) + " peerIsEmpty:" + (basePeer == null));

        // Like muteLocal, the flag is stored before dispatch so it is kept without a controller or
        // peer.
        streamEngineContext.muteVoice = mute;

        if (useExternalAudioCapture) {
            if (audioRecordingController != null) {
                audioRecordingController.setVoiceMute(mute);
            }
        } else if (basePeer != null) {
            // On the engine path, mute is done with volume 0. Unmuting restores the stored voice
            // volume after applyVocalVolumeGain.
            int volume = mute ? 0 : applyVocalVolumeGain(streamEngineContext.voiceVolume);
            basePeer.setVoiceVolume(volume);
        }

    }

    private boolean enableANS;

    @Override
    public void enableAudioNS(boolean enable) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "enableAudioNS_LiveMainStreamer", "isEnterRoom:" + isEnterRoom + " enable:" + enable + " peerIsEmpty:" + (basePeer == null));
        // The setting is kept in enableANS even when there is no peer to apply it to yet.
        this.enableANS = enable;

        if (this.basePeer != null) {
            basePeer.enableANS(enable);
        }
    }
}
