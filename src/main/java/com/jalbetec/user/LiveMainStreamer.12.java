package com.jalbetec.user;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.jalbetec.audio.AmsSystemAudioInfo;
import com.jalbetec.audio.engine.IAudioEngine;
import com.jalbetec.controller.SMLiveController;
import com.jalbetec.listener.AccompanyListener;
import com.jalbetec.listener.LivePkListener;
import com.jalbetec.listener.RoomStreamQosListener;
import com.jalbetec.log.AMSLog;
import com.jalbetec.model.MSConfigInfo;
import com.jalbetec.model.StreamerStreamEngineParameter;
import com.jalbetec.model.VideoParameter;
import com.jalbetec.peer.BasePeerInterface;
import com.jalbetec.peer.PeerLiveMultiPkStateListener;
import com.jalbetec.peer.PeerLivePkStateListener;
import com.jalbetec.peer.PeerLiveStreamerListener;
import com.jalbetec.stari.AMSTimeSyncListener;
import com.jalbetec.statistics.StatisticsMainStreamer;
import com.jalbetec.utils.AMS;
import com.jalbetec.utils.AudioDeviceUtils;
import com.jalbetec.video.VideoRecordingController;
import com.jalbetec.video.encoder.IMediaEncoder;
import com.jalbetec.video.encoder.MediaCodecBaseEncoder;
import com.jalbetec.video.encoder.MediaCodecProfile;
import com.jalbetec.video.encoder.OnVideoYuvFrameListener;
import com.jalbetec.video.preview.ICameraPreviewCallback;
import com.lorrenia.starmaker.utils.BluetoothUtils;
import com.lorrenia.stvideosdk.core.common.IVideoEventCallback;
import com.lorrenia.stvideosdk.core.encoder.EncoderConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main streamer user. It feeds captured audio from SMLiveController and video from
 * VideoRecordingController to the peer engine, and relays PK, accompaniment and encoder events to
 * the app listeners.
 */
public class LiveMainStreamer extends BaseUser implements
        LiveMainStreamerInterface, PeerLiveStreamerListener
        , PeerLivePkStateListener, PeerLiveMultiPkStateListener
        , IMediaEncoder.VideoFrameEncodeCallback
        , VideoRecordingController.LiveOnTextureFrameAvailableListener
        , OnVideoYuvFrameListener
        , RoomStreamQosListener
        , IVideoEventCallback
        , MediaCodecProfile.MediaCodecProfileCallback
        , ICameraPreviewCallback
        , AMSTimeSyncListener {

    private SMLiveController audioRecordingController;
    private VideoRecordingController videoRecordingController;

    private BasePeerInterface basePeer;


    private int latencyAdjust;
    private int enableNativeAccompanyPos;
    private AccompanyListener liveAccompanyListener;
    private LivePkListener livePkListener;

    // 是否正在切换推流器
    private boolean isSwitchingStreamEngine;

    private boolean headphoneIsPlugIn;

    private boolean enableChatHandlerThread;
    private boolean enableAudioBufferQos;

    //推流类型
    private String currentStreamEngineType;
    private String streamEngineTarget;

    private String remotePkUid;
    private boolean abortPk;
    private int accomanyState;

    // 安全牧场-鉴黄开关
    private boolean safeReviewEnable;

    private SurfaceView remotePkSurfaceView;
    private SurfaceView localPkSurfaceView;
    private ViewGroup rootLayout;

    private EncoderConfig encoderConfig;
    private StreamerStreamEngineParameter streamerStreamEngineParameter;
    private MSConfigInfo msConfigInfo;

    // 系统音频信息
    private AmsSystemAudioInfo systemAudioInfo;

    // 记录native编码场景
    private int curVideoEngineEncodeType;

    /**
     * Last audio codec config received from the encoder, kept alongside the copy sent to the peer.
     */
    private byte[] audioSpecificCache;

    @Override
    public void onPkStart(String uid, String remoteUid, SurfaceView objSurfaceView) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onPkStart_LiveMainStreamer", "uid=" + uid +
                ", remoteUid=" + remoteUid + ", objIsEmpty=" + (objSurfaceView == null));
        if (basePeer != null) {
            basePeer.muteRemoteAudio(remoteUid, true);
        }
        StatisticsMainStreamer.INSTANCE.onPK(basePeer, "ready", "");
        // This check only logs. The new remote view replaces the reference and is added either
        // way.
        if (!TextUtils.isEmpty(remoteUid) && !TextUtils.isEmpty(remotePkUid)
                && remoteUid.equals(remotePkUid) && remotePkSurfaceView != null) {
            AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onPkStart_error_LiveMainStreamer", "pk_view error");
        }
        remotePkSurfaceView = objSurfaceView;
        rootLayout.addView(objSurfaceView);

        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onPkStart_LiveMainStreamer_callback"
                , "callback objIsEmpty=" + (livePkListener == null));
        if (null != livePkListener) {
            livePkListener.onPkStart(uid, remoteUid);
        }
    }

    @Override
    public void onPkStop() {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onPkStop_LiveMainStreamer", "objIsEmpty=" +
                (livePkListener == null));
        StatisticsMainStreamer.INSTANCE.onPK(basePeer, "stop", "");
        // Marks the PK as ended before the views and listener are torn down.
        abortPk = true;
        if (rootLayout != null && remotePkSurfaceView != null) {
            rootLayout.removeView(remotePkSurfaceView);
            remotePkSurfaceView = null;
        }

        if (localPkSurfaceView != null) {
            // The cast assumes the local view sits in a FrameLayout. Any other parent's params
            // throw ClassCastException.
            FrameLayout.LayoutParams layoutParams =
                    (FrameLayout.LayoutParams) localPkSurfaceView.getLayoutParams();
            // Restores the local preview to full screen with no margins once the remote view is
            // gone.
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

            layoutParams.setMargins(0, 0, 0, 0);
            layoutParams.setMarginStart(0);
            localPkSurfaceView.setLayoutParams(layoutParams);
        }

        if (null != livePkListener) {
            livePkListener.onPkStop();
        }
    }

    @Override
    public void onPkError(int error, String errorMessage, String stream) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onPkError_LiveMainStreamer", "error=" + error +
                ", uid=" + errorMessage + ",objIsEmpty=" + (livePkListener == null));
        StatisticsMainStreamer.INSTANCE.onPK(basePeer, "error", errorMessage);
        if (null != livePkListener) {
            livePkListener.onPkError(error, errorMessage, stream);
        }
    }

    /**
     * Audio starts before video, and both use streamEngineTarget.
     */
    private void startAVEngine() {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "startAVEngine_LiveMainStreamer", "streamType=" + streamEngineTarget);

        startAudioEngine(streamEngineTarget);
        startVideoEngine(streamEngineTarget);
    }

    private void startAudioEngine(String streamType) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "startAudioEngine_LiveMainStreamer"
                , "streamType=" + streamType + " isSwitchingStreamEngine:" + isSwitchingStreamEngine
                        + " enableMsVolumeLoudnessGain:" + msConfigInfo.solo.enableVolumeLoudnessGain
                        + " enableMsVolumeLoudnessUseLive:" + msConfigInfo.solo.enableVolumeLoudnessUseLive + " enableNativeAccompanyPos:" + enableNativeAccompanyPos()
                        + " enableChatHandlerThread:" + enableChatHandlerThread
                        + " enableAudioBufferQos:" + enableAudioBufferQos
                        + " useExternalAudioCapture:" + useExternalAudioCapture
                        + " objIsEmpty:" + (audioRecordingController == null));
        if (useExternalAudioCapture) {
            // The controller is built once and then reused. A repeated start with an existing
            // controller does nothing on this path.
            if (audioRecordingController == null) {
                audioRecordingController = new SMLiveController(application, enableChatHandlerThread);
                audioRecordingController.enableAudioBufferQos(enableAudioBufferQos);
                audioRecordingController.setAudioEncodeParams(
                        streamerStreamEngineParameter.audioParameter.audioEncodeSamplerate,
                        streamerStreamEngineParameter.audioParameter.audioEncodeChannel,
                        streamerStreamEngineParameter.audioParameter.audioCodec);
                // 安全牧场开关
                audioRecordingController.safeReviewEnable = safeReviewEnable;
                // The detector manager is shared only if the video controller already exists when
                // the audio controller is built. It is not attached later.
                if (videoRecordingController != null) {
                    audioRecordingController.setDetectorManager(videoRecordingController.getDetectorManager());
                }
                audioRecordingController.setAudioDataCallback(new IAudioEngine.AudioDataCallback() {
                    @Override
                    public void onData(byte[] buffer, int type, long pts, long utcPts, int length) {
                        // Encoded audio is dropped while no peer is attached.
                        if (basePeer != null) {
                            basePeer.sendAudio(buffer, type, pts, length);
                        }
                    }

                    @Override
                    public void onCodecConfig(byte[] csd0) {
                        // The codec config is cached only while a peer exists. It is dropped when
                        // no peer is attached.
                        if (basePeer != null) {
                            audioSpecificCache = csd0;
                            basePeer.setAudioCodecConfig(csd0);
                        }
                    }

                    @Override
                    public void onFrameInfo(int sampleRate, int channelCount, int bitrate) {
                        StatisticsMainStreamer.INSTANCE.onLocalAudioRecordBr(bitrate);
                    }

                    @Override
                    public void onRecordStats(long elapsed, int underrun, int underrunMax,
                                              int nonInterleavedBufferLeftNum, boolean readStuck) {
                        onBaseUserRecordStats(elapsed, underrun, underrunMax,
                                nonInterleavedBufferLeftNum, readStuck);
                    }
                });
                audioRecordingController.setAudioEngineListener(new IAudioEngine.AudioEngineListener() {
                    @Override
                    public void onPlayAccompanyError(int errorCode) {
                        AMSLog.tracker("LiveMainStreamer", "publish", "onAccompanyError_VoiceChatUser", "errorCode:" + errorCode);
                    }

                    @Override
                    public void onAudioEngineError(int errorCode) {
                        AMSLog.tracker("LiveMainStreamer", "publish", "onAudioEngineError_VoiceChatUser", "errorCode:" + errorCode);
                        // Only these three engine error codes are reported to the listener, as
                        // accompaniment error state 7. All other codes are only logged.
                        if (errorCode == 1000 || errorCode == 2000 || errorCode == 2200) {
                            onAccompanyCallback(7, errorCode);
                        }
                    }
                });
                audioRecordingController.setPlayAccompanyLoudnessListener((durationMs, finishLoudness, liveRecordLoudness,
                                                                            ktvRecordLoudness, ktvRecordLoudnessValid,
                                                                            faceValid, sentenceNum) -> {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("durationMs", durationMs);
                        obj.put("finishLoudness", finishLoudness);
                        obj.put("liveRecordLoudness", liveRecordLoudness);
                        obj.put("ktvRecordLoudness", ktvRecordLoudness);
                        obj.put("ktvRecordLoudnessValid", ktvRecordLoudnessValid);
                        obj.put("faceValid", faceValid ? 1 : 0);
                        obj.put("sentenceNum", sentenceNum);
                    } catch (JSONException e) {
                        AMSLog.e("LiveMainStreamer", "onVocalLoudnessInfo_JSONException:" + e.getMessage());
                    }
                    String json = obj.toString();
                    AMSLog.i("LiveMainStreamer", "onVocalLoudnessInfo_json:" + json);
                    StatisticsMainStreamer.INSTANCE.onSingVocalLoudness(json);
                });
                // The controller field is already assigned when this throws, so a later start call
                // skips this whole setup block and never reaches startLive. systemAudioInfo must
                // be set before the audio engine starts.
                if (systemAudioInfo == null) {
                    throw new RuntimeException("smSystemAudioInfo is null!");
                }
                // The push type must be set before startLive below.
                configNativeAudioStream(streamType, null);
                boolean volumeLoudnessGainEnable = streamerStreamEngineParameter.audioParameter.volumeLoudnessGainEnable;

                audioRecordingController.enableMsVolumeLoudness(msConfigInfo.solo.enableVolumeLoudnessGain == 1, msConfigInfo.solo.enableVolumeLoudnessUseLive == 1);
                audioRecordingController.enableNativeAccompanyPos(enableNativeAccompanyPos() ? true : false);

                audioRecordingController.startLive(latencyAdjust, streamEngineContext.voiceVolume,
                        streamEngineContext.accompanyVolume, streamEngineContext.guideVolume,
                        audioCommunicationMode(), systemAudioInfo, volumeLoudnessGainEnable);

                audioRecordingController.setRecordPlayStatus(
                        true,
                        true);
                audioRecordingController.setIsPlugHeadphone(headphoneIsPlugIn);
                audioRecordingController.setEarBack(streamEngineContext.enableVoicebackToHeadphone);
                audioRecordingController.setPlayAccompanyCallback(state ->
                        onAccompanyCallback(state)
                );
                // Communication mode routes audio to a connecting Bluetooth device if there is
                // one. Otherwise it sets MODE_IN_COMMUNICATION on the speakerphone.
                if (audioCommunicationMode() && application != null) {
                    if (BluetoothUtils.isBluetoothConnecting()) {
                        BluetoothUtils.openBluetooth(1, true);
                    } else {
                        AudioDeviceUtils.setAudioModeAndSpeakerphoneOn(application,
                                AudioManager.MODE_IN_COMMUNICATION);
                    }
                }
            }

        } else {
            // Without external capture there is no native controller. Volumes go straight to the
            // peer, and the voice volume gets the vocal gain applied first.
            if (basePeer != null) {
                basePeer.setAccompanyVolume(streamEngineContext.accompanyVolume);
                basePeer.setGuideVolume(streamEngineContext.guideVolume);
                basePeer.setVoiceVolume(applyVocalVolumeGain(streamEngineContext.voiceVolume));
            }
        }
    }

    /**
     * Maps the engine name to the native push type. "zego" and "zegoplus" share one code, and an
     * unknown name leaves -1. A null streamType throws NullPointerException, because a switch on a
     * String dereferences it.
     */
    private void configNativeAudioStream(String streamType, IAudioEngine.AudioProcessorObserver audioProcessorObserver) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "configNativeAudioStream_LiveMainStreamer", "streamType=" + streamType
                + ", objIsEmpty=" + (audioRecordingController == null));
        //start native stream by type
        if (audioRecordingController != null) {
            int pushStreamType = -1;
            switch (streamType) {
                case "zego":
                case "zegoplus":
                    pushStreamType = 5;
                    break;
                case "3T":
                    pushStreamType = 3;
                    break;
                case "kax":
                    pushStreamType = 2;
                    break;
                case "zorro":
                    pushStreamType = 4;
                    break;
                case "bigo":
                    pushStreamType = 6;
                    break;
            }
            audioRecordingController.setPushStreamType(pushStreamType, audioProcessorObserver);
        }
    }

    private void onAccompanyCallback(int state) {
        onAccompanyCallback(state, 0);
    }


    /**
     * State 5 marks the accompaniment as finished and state 7 as failed, with the detail code
     * forwarded to the listener. Any other state is only logged. accomanyState is updated for 5
     * and 7 only.
     */
    private void onAccompanyCallback(int state, int internelCode) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onAccompanyCallback_LiveMainStreamer", "state:" + state
                + " detailErrCode:" + internelCode + " switchingEngine=" + isSwitchingStreamEngine
                + " objIsEmpty=" + (audioRecordingController == null));
        switch (state) {
            case 5: {
                // A finish raised while the stream engine is being switched leaves the shared
                // context state untouched, so the switch can resume the accompaniment from its
                // previous state.
                if (!isSwitchingStreamEngine) {
                    streamEngineContext.accompanyState = 4;
                }
                accomanyState = state;

                if (liveAccompanyListener != null) {
                    liveAccompanyListener.onAccompanyFinish();
                }
                break;
            }
            case 7: {
                accomanyState = state;

                if (liveAccompanyListener != null) {
                    liveAccompanyListener.onAccompanyError(internelCode);
                }
                break;
            }
            default: {
                AMSLog.i("LiveMainStreamer", "onAccompanyCallback state:" + state + " detailErrCode:" + internelCode);
                break;
            }
        }
    }

    // 设置编码策略
    private void setLiveEncodeType() {
        if (this.useExternalVideoCapture) {
            if (this.videoRecordingController != null) {
                // "unknown" means no engine is active yet, so the target engine's parameters are
                // used. currentStreamEngineType must not be null here.
                String target = currentStreamEngineType.equals("unknown") ? streamEngineTarget : currentStreamEngineType;
                VideoParameter videoParameter = loadVideoParameter(target, streamerStreamEngineParameter.videoParameter);
                setLiveEncodeType(videoParameter);
            }
        }
    }

    /**
     * Sets curVideoEngineEncodeType to 2 for texture input, 1 for YUV input and 0 otherwise. With
     * external encoding, a data source of 0 selects YUV, except on the hardware strategy when the
     * device lacks H.264 hardware YUV support. Any nonzero data source selects 0.
     */
    private void setLiveEncodeType(VideoParameter videoParameter) {
        if (this.useExternalVideoCapture) {
            if (this.videoRecordingController != null) {
                AMSLog.tracker("LiveMainStreamer", "mainstreamer", "setLiveEncodeType_LiveMainStreamer",
                        "useExternalVideoEncoding:" + this.useExternalVideoEncoding
                                + " useInternalVideoEncodingTexture:" + this.useInternalVideoEncodingTexture
                                + " curVideoEngineEncodeType:" + curVideoEngineEncodeType +
                                " " + videoParameter);
                if (this.useExternalVideoEncoding) {
                    int hwEncodeDataSource = videoParameter.videoHwEncodeDataSource;
                    int softEncodeDataSource = videoParameter.videoSoftEncodeDataSource;
                    // 硬编码
                    if (videoParameter.encStrategy == 0) {
                        if (hwEncodeDataSource == 0) {
                            if (MediaCodecBaseEncoder.isH264HwYuvSupported()) {
                                curVideoEngineEncodeType = 1;
                            } else {
                                curVideoEngineEncodeType = 0;
                            }
                        } else {
                            curVideoEngineEncodeType = 0;
                        }
                    } else {
                        if (softEncodeDataSource == 0) {
                            curVideoEngineEncodeType = 1;
                        } else {
                            curVideoEngineEncodeType = 0;
                        }
                    }
                    videoRecordingController.setVideoEncoderManufacturer(
                            streamerStreamEngineParameter.videoParameter.videoEncoderManufacturer);
                    // Must follow the encode type decision above, because it pushes
                    // curVideoEngineEncodeType to the controller.
                    videoRecordingController.setLiveEncodeType(curVideoEngineEncodeType);
                    videoRecordingController.setVideoEventCallback(this);
                } else {
                    if (this.useInternalVideoEncodingTexture) {
                        curVideoEngineEncodeType = 2;
                        videoRecordingController.setLiveEncodeType(2);// texture
                        videoRecordingController.setOnProcessedFrameAvailableListener(this);
                        videoRecordingController.setVideoEventCallback(this);
                    } else {
                        curVideoEngineEncodeType = 1;
                        videoRecordingController.setLiveEncodeType(1);// yuv
                        videoRecordingController.setOnVideoYuvFrameListener(this);
                    }
                }
            }
        }
    }

    private void startVideoEngine(String streamType) {

        VideoParameter videoParameter = loadVideoParameter(streamType, streamerStreamEngineParameter.videoParameter);

        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "startVideoEngine_LiveMainStreamer",
                "useExternalVideoCapture=" + useExternalVideoCapture + ", " +
                        "useExternalVideoEncoding="
                        + useExternalVideoEncoding
                        + ", useInternalVideoEncodingTexture="
                        + useInternalVideoEncodingTexture + ", streamType=" + streamType +
                        ", " +
                        "videoParameter=" + videoParameter
                        + ", objIsEmpty=" + (videoRecordingController == null));

        // Without external video capture no video engine is started here.
        if (useExternalVideoCapture) {

            if (useExternalVideoEncoding) {

                int frameRate;
                int encodeBitrate;
                int encWidth;
                int encHeight;

                frameRate = videoParameter.frameRate;
                encodeBitrate = videoParameter.bitrateKbps;
                encWidth = videoParameter.width;
                encHeight = videoParameter.height;
                int encodeMode = videoParameter.encMode;

                boolean isHw = videoParameter.encStrategy == 0;

                // encBitrateMode 0 maps to true and any other value maps to false.
                boolean bitRateMode = videoParameter.encBitrateMode == 0;

                // Forced key frames only apply to the hardware strategy. The software path always
                // passes false.
                boolean forceGenKeyFrame = isHw ? videoParameter.forceGenKeyFrame : false;

                if (videoRecordingController != null) {
                    boolean rollbackHardwareEncoder = false;
                    // Scenario 1 enables falling back from the hardware encoder. Every other
                    // scenario disables it.
                    if (streamerStreamEngineParameter.scenario == 1)
                        rollbackHardwareEncoder = true;
                    videoRecordingController.setRollbackHardwareEncoder(rollbackHardwareEncoder);
                    // bitrateKbps is converted to bits per second, so 1200 kbps is passed as
                    // 1200000.
                    videoRecordingController.startEncoding(encWidth, encHeight,
                            encodeBitrate * 1000, frameRate, 1, forceGenKeyFrame,
                            isHw, bitRateMode, encodeMode, videoParameter.supportedControlBitrate, this);
                    videoRecordingController.hotConfig(-1, -1, -1, 1);
                }
            } else {
                // Only the YUV path builds an EncoderConfig. The texture path goes straight to
                // startLive with whatever encoder is already set up.
                if (!useInternalVideoEncodingTexture) {
                    int frameRate;
                    int encWidth;
                    int encHeight;
                    int encodeBitrate;

                    frameRate = videoParameter.frameRate;
                    encodeBitrate = videoParameter.bitrateKbps;
                    encWidth = videoParameter.width;
                    encHeight = videoParameter.height;

                    encoderConfig = EncoderConfig.build();

                    encoderConfig.setWidth(encWidth);
                    encoderConfig.setHeight(encHeight);
                    encoderConfig.setFrameRate(frameRate);
                    encoderConfig.setBitRate(encodeBitrate * 1000);

                    int iFrame = 1;
                    // The interval is always at least 1, so with iFrame at 1 it is 1.
                    encoderConfig.setKeyFrameInterval(Math.max(iFrame, 1));

                    if (videoRecordingController != null) {
                        videoRecordingController.setupLiveEncoder(encoderConfig);
                    }
                }

                if (videoRecordingController != null) {
                    videoRecordingController.startLive();
                }
            }
        }
    }

    /**
     * Audio stops before video, mirroring the start order.
     */
    private void stopAVEngine() {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "stopAVEngine_LiveMainStreamer", "peer:" + AMS.HashCode(basePeer));

        stopAudioEngine();
        stopVideoEngine();
    }

}
