package com.jalbetec.user;
import com.jalbetec.audio.engine.IAudioEngine;
import com.jalbetec.controller.ConfigManagerQueryEntry;
import com.jalbetec.controller.SMLiveController;
import com.jalbetec.listener.LiveStreamerListener;
import com.jalbetec.listener.RoomStreamQosListener;
import com.jalbetec.listener.StreamEngineSwitchListener;
import com.jalbetec.log.AMSLog;
import com.jalbetec.model.MSConfigInfo;
import com.jalbetec.model.StreamerStreamEngineParameter;
import com.jalbetec.model.VideoParameter;
import com.jalbetec.peer.BasePeerInterface;
import com.jalbetec.peer.PeerLiveMultiPkStateListener;
import com.jalbetec.peer.PeerLivePkStateListener;
import com.jalbetec.peer.PeerLiveStreamerListener;
import com.jalbetec.stari.AMSTimeSyncListener;
import com.jalbetec.stari.InitTen264Callback;
import com.jalbetec.statistics.StatisticsMainStreamer;
import com.jalbetec.utils.StreamContext;
import com.jalbetec.video.VideoRecordingController;
import com.jalbetec.video.encoder.IMediaEncoder;
import com.jalbetec.video.encoder.MediaCodecProfile;
import com.jalbetec.video.encoder.OnVideoYuvFrameListener;
import com.jalbetec.video.preview.ICameraPreviewCallback;
import com.lorrenia.stvideosdk.core.common.IVideoEventCallback;
import java.util.ArrayList;
import java.util.List;

/**
 * Main streamer that owns the peer and the local audio and video engines, and carries encoder,
 * capture and accompaniment state across a switch of stream engine.
 */
public class LiveMainStreamer extends BaseUser implements LiveMainStreamerInterface,
        PeerLiveStreamerListener, PeerLivePkStateListener, PeerLiveMultiPkStateListener,
        IMediaEncoder.VideoFrameEncodeCallback, VideoRecordingController.LiveOnTextureFrameAvailableListener,
        OnVideoYuvFrameListener, RoomStreamQosListener, IVideoEventCallback, MediaCodecProfile.MediaCodecProfileCallback, ICameraPreviewCallback, AMSTimeSyncListener {

    private BasePeerInterface basePeer;
    private LiveStreamerListener liveStreamerListener;

    /* stream */
    private int connectMode;

    private String streamEngineTarget;
    private StreamerStreamEngineParameter streamerStreamEngineParameter;

    /**
     * Video transition code set by decideAvEngineSwitchState: 0 no change, 1 or 2 external
     * encoding to SDK encoding (texture or not), 3 or 4 SDK encoding (texture or not) to external,
     * 5 SDK non-texture to texture, 6 SDK texture to non-texture.
     */
    private int videoEngineSwitch;
    /**
     * Audio transition code: 0 external capture before and after, 1 external to SDK, 2 SDK to
     * external, 3 SDK before and after.
     */
    private int audioEngineSwitch;

    private int accomanyState;

    private SMLiveController audioRecordingController;
    
    private VideoParameter videoParameter;

    private boolean currentStreamEngineValid;
    private boolean isUserRetrying;

    private boolean isSwitchingStreamEngine;

    private MSConfigInfo msConfigInfo;

    // audio enable aec
    private int enableAEC;
    private boolean enableAudioDumpUpload;

    private int streamEngineSwitchRequestRetry;
    private StreamEngineSwitchListener streamEngineSwitchListener;

    /**
     * Entry point for a stream-engine switch toward streamEngineTarget, limited by a retry
     * counter.
     */
    private void startStreamEngineSwitch() {
        AMSLog.tracker(LiveMainStreamer.class.getSimpleName(), "mainstreamer", "startStreamEngineSwitch_LiveMainStreamer", "retryCount=" + streamEngineSwitchRequestRetry + ", objIsEmpty=" + (streamEngineSwitchListener == null)
                + ", reusePushUrl=" + streamerStreamEngineParameter.reusePushUrl);

        // Gives up on the seventh non-reusing attempt: the counter passes 0 through 5, and the
        // call that finds 6 reports failure.
        if (streamEngineSwitchRequestRetry > 5) {
            streamEngineSwitchRequestRetry = 0;
            if (streamEngineSwitchListener != null) {

                AMSLog.tracker(LiveMainStreamer.class.getSimpleName(), "mainstreamer", "switchStreamEngine_Error_LiveMainStreamer", "toStreamEngine=" + streamEngineTarget
                        + ", info=" + "getNewLiveStreamInfo_retry_max");

                // The listener is cleared after this call so a failure is reported at most once.
                streamEngineSwitchListener.onStreamEngineSwitch(false, streamEngineTarget, "getNewLiveStreamInfo_retry_max");
                streamEngineSwitchListener = null;
            }
            isSwitchingStreamEngine = false;

            // "unknown" falls into the fully external branch of decideAvEngineSwitchState if a
            // switch is later evaluated.
            streamEngineTarget = "unknown";
            return;
        }


        showToast("正在切流到 " + streamEngineTarget + " reusePushUrl: " + streamerStreamEngineParameter.reusePushUrl);

        // Reusing the push URL stops the engine right away without counting a retry; otherwise
        // only the counter moves.
        if (streamerStreamEngineParameter.reusePushUrl) {
            stopStreamEngine();

        } else {
            // increase retry count
            ++streamEngineSwitchRequestRetry;
        }
    }

    /**
     * Order matters: listeners are told first, QoS checking stops, switch codes are computed,
     * context is saved, then the peer stops.
     */
    private void stopStreamEngine() {
        AMSLog.tracker(LiveMainStreamer.class.getSimpleName(), "mainstreamer", "stopStreamEngine_LiveMainStreamer",
                "streamEngineTarget=" + streamEngineTarget + " currentStreamEngineValid=" + currentStreamEngineValid + " isUserRetrying:" + isUserRetrying);

        if (liveStreamerListener != null) {
            liveStreamerListener.onPreStopPublish();
        }

        performQosChecker(false);

        // 判断音视频切流状态
        decideAvEngineSwitchState();

        // Context is saved only for a live engine or a user retry; the switch codes are still
        // updated either way, so resume relies on the saved values being present.
        if (currentStreamEngineValid || isUserRetrying) {

            saveStreamEngineSwitchContext();
        }
        // The peer is stopped last because saving the context reads the accompany position from
        // basePeer.
        stopPeer();
    }

    private void decideAvEngineSwitchState() {
        AMSLog.tracker(LiveMainStreamer.class.getSimpleName(), "mainstreamer", "decideAvEngineSwitchState_LiveMainStreamer", "streamEngineTarget=" + streamEngineTarget);

        // Snapshot the previous encoding and capture flags before they are overwritten below; the
        // switch codes are derived by comparing old against new.
        boolean lastUseExternalVideoEncoding  = useExternalVideoEncoding;
        boolean lastUseExternalAudioCapture   = useExternalAudioCapture;
        boolean lastUseHwTextureVideoEncoding = useInternalVideoEncodingTexture;
        // zego, zegoplus and bigo take over encoding and audio capture while video capture stays
        // external; any other target, including "unknown", gets fully external capture and
        // encoding.
        if (streamEngineTarget.equals("zego") || streamEngineTarget.equals("bigo") || streamEngineTarget.equals("zegoplus")) {
            useExternalVideoCapture = true;
            useExternalVideoEncoding = false;
            useExternalAudioCapture = false;

            if (streamEngineTarget.equals("zego") || streamEngineTarget.equals("zegoplus")) {
                useInternalVideoEncodingTexture = true;
            } else if (streamEngineTarget.equals("bigo")) {
                useInternalVideoEncodingTexture = false;
            }

        } else {
            // The texture flag is left as it was here, so a later switch back to an SDK target
            // compares against the last SDK choice.
            useExternalVideoCapture = true;
            useExternalVideoEncoding = true;
            useExternalAudioCapture = true;
        }

        /*
         *  1. video
         */
        if (lastUseExternalVideoEncoding == useExternalVideoEncoding) {
            if (useExternalVideoEncoding) {
                videoEngineSwitch = 0;

            } else {
                // 前后均为内部编码
                if (lastUseHwTextureVideoEncoding && !useInternalVideoEncodingTexture) {
                    videoEngineSwitch = 6;

                } else if (!lastUseHwTextureVideoEncoding && useInternalVideoEncodingTexture) {
                    videoEngineSwitch = 5;

                } else {
                    videoEngineSwitch = 0;
                }
            }

        } else if (lastUseExternalVideoEncoding && !useExternalVideoEncoding) {
            // streamEngine: sdk
            if (useInternalVideoEncodingTexture) {
                videoEngineSwitch = 1;

            } else {
                videoEngineSwitch = 2;
            }

        } else if (!lastUseExternalVideoEncoding && useExternalVideoEncoding) {
            if (lastUseHwTextureVideoEncoding) {
                videoEngineSwitch = 3;

            } else {
                videoEngineSwitch = 4;
            }
        }

        /*
         *  2. audio
         */
        if (lastUseExternalAudioCapture && useExternalAudioCapture) {
            audioEngineSwitch = 0;

        } else if (lastUseExternalAudioCapture && !useExternalAudioCapture) {
            audioEngineSwitch = 1;

        } else if (!lastUseExternalAudioCapture && useExternalAudioCapture) {
            audioEngineSwitch = 2;

        } else if (!lastUseExternalAudioCapture && !useExternalAudioCapture) {
            audioEngineSwitch = 3;
        }

        AMSLog.tracker(LiveMainStreamer.class.getSimpleName(), "mainstreamer", "decideAvEngineSwitchState_LiveMainStreamer_res", "videoEngineSwitch=" + videoEngineSwitch
                + ", audioEngineSwitch=" + audioEngineSwitch);
    }

    /**
     * Stores the accompaniment state and position for the outgoing engine, then stops whichever
     * local engine the new target replaces.
     */
    private void saveStreamEngineSwitchContext() {
        AMSLog.tracker(LiveMainStreamer.class.getSimpleName(), "mainstreamer", "saveStreamEngineSwitchContext_LiveMainStreamer", "videoEngineSwitch=" + videoEngineSwitch
                + ", audioEngineSwitch=" + audioEngineSwitch + ", accomanyState=" + accomanyState);

        // save audio
        switch (audioEngineSwitch) {
            case 0:
                if (audioRecordingController != null) {
                    audioRecordingController.setPushStreamType(0, null);
                }
                break;

            // The outgoing capture was the SDK's, so the position is taken from the peer.
            case 2:
                streamEngineContext.accompanyState = accomanyState;
                streamEngineContext.accompanyPosition = basePeer.getAccompanyPosition();
                // State 6 is written after the old state is copied into the context, so resume
                // sees the pre-switch value.
                accomanyState = 6;
                break;

            // Audio was captured externally until now, so the position comes from
            // audioRecordingController, and that engine is stopped only after the position is
            // read.
            case 1:
                streamEngineContext.accompanyState = accomanyState;
                streamEngineContext.accompanyPosition = audioRecordingController.getDisplayPosition();
                accomanyState = 6;

                stopAudioEngine();
                break;

            case 3:
                streamEngineContext.accompanyState = accomanyState;
                streamEngineContext.accompanyPosition = basePeer.getAccompanyPosition();
                accomanyState = 6;
                break;
        }

        // Only a move from external to SDK encoding stops the local video engine; every other code
        // keeps it running until resume.
        switch (videoEngineSwitch) {
            case 1:
            case 2:
                stopVideoEngine();
                break;
        }

        AMSLog.tracker(LiveMainStreamer.class.getSimpleName(), "mainstreamer", "saveStreamEngineSwitchContext_LiveMainStreamer_res",
                "info=" + streamEngineContext.toJsonObject().toString());
    }

    /**
     * Restarts video and audio on streamEngineTarget according to the switch codes and restores
     * the saved accompaniment, mute, volume and effect settings.
     */
    private void streamEngineContextResume() {
        AMSLog.tracker(LiveMainStreamer.class.getSimpleName(), "mainstreamer", "streamEngineContextResume_LiveMainStreamer", "videoEngineSwitch=" + videoEngineSwitch
                + ", audioEngineSwitch=" + audioEngineSwitch + ", accomanyState=" + streamEngineContext.accompanyState);

        // resume video
        switch (videoEngineSwitch) {
            case 6:
                startVideoEngine(streamEngineTarget);
                break;

            case 5:
                startVideoEngine(streamEngineTarget);
                break;

            case 1:
                startVideoEngine(streamEngineTarget);
                break;

            case 2:
                startVideoEngine(streamEngineTarget);
                break;

            case 4:
                startVideoEngine(streamEngineTarget);
                break;

            case 3:
                startVideoEngine(streamEngineTarget);
                break;
        }

        // resume audio; accompany state 1: playing, 2: paused
        switch (audioEngineSwitch) {
            // Capture stays external, so only the native audio stream is reconfigured, and voice
            // effects are reapplied once the processor reports the change.
            case 0:
                configNativeAudioStream(streamEngineTarget, new IAudioEngine.AudioProcessorObserver(){
                    @Override
                    public void onChanged() {
                        setVoiceEffectContextResume();
                    }
                });
                break;

            // The local audio engine must be running before the accompaniment and volumes are
            // reapplied.
            case 2:
                startAudioEngine(streamEngineTarget);
                if (streamEngineContext.accompanyState == 1) {
                    playAccompany(streamEngineContext.accompanyPath, streamEngineContext.guidePath, streamEngineContext.accompanyPosition);

                } else if (streamEngineContext.accompanyState == 2) {
                    // A paused track is started at the saved position and then paused, so the
                    // position is restored along with the paused state.
                    playAccompany(streamEngineContext.accompanyPath, streamEngineContext.guidePath, streamEngineContext.accompanyPosition);
                    pauseAccompany();
                }

                muteLocalAudio(streamEngineContext.muteLocal);
                setVoiceMute(streamEngineContext.muteVoice);
                setAccompanyVolume(streamEngineContext.accompanyVolume);
                setVoiceVolume(streamEngineContext.voiceVolume);
                setGuideVolume(streamEngineContext.guideVolume);

                setVoiceEffectContextResume();
                enableVoiceBackToHeadphone(streamEngineContext.enableVoicebackToHeadphone);
                break;

            case 1:
                if (streamEngineContext.accompanyState == 1) {
                    playAccompany(streamEngineContext.accompanyPath, streamEngineContext.guidePath, streamEngineContext.accompanyPosition);

                } else if (streamEngineContext.accompanyState == 2) {
                    playAccompany(streamEngineContext.accompanyPath, streamEngineContext.guidePath, streamEngineContext.accompanyPosition);
                    pauseAccompany();
                }

                muteLocalAudio(streamEngineContext.muteLocal);
                setVoiceMute(streamEngineContext.muteVoice);
                setAccompanyVolume(streamEngineContext.accompanyVolume);
                setVoiceVolume(streamEngineContext.voiceVolume);
                setGuideVolume(streamEngineContext.guideVolume);

                setVoiceEffectContextResume();
                enableVoiceBackToHeadphone(streamEngineContext.enableVoicebackToHeadphone);
                break;

            case 3:
                if (streamEngineContext.accompanyState == 1) {
                    playAccompany(streamEngineContext.accompanyPath, streamEngineContext.guidePath, streamEngineContext.accompanyPosition);

                } else if (streamEngineContext.accompanyState == 2) {
                    playAccompany(streamEngineContext.accompanyPath, streamEngineContext.guidePath, streamEngineContext.accompanyPosition);
                    pauseAccompany();
                }

                setAccompanyVolume(streamEngineContext.accompanyVolume);
                muteLocalAudio(streamEngineContext.muteLocal);
                setVoiceMute(streamEngineContext.muteVoice);
                setVoiceVolume(streamEngineContext.voiceVolume);
                setGuideVolume(streamEngineContext.guideVolume);

                setVoiceEffectContextResume();
                enableVoiceBackToHeadphone(streamEngineContext.enableVoicebackToHeadphone);
                break;
        }

        // reset state
        videoEngineSwitch = 0;
        // Codes are cleared so a second resume without a new switch does nothing.
        audioEngineSwitch = 0;

        AMSLog.tracker(LiveMainStreamer.class.getSimpleName(), "mainstreamer", "streamEngineContextResume_LiveMainStreamer_res",
                "info=" + streamEngineContext.toJsonObject().toString());
    }

    /**
     * Builds SD and HD video parameters, game mix and audio settings from the server config into
     * the given parameter object, mutating it in place.
     */
    private void msConfigSetStreamParameter(StreamerStreamEngineParameter streamerStreamEngineParameter) {
        AMSLog.tracker(LiveMainStreamer.class.getSimpleName(), "mainstreamer", "msConfigSetStreamParameter_LiveMainStreamer", "json:" + streamerStreamEngineParameter.msConfig
                        + " connectMode:" + connectMode);
        // connectMode 5 passes 3 to MSConfigInfo, every other mode passes 1.
        msConfigInfo = new MSConfigInfo(streamerStreamEngineParameter.msConfig, connectMode == 5 ? 3 : 1);

        // save video capture size
        saveVideoCaptureSize(msConfigInfo.solo.vidCapWidth, msConfigInfo.solo.vidCapHeight);

        AMSLog.d(LiveMainStreamer.class.getSimpleName(), "msConfigSetStreamParameter_obj:" + msConfigInfo);

        VideoParameter parameter = new VideoParameter();
        parameter.width = msConfigInfo.solo.vidSdWidth;
        parameter.height = msConfigInfo.solo.vidSdHeight;
        parameter.bitrateKbps = msConfigInfo.solo.vidSdBrKbps;
        parameter.encStrategy = msConfigInfo.solo.vidSdEnc;

        // 硬编码参数
        parameter.bitrateMinPercent = msConfigInfo.solo.vidMinBrPercent;
        parameter.encBitrateMode = msConfigInfo.solo.vidHwEncBrMode;

        // 软编码编码速度
        parameter.encMode = msConfigInfo.solo.vidSwEncMode;

        // vid HD params
        parameter.vidHdWidth = msConfigInfo.solo.vidHdWidth;
        parameter.vidHdHeight = msConfigInfo.solo.vidHdHeight;
        parameter.vidHdAvailable = msConfigInfo.solo.vidHdAvailable;
        parameter.vidEnableSdByDefault = msConfigInfo.solo.vidEnableSdByDefault;

        // decoder
        parameter.dec = msConfigInfo.solo.vidSdDec;

        // These data-source fields are read from the incoming videoParameter before it is replaced
        // further down, so this copy has to stay above that assignment.
        parameter.enableVideoEncDataSourceServerCfg = streamerStreamEngineParameter.videoParameter.enableVideoEncDataSourceServerCfg;
        parameter.videoHwEncodeDataSource = streamerStreamEngineParameter.videoParameter.videoHwEncodeDataSource;

        parameter.videoSoftEncodeDataSource = streamerStreamEngineParameter.videoParameter.videoSoftEncodeDataSource;


        // Same fields as the SD set, except size, bitrate, encode strategy and decoder, which come
        // from the HD config.
        VideoParameter hdVideoParameter = new VideoParameter();
        hdVideoParameter.width = msConfigInfo.solo.vidHdWidth;
        hdVideoParameter.height = msConfigInfo.solo.vidHdHeight;
        hdVideoParameter.bitrateKbps = msConfigInfo.solo.vidHdBrKbps;
        hdVideoParameter.encStrategy = msConfigInfo.solo.vidHdEnc;

        // 硬编码参数
        hdVideoParameter.bitrateMinPercent = msConfigInfo.solo.vidMinBrPercent;
        hdVideoParameter.encBitrateMode = msConfigInfo.solo.vidHwEncBrMode;

        // 软编码编码速度
        hdVideoParameter.encMode = msConfigInfo.solo.vidSwEncMode;

        // vid HD params
        hdVideoParameter.vidHdWidth = msConfigInfo.solo.vidHdWidth;
        hdVideoParameter.vidHdHeight = msConfigInfo.solo.vidHdHeight;
        hdVideoParameter.vidHdAvailable = msConfigInfo.solo.vidHdAvailable;
        hdVideoParameter.vidEnableSdByDefault = msConfigInfo.solo.vidEnableSdByDefault;

        // decoder
        hdVideoParameter.dec = msConfigInfo.solo.vidHdDec;

        hdVideoParameter.enableVideoEncDataSourceServerCfg = streamerStreamEngineParameter.videoParameter.enableVideoEncDataSourceServerCfg;
        hdVideoParameter.videoHwEncodeDataSource = streamerStreamEngineParameter.videoParameter.videoHwEncodeDataSource;
        hdVideoParameter.videoSoftEncodeDataSource = streamerStreamEngineParameter.videoParameter.videoSoftEncodeDataSource;

        // encoder manufacturer
        parameter.videoEncoderManufacturer = msConfigInfo.solo.vidEncoderManufacturer;
        hdVideoParameter.videoEncoderManufacturer = msConfigInfo.solo.vidEncoderManufacturer;

        // connectMode 5: 由配置决定是否使用高清
        if (connectMode == 5) {
            // In mode 5 the config's HD availability overrides whatever useHdVideo the caller set.
            streamerStreamEngineParameter.useHdVideo = msConfigInfo.solo.vidHdAvailable;
        }
        List<VideoParameter> videoParams = new ArrayList<>();
        // HD gives optional parameters [HD, SD] with HD primary; otherwise the optional array is
        // empty and SD is primary.
        if (streamerStreamEngineParameter.useHdVideo) {
            videoParams.add(hdVideoParameter);
            videoParams.add(parameter);
            streamerStreamEngineParameter.videoParameter = hdVideoParameter;
        } else {
            streamerStreamEngineParameter.videoParameter = parameter;
        }

        // 多路视频流
        streamerStreamEngineParameter.optionalVideoParameters = videoParams.toArray(new VideoParameter[0]);
        streamerStreamEngineParameter.videoEnhance = msConfigInfo.solo.vidCloudEnhance;

        streamerStreamEngineParameter.audioParameter.audioBitrateKbps = msConfigInfo.solo.audBrKbps;
        streamerStreamEngineParameter.audioMode = msConfigInfo.solo.audMode;
        // Set after the primary is chosen, so only the primary gets the keyframe interval; with HD
        // on, the SD entry in the optional list keeps its default.
        streamerStreamEngineParameter.videoParameter.keyframeInterval = msConfigInfo.solo.vidKeyframeInterval;

        streamerStreamEngineParameter.mixGameParameter.width = msConfigInfo.game.vidWidth;
        streamerStreamEngineParameter.mixGameParameter.height = msConfigInfo.game.vidHeight;
        streamerStreamEngineParameter.mixGameParameter.bitrateKbps = msConfigInfo.game.vidBrKbps;
        streamerStreamEngineParameter.mixGameParameter.frameRate = msConfigInfo.game.vidFps;

        // audio enable aec
        enableAEC = msConfigInfo.solo.audEnableAEC;
        enableAudioDumpUpload = msConfigInfo.solo.audEnableDumpUpload == 1;
        // Encoder manufacturer 2 needs Ten264 authorization; the result is reported on the handler
        // thread, with a null error counted as 1 and any message as 0.
        if (streamerStreamEngineParameter.videoParameter.videoEncoderManufacturer == 2) {
            StreamContext.getInstance().authorizeTen264(new InitTen264Callback() {
                @Override
                public void onInitTen264(String errorMsg) {
                    AMSLog.tracker(LiveMainStreamer.class.getSimpleName(), "mainstreamer", "authorizeTen264_LiveMainStreamer", "onInitTen264 error:" + errorMsg);
                    handler.post(() -> StatisticsMainStreamer.INSTANCE.onCodecAuthorize(2,
                            errorMsg == null ? 1 : 0));
                }
            });
        }

        // INVALID_VALUE also enables loopback AEC, so only a value other than 1 or INVALID_VALUE
        // turns it off.
        streamerStreamEngineParameter.audioParameter.enableAudioLoopbackAEC = (msConfigInfo.solo.audEnableLoopbackAEC == 1 || msConfigInfo.solo.audEnableLoopbackAEC == ConfigManagerQueryEntry.INVALID_VALUE);
    }

}
