package com.jalbetec.user;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.opengl.EGLContext;
import android.text.TextUtils;
import android.util.Log;
import com.jalbetec.audio.AmsSystemAudioInfo;
import com.jalbetec.controller.ConfigManager;
import com.jalbetec.controller.ConfigManagerQueryEntry;
import com.jalbetec.controller.SMLiveController;
import com.jalbetec.listener.RoomStreamQosListener;
import com.jalbetec.log.AMSLog;
import com.jalbetec.log.AMSLogManager;
import com.jalbetec.model.MSConfigInfo;
import com.jalbetec.model.StreamerStreamEngineParameter;
import com.jalbetec.model.VideoParameter;
import com.jalbetec.peer.BasePeerInterface;
import com.jalbetec.peer.PeerLiveMultiPkStateListener;
import com.jalbetec.peer.PeerLivePkStateListener;
import com.jalbetec.peer.PeerLiveStreamerListener;
import com.jalbetec.qos.AMSDeviceMonitor;
import com.jalbetec.stari.AMSTimeSyncListener;
import com.jalbetec.stari.StariProxyInterface;
import com.jalbetec.statistics.IStatisticsParamProxy;
import com.jalbetec.statistics.StatisticsMainStreamer;
import com.jalbetec.utils.AMS;
import com.jalbetec.utils.AudioDeviceUtils;
import com.jalbetec.utils.SystemUtils;
import com.jalbetec.video.VideoRecordingController;
import com.jalbetec.video.encoder.IMediaEncoder;
import com.jalbetec.video.encoder.MediaCodecProfile;
import com.jalbetec.video.encoder.OnVideoYuvFrameListener;
import com.jalbetec.video.preview.ICameraPreviewCallback;
import com.lorrenia.starmaker.utils.BluetoothUtils;
import com.lorrenia.stvideosdk.core.common.IVideoEventCallback;
import com.lorrenia.stvideosdk.core.common.VideoEvent;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveMainStreamer extends BaseUser implements LiveMainStreamerInterface,
    PeerLiveStreamerListener, PeerLivePkStateListener, PeerLiveMultiPkStateListener,
    IMediaEncoder.VideoFrameEncodeCallback, VideoRecordingController.LiveOnTextureFrameAvailableListener,
    OnVideoYuvFrameListener, RoomStreamQosListener,
    IVideoEventCallback, MediaCodecProfile.MediaCodecProfileCallback, ICameraPreviewCallback, AMSTimeSyncListener {

    private boolean isUserRetrying;//当前是否为用户手动重试
    private String roomId;
    private String streamerUid;
    private String currentStreamEngineType;
    private String streamEngineTarget;
    private StreamerStreamEngineParameter streamerStreamEngineParameter;
    private boolean isSwitchingStreamEngine;//是否正在进行推流引擎切换
    private boolean enableChatHandlerThread;
    private int connectMode;
    private AmsSystemAudioInfo systemAudioInfo;
    private int enableNativeAccompanyPos;
    private boolean enableAudioBufferQos;
    private Float videoEncFrameRate;
    private EGLContext eglContext;
    /**
     * One-shot request: stopVideoEngine clears it after a full teardown.
     */
    private boolean cleanupVideoEngineOnExit;
    private boolean keepCameraPreviewOnExit;
    private boolean switchResolutionResetEncType;
    private VideoRecordingController videoRecordingController;
    private int enableAEC;
    private int enableAGC;
    private int audioAECModeConfig;
    private MSConfigInfo msConfigInfo;
    private BasePeerInterface basePeer;
    private SMLiveController audioRecordingController;
    private StariProxyInterface stariProxy;
    /**
     * 0 makes a missing generated push URL fatal when building peer parameters.
     */
    int role;

    private void stopVideoEngine() {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "stopVideoEngine_LiveMainStreamer", new StringBuilder().append("isEnterRoom:").append(isEnterRoom).append(" isCurrentStreamEngineZego:").append(isCurrentStreamEngineZego()).append(" cleanupVideoEngineOnExit:").append(cleanupVideoEngineOnExit).append(" keepCameraPreviewOnExit:").append(keepCameraPreviewOnExit).append(" peer:").append(AMS.HashCode(basePeer)).append(" videoEngineEmpty=").append(videoRecordingController == null).toString());
        if (videoRecordingController != null) {
            // Encoding always stops and the frame rate resets to 0; the camera and detectors are
            // torn down only when the preview need not survive and the user is not in a room.
            videoRecordingController.stopEncoding();
            this.videoEncFrameRate = 0F;

            if(!keepCameraPreviewOnExit && !isEnterRoom) {
                // On Zego the controller is kept alive unless cleanup was explicitly requested;
                // the flag is cleared here so one request tears down only once.
                if (!isCurrentStreamEngineZego() || cleanupVideoEngineOnExit) {
                    cleanupVideoEngineOnExit = false;
                    videoRecordingController.stop();
                    // Detectors are stopped before their callback is cleared and the manager
                    // emptied, so no detector reports into a dropped callback.
                    videoRecordingController.stopDetectorManager();
                    videoRecordingController.setSafetyReviewDetectorCallback(null);
                    videoRecordingController.clearDetectorManager();
                    videoRecordingController = null;
                } else {
                    // Zego 引擎未要求清理时保留视频引擎
                    AMSLog.i("LiveMainStreamer", "stopVideoEngine onLiveStop -> videoController.stop");
                }
            }
        }
    }

    private void stopAudioEngine() {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "stopAudioEngine_LiveMainStreamer", new StringBuilder().append("objIsEmpty=").append(audioRecordingController == null).toString());
        if (audioRecordingController != null) {
            // Audio routing is restored before the live audio stops. Without an application
            // context routing is left as is, but the controller is still stopped and dropped.
            if (application != null) {
                if (BluetoothUtils.isBluetoothConnecting()) {
                    BluetoothUtils.openBluetooth(1, true);
                } else {
                    AudioDeviceUtils.setAudioModeAndSpeakerphoneOn(application, AudioManager.MODE_NORMAL);
                }
            }
            audioRecordingController.stopLive();
            audioRecordingController = null;
        }
    }

    private boolean audioCommunicationMode() {
        // audioMode 0 means communication mode; the server config may override audioMode before
        // this is read.
        return this.streamerStreamEngineParameter.audioMode == 0;
    }

    @Override
    public void setVideoSeqHeader(byte[] bytes) {
        // Read the peer once so the null check and the call see the same instance.
        BasePeerInterface basePeerInterface = this.basePeer;
        if (basePeerInterface != null) {
            basePeerInterface.setH264SpsPps(bytes);
        }
    }

    @Override
    public void sendVideoFrame(ByteBuffer byteBuffer, int i, long j, long j2, int i2) {
        // Every encoded frame is counted for profiling, even when it is not forwarded to the peer.
        MediaCodecProfile.inst().hitVideoFrame(j, i == 42, byteBuffer.limit());
        BasePeerInterface basePeerInterface = this.basePeer;
        // Frames reach the peer only in external encoding mode.
        if (basePeerInterface != null && useExternalVideoEncoding) {
            basePeerInterface.sendVideoFrame(byteBuffer, i, j, j2, i2);
        }
    }

    @Override
    public void createEncoderSuccess(boolean z) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "createEncoderSuccess_LiveMainStreamer", new StringBuilder().append("success=").append(z).append(", objIsEmpty=").append(audioRecordingController == null).toString());
        // Only a failed encoder creation is reported, as a live interrupt for this streamer.
        if (!z) {
            reportLiveInterrupt(108, 7001, streamerUid);
        }
    }

    @Override
    public void onSetupEncoder(int type, int dataSource, MediaFormat format){
        // Only data source 0 is reported.
        if (dataSource != 0) {
            return;
        }
        // Color format, width and height must be present; optional keys that are absent are
        // recorded as -1.
        int colorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        int stride = format.containsKey(MediaFormat.KEY_STRIDE) ? format.getInteger(MediaFormat.KEY_STRIDE) : -1;
        int sliceHeight = format.containsKey(MediaFormat.KEY_SLICE_HEIGHT) ? format.getInteger(MediaFormat.KEY_SLICE_HEIGHT) : -1;
        int cropLeft = format.containsKey(MediaFormat.KEY_CROP_LEFT) ? format.getInteger(MediaFormat.KEY_CROP_LEFT) : -1;
        int cropRight = format.containsKey(MediaFormat.KEY_CROP_RIGHT) ? format.getInteger(MediaFormat.KEY_CROP_RIGHT) : -1;
        int cropTop = format.containsKey(MediaFormat.KEY_CROP_TOP) ? format.getInteger(MediaFormat.KEY_CROP_TOP) : -1;
        int cropBottom = format.containsKey(MediaFormat.KEY_CROP_BOTTOM) ? format.getInteger(MediaFormat.KEY_CROP_BOTTOM) : -1;

        JSONObject object = new JSONObject();
        try {
            object.put("enc-type", type);
            object.put("enc-data-src", dataSource);
            object.put(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            object.put(MediaFormat.KEY_WIDTH, width);
            object.put(MediaFormat.KEY_HEIGHT, height);
            object.put(MediaFormat.KEY_STRIDE, stride);
            object.put(MediaFormat.KEY_SLICE_HEIGHT, sliceHeight);
            object.put(MediaFormat.KEY_CROP_LEFT, cropLeft);
            object.put(MediaFormat.KEY_CROP_RIGHT, cropRight);
            object.put(MediaFormat.KEY_CROP_TOP, cropTop);
            object.put(MediaFormat.KEY_CROP_BOTTOM, cropBottom);
            StatisticsMainStreamer.INSTANCE.onSetupEncoder(object.toString());
        } catch (JSONException e) {
            AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onSetupEncoder_exception_LiveMainStreamer", e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onFrameAvailable(int i, int i2, int i3) {
        // The shared context is fetched once, on the first frame that arrives while a controller
        // exists, and reused after that.
        if (eglContext == null && videoRecordingController != null) {
            //首次可用时获取共享 EGLContext
            eglContext = videoRecordingController.getSharedEGLContext();
        }
        BasePeerInterface basePeerInterface = this.basePeer;
        if (basePeerInterface != null) {
            basePeerInterface.onVideoFrameAvailable(i, i2, i3, eglContext);
        }
    }

    @Override
    public void onVideoEvent(VideoEvent videoEvent) {
        int i = videoEvent.eventWhat;
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onVideoEvent_LiveMainStreamer", new StringBuilder().append("videoEventCode=").append(i).append(", liveEncodeType=").append(videoEvent.eventArg1).append(", isSwitchingStreamEngine=").append(isSwitchingStreamEngine).append(" isUserRetrying:").append(isUserRetrying).append(", currentStreamEngineType=").append(currentStreamEngineType).append(", peerStreamEngineType=").append(this.basePeer == null ? "" : this.basePeer.getStreamEngineType()).append(", objIsEmpty=").append(this.basePeer == null).toString());
        // Only this event, on a Zego engine with argument 2, triggers the EGL release and a
        // possible engine switch.
        if (10001 == i && isCurrentStreamEngineZego() && videoEvent.eventArg1 == 2) {
            if (this.basePeer != null) {
                this.basePeer.onExternalVideoEGLRelease();
            }
            // Only the EGL release happens on the callback thread; the peer rebuild is posted so
            // it runs on the handler thread. The order is release, init, start peer, then the
            // video engine only when the target is a Zego type, because the new peer has to exist
            // before video is attached.
            handler.post(() -> {
                if (isSwitchingStreamEngine) {
                    releasePeer();
                    init(application, streamerUid);
                    startPeer(0, roomId);
                    // streamEngineTarget must be non-null when a switch is in progress.
                    if (streamEngineTarget.equals("zego") || streamEngineTarget.equals("zegoplus")) {
                        startVideoEngine(streamEngineTarget);
                    }
                }
            });
        }
    }

    @Override
    public void onFrameAvailable(int i, int i2, ByteBuffer byteBuffer, int i3, long j) {
        BasePeerInterface basePeerInterface = this.basePeer;
        if (basePeerInterface != null) {
            // Width and height come from the configured video parameter, not from the frame
            // arguments.
            basePeerInterface.onVideoRawDataAvailable(byteBuffer, this.streamerStreamEngineParameter.videoParameter.width, this.streamerStreamEngineParameter.videoParameter.height);
        }
    }

    private boolean isCurrentStreamEngineZego() {
        // currentStreamEngineType must be non-null here; the stop and event logging call this as
        // well.
        return this.currentStreamEngineType.equals("zego") || this.currentStreamEngineType.equals("zegoplus");
    }

    private boolean isZegoPeer() {
        BasePeerInterface basePeerInterface = this.basePeer;
        return basePeerInterface != null && (basePeerInterface.getStreamEngineType().equals("zego") || this.basePeer.getStreamEngineType().equals("zegoplus"));
    }

    private boolean isZegoPlusPeer() {
        BasePeerInterface basePeerInterface = this.basePeer;
        return basePeerInterface != null && basePeerInterface.getStreamEngineType().equals("zegoplus");
    }

    private boolean isZorroPeer() {
        BasePeerInterface basePeerInterface = this.basePeer;
        return basePeerInterface != null && basePeerInterface.getStreamEngineType().equals("zorro");
    }

    public static List<Map.Entry<String, String>> getStreamCreatePara(String userId, String userToken) {
        // The token is masked in the log. The result is always an empty list.
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "getStreamCreatePara_LiveMainStreamer", new StringBuilder().append("userId:").append(userId).append(" oauthToken:").append(TextUtils.isEmpty(userToken) ? "" : "***").append(" enableStari:").append(false).toString());
        return Collections.emptyList();
    }

    private String generatePushUrl(String streamUrl, String pushUrl) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "generatePushUrl_LiveMainStreamer", new StringBuilder().append("singleStreamerEngineType=").append(pushUrl).append(" stariProxy:").append(AMS.HashCode(this.stariProxy)).toString());
        StariProxyInterface stariProxyInterface = this.stariProxy;
        // Without a proxy this returns an empty string, which the caller treats as a failed push
        // URL. The second argument receives the target engine type from the caller.
        return stariProxyInterface != null ? stariProxyInterface.generatePushUrl(streamUrl, pushUrl) : "";
    }

    private StreamerStreamEngineParameter streamer2PeerStreamEngineParameter(StreamerStreamEngineParameter parameter) {
        // A null parameter yields null.
        if(parameter == null) {
            return null;
        }

        int transcodeMode = parameter.transcodeMode;
        AMSLog.i("LiveMainStreamer", "streamer2PeerStreamEngineParameter connectMode:" + this.connectMode + " transcodeMode:" + transcodeMode + " pushUrl:" + parameter.pushUrl);
        // With connect mode 5 and transcode mode 1 the caller's own object is returned rather than
        // a clone, so push URL rewriting, the cncPushUrl timestamp and video overrides are all
        // skipped, and later changes to the result also change the caller's parameter.
        if (this.connectMode == 5 && transcodeMode == 1) {
            return parameter;
        }
        StreamerStreamEngineParameter clone = parameter.clone();

        String singleStreamerEngineType = this.streamEngineTarget;
        String generatePushUrl = generatePushUrl(parameter.pushUrl, singleStreamerEngineType);
        if(!TextUtils.isEmpty(generatePushUrl)) {
            clone.pushUrl = generatePushUrl;
        } else {
            AMSLog.tracker("LiveMainStreamer", "mainstreamer", "generatePushUrl_exception_LiveMainStreamer", null);
            // With role 0 a missing push URL is fatal and the caller gets null; any other role
            // keeps the original push URL in the clone.
            if (this.role == 0) {
                return null;
            }
        }

        if(!TextUtils.isEmpty(parameter.cncPushUrl)) {
            // Milliseconds from System.nanoTime are monotonic, not wall-clock: 5,000,000,000 ns
            // gives "5000". The value is appended with '&', so it lands as an extra query
            // parameter.
            String currentTime = "" + System.nanoTime()/1000000;
            clone.cncPushUrl = parameter.cncPushUrl + "&wsPRI=" + currentTime;
        }

        clone.videoParameter = loadVideoParameter(singleStreamerEngineType, clone.videoParameter);
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "streamer2PeerStreamEngineParameter_LiveMainStreamer", null);
        return clone;
    }

    private VideoParameter loadVideoParameter(String singleStreamerEngineType, VideoParameter videoParameter) {
        // Work on a clone so the stored video parameter is not changed by engine-specific tweaks.
        VideoParameter clone = videoParameter.clone();
        // A tweak applies only when the streamer's configured engine type and the target engine
        // type are the same.
        if (this.streamerStreamEngineParameter.singleStreamerEngineType.equals("zorro")
            && singleStreamerEngineType.equals("zorro")) {
            clone.forceGenKeyFrame = false; //两端均为 zorro 时不强制生成关键帧
        } else if(this.streamerStreamEngineParameter.singleStreamerEngineType.equals("kax")
            && singleStreamerEngineType.equals("kax")) {
            clone.encBitrateMode = 0;
        }
        return ConfigManager.INSTANCE.loadVideoParameter(singleStreamerEngineType, clone, 0);
    }

    private ConfigManagerQueryEntry loadConfig(StreamerStreamEngineParameter streamerStreamEngineParameter, String streamerEngine) {
        ConfigManagerQueryEntry managerQueryEntry = null;
        try {
            managerQueryEntry = ConfigManager.INSTANCE.query(streamerEngine,
                new ConfigManager.RequestCallback() {
                    @Override
                    public void onComplete(ConfigManagerQueryEntry response) {
                        if(response != null
                            && response.engineParameter != null
                            && response.engineParameter.live != null
                            && response.engineParameter.live.mainStreamer != null) {
                            ConfigManagerQueryEntry.MainStreamer mainStreamerConfig = response.engineParameter.live.mainStreamer;
                            Log.d("LiveMainStreamer", "ConfigManager query onComplete uploadNormalLog:"+mainStreamerConfig.uploadNormalLog);
                            if(mainStreamerConfig.uploadNormalLog == 1) {
                                AMSLogManager.uploadNormalLog();
                            }
                        }
                    }
                });
            // This throws if the query returned null or any nested level is missing; the catch
            // below then swallows it, every override that follows is skipped, and null may be
            // returned. An exception partway through leaves the overrides before it applied.
            ConfigManagerQueryEntry.MainStreamer config = managerQueryEntry.engineParameter.live.mainStreamer;
            // StreamerStreamEngineParameter Start
            int audioMode = config.audioMode;
            if (audioMode != ConfigManagerQueryEntry.INVALID_VALUE) {
                streamerStreamEngineParameter.audioMode = audioMode;
            }
            int audioAdaptationType = config.audioAdaptationType;
            if (audioAdaptationType != ConfigManagerQueryEntry.INVALID_VALUE
                && this.systemAudioInfo != null) {
                // 101 and 102 split the adaptation between recorder and player; any other value is
                // applied as the overall adaptation type unchanged.
                if (audioAdaptationType == 101) {
                    this.systemAudioInfo.forceSetAdaptationType(4);
                    this.systemAudioInfo.setRecorderAdaptationType(5);
                    this.systemAudioInfo.setPlayerAdaptationType(0);
                }else if (audioAdaptationType == 102) {
                    this.systemAudioInfo.forceSetAdaptationType(4);
                    this.systemAudioInfo.setRecorderAdaptationType(0);
                    this.systemAudioInfo.setPlayerAdaptationType(5);
                } else{
                    this.systemAudioInfo.forceSetAdaptationType(audioAdaptationType);
                }
            }
            int audioStreamType = config.audioStreamType;
            if (audioStreamType != ConfigManagerQueryEntry.INVALID_VALUE
                && this.systemAudioInfo != null) {
                this.systemAudioInfo.setStreamType(audioStreamType);
            }
            int audioNSMode = config.audioNSMode;
            if (audioNSMode != ConfigManagerQueryEntry.INVALID_VALUE) {
                streamerStreamEngineParameter.audioParameter.audioNSMode = audioNSMode;
            }
            int audioSamplerate = config.audioSamplerate;
            // Sample rates are accepted only from 8000 to 48000 inclusive; anything outside keeps
            // the current rate.
            if (audioSamplerate != ConfigManagerQueryEntry.INVALID_VALUE
                && this.systemAudioInfo != null
                && audioSamplerate >= 8000 && audioSamplerate <= 48000) {
                this.systemAudioInfo.setSamplerate(audioSamplerate);
            }
            int audioBufferSize = config.audioBufferSize;
            if (audioBufferSize != ConfigManagerQueryEntry.INVALID_VALUE
                && this.systemAudioInfo != null
                && audioBufferSize > 0) {
                this.systemAudioInfo.setBufferSize(audioBufferSize);
            }
            // Any nonzero value, including an unset one, enables buffer QoS.
            this.enableAudioBufferQos = config.enableAudioBufferQos != 0;
            // StreamerStreamEngineParameter END
            // VideoParameter Start
            int supportedControlBitrate = config.protocol.zorro.supportedControlBitrate;
            if (supportedControlBitrate != ConfigManagerQueryEntry.INVALID_VALUE) {
                streamerStreamEngineParameter.videoParameter.supportedControlBitrate = supportedControlBitrate;
            }
            int vidEncDataSource = config.protocol.zorro.vidEncDataSource;
            if (vidEncDataSource != ConfigManagerQueryEntry.INVALID_VALUE
                && streamerStreamEngineParameter.videoParameter.enableVideoEncDataSourceServerCfg) {
                streamerStreamEngineParameter.videoParameter.videoHwEncodeDataSource = vidEncDataSource;
            }
            int vidSoftEncDataSource = config.protocol.zorro.vidSoftEncDataSource;
            if (vidSoftEncDataSource != ConfigManagerQueryEntry.INVALID_VALUE
                && streamerStreamEngineParameter.videoParameter.enableVideoEncDataSourceServerCfg) {
                streamerStreamEngineParameter.videoParameter.videoSoftEncodeDataSource = vidSoftEncDataSource;
            }
            if (streamerStreamEngineParameter.optionalVideoParameters != null) {
                // This must run after the hardware, software and bitrate overrides above so every
                // optional resolution inherits the final values rather than the pre-config ones.
                for(VideoParameter optionalVideoParameter : streamerStreamEngineParameter.optionalVideoParameters) {
                    optionalVideoParameter.videoHwEncodeDataSource = streamerStreamEngineParameter.videoParameter.videoHwEncodeDataSource;
                    optionalVideoParameter.videoSoftEncodeDataSource = streamerStreamEngineParameter.videoParameter.videoSoftEncodeDataSource;
                    optionalVideoParameter.supportedControlBitrate = streamerStreamEngineParameter.videoParameter.supportedControlBitrate;
                }
            }
            // True only when hardware and software encode data sources differ, e.g. 1 and 2; equal
            // sources leave it false.
            this.switchResolutionResetEncType = streamerStreamEngineParameter.videoParameter.videoHwEncodeDataSource != streamerStreamEngineParameter.videoParameter.videoSoftEncodeDataSource;
            // VideoParameter END
            if (this.msConfigInfo.solo.audEnableAEC == ConfigManagerQueryEntry.INVALID_VALUE) {
                this.enableAEC = config.enableAEC;
            }
            this.enableAGC = config.enableAGC;
            this.audioAECModeConfig = config.audioAECMode;
            streamerStreamEngineParameter.audioParameter.global3AEnabled = config.global3AEnabled;
            // An unset value means enabled; only an explicit value other than 1 turns the chat
            // handler thread off. The system info provider below follows the same rule.
            this.enableChatHandlerThread = config.enableChatHandlerThread == ConfigManagerQueryEntry.INVALID_VALUE || config.enableChatHandlerThread == 1;
            this.enableNativeAccompanyPos = config.enableNativeAccompanyPos;
            AMSDeviceMonitor.enableSystemInfoProvider(config.enableSystemInfoProvider == ConfigManagerQueryEntry.INVALID_VALUE || config.enableSystemInfoProvider == 1);
            AMSLog.tracker("LiveMainStreamer", "mainstreamer", "loadConfig_LiveMainStreamer", "config:" + config);
        } catch (Exception e) {
            AMSLog.tracker("LiveMainStreamer", "mainstreamer", "loadConfig_exception_LiveMainStreamer", "exception=" + e.getMessage());
        }
        return managerQueryEntry;
    }

    public void setStatisticsParamProxy(IStatisticsParamProxy iStatisticsParamProxy) {
        StatisticsMainStreamer.INSTANCE.setStatisticsParamProxy(iStatisticsParamProxy);
    }

    private boolean isBluetoothHeadsetPlugin() {
        boolean isBluetoothHeadphonesConnected = SystemUtils.isBluetoothHeadphonesConnected();
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "isBluetoothHeadsetPlugin_LiveMainStreamer", "open:" + isBluetoothHeadphonesConnected);
        return isBluetoothHeadphonesConnected;
    }
}
