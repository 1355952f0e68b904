package com.jalbetec.user;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.jalbetec.StreamWindowManager;
import com.jalbetec.audio.AmsSystemAudioInfo;
import com.jalbetec.controller.SMLiveController;
import com.jalbetec.listener.LiveStreamerListener;
import com.jalbetec.listener.RoomStreamQosListener;
import com.jalbetec.listener.VideoPlayerPublishListener;
import com.jalbetec.log.AMSLog;
import com.jalbetec.model.AMSDebugOnlineInfo;
import com.jalbetec.model.StreamerStreamEngineParameter;
import com.jalbetec.model.VideoParameter;
import com.jalbetec.peer.BasePeerInterface;
import com.jalbetec.peer.PeerLiveMultiPkStateListener;
import com.jalbetec.peer.PeerLivePkStateListener;
import com.jalbetec.peer.PeerLiveStreamerListener;
import com.jalbetec.qos.AMSDeviceMonitor;
import com.jalbetec.qos.HeadsetStats;
import com.jalbetec.stari.AMSTimeSyncListener;
import com.jalbetec.statistics.StatisticsMainStreamer;
import com.jalbetec.utils.AMS;
import com.jalbetec.utils.StreamContext;
import com.jalbetec.utils.SystemUtils;
import com.jalbetec.utils.VideoDumpManager;
import com.jalbetec.video.VideoRecordingController;
import com.jalbetec.video.encoder.IMediaEncoder;
import com.jalbetec.video.encoder.MediaCodecProfile;
import com.jalbetec.video.encoder.OnVideoYuvFrameListener;
import com.jalbetec.video.preview.CameraPreviewView;
import com.jalbetec.video.preview.ICameraPreviewCallback;
import com.jalbetec.video.preview.VideoEffectEngineParam;
import com.lorrenia.detector.ISafetyReviewDetectorCallback;
import com.lorrenia.stvideosdk.core.common.IVideoEventCallback;
import com.lorrenia.stvideosdk.core.filter.FilterConfig;
import com.lorrenia.stvideosdk.core.filter.FilterParam;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 直播推流端核心类，负责信息流和流媒体的建立和控制
 */

public class LiveMainStreamer extends BaseUser implements LiveMainStreamerInterface, PeerLiveStreamerListener, PeerLivePkStateListener, PeerLiveMultiPkStateListener, IMediaEncoder.VideoFrameEncodeCallback, VideoRecordingController.LiveOnTextureFrameAvailableListener, OnVideoYuvFrameListener, RoomStreamQosListener, IVideoEventCallback, MediaCodecProfile.MediaCodecProfileCallback, ICameraPreviewCallback, AMSTimeSyncListener {

    /**
     * This is the fallback engine name used to start video when currentStreamEngineType is still
     * "unknown".
     */
    private String streamEngineTarget;

    /**
     * "unknown" means the engine type is not final yet. Debug switch commands are compared against
     * this value.
     */
    private String currentStreamEngineType;

    private boolean headphoneIsPlugIn;

    private StreamerStreamEngineParameter streamerStreamEngineParameter;

    //---------------- streamer model start ----------------//
    private int connectMode;

    /**
     * 视频自定义采集控制类
     */
    private VideoRecordingController videoRecordingController;

    private int mCameraPreviewWidth;

    private int mCameraPreviewHeight;

    private int safeReviewDetectModelType;

    private int mBeautySDKType;

    private boolean safeReviewEnable;

    private String safeReviewJsonFilePath;

    private String safeReviewModelFilePath;

    private boolean startSafeReviewWhenEnterRoom;

    private float smoothFaceLevel;

    private boolean isHighPerformanceEnable;

    private ICameraPreviewCallback cameraPreviewCallback;


    private ISafetyReviewDetectorCallback safetyReviewDetectorCallback;

    //---------------- streamer model end ----------------//

    private LiveStreamerListener liveStreamerListener;

    private BasePeerInterface basePeer;

    private StreamWindowManager streamWindowManager;

    private SMLiveController audioRecordingController;

    private VideoPlayerPublishListener videoPlayerPublishListener;

    /**
     * startCameraPreview treats -1 as the sign that the video engine has not been started.
     */
    private int curVideoEngineEncodeType;

    private final HeadsetStats headsetStats;

    private AmsSystemAudioInfo systemAudioInfo;

    /**
     * 设置耳返
     */
    @Override
    public void enableVoiceBackToHeadphone(boolean enableVoicebackToHeadphone) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "enableVoiceBackToHeadphone_LiveMainStreamer", "useExternalAudioCapture=" + useExternalAudioCapture + ", enable=" + enableVoicebackToHeadphone);
        // The flag is stored before routing, even when the target object is null. With external
        // capture it goes to the recording controller, otherwise to the peer. Statistics are
        // always updated.
        streamEngineContext.enableVoicebackToHeadphone = enableVoicebackToHeadphone;
        if (useExternalAudioCapture) {
            if (audioRecordingController != null) {
                audioRecordingController.setEarBack(enableVoicebackToHeadphone);
            }
        } else {
            if (basePeer != null) {
                basePeer.enableVoicebackToHeadPhone(enableVoicebackToHeadphone);
            }
        }
        StatisticsMainStreamer.INSTANCE.onEnableEarBack(enableVoicebackToHeadphone);
    }

    /**
     * 耳机插拔的回调
     */
    @Override
    public void onHeadphonePlugIn(boolean headphoneIsPlugIn) {
        final int headphonesType = SystemUtils.getHeadphonesType();
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "setHeadphoneIsPlugIn_LiveMainStreamer", "headphoneIsPlugIn=" + headphoneIsPlugIn + " type:" + headphonesType);
        // This only records the state and statistics. It does not change the ear-back setting.
        this.headphoneIsPlugIn = headphoneIsPlugIn;
        StatisticsMainStreamer.INSTANCE.onHeadSetChanged(headphoneIsPlugIn,headphonesType);
    }


    @Override
    public void onSlotInfoUpdated(String slotInfoUid, int slotIndex, boolean isVideo) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onSlotInfoUpdated_LiveMainStreamer", "uid:" + slotInfoUid + " slotIndex:" + slotIndex + " isVideo:" + isVideo + " listener:" + AMS.HashCode(liveStreamerListener));
        if (liveStreamerListener != null) {
            liveStreamerListener.onSlotInfoUpdated(slotInfoUid, slotIndex, isVideo);
        }

        // 当插槽信息发生改变时，本地维护状态也要变化，同时重新绘制新的数据
        if (null != streamWindowManager) {
            StreamWindowManager.SubWindowModel model = streamWindowManager.getSubWindowByUID(slotInfoUid);
            if (model != null) {
                //更新人员开关麦状态
                model.isVideo = isVideo;
                // This push happens before the connectMode check, so the peer still learns the new
                // mic or video state when position changes are skipped.
                updateStreamInfos2Peer();
                //connectMode 为 5 时忽略位置改变的通知
                if (connectMode == 5) {
                    return;
                }
                model.index = slotIndex;
                updateStreamerLayout(model);
            }
        }
    }

    @Override
    public void onRoomStreamEvent(int event, String streamID, String jsEventInfo) {
        // Stream events are recorded only for the "zego" and "zegoplus" engines. Events from other
        // engines are dropped.
        if (basePeer != null && (basePeer.getStreamEngineType().equals("zego") || basePeer.getStreamEngineType().equals("zegoplus"))) {
            AMSLog.d("LiveMainStreamer", "onStreamEvent event:" + event + " streamID:" + streamID);
            StatisticsMainStreamer.INSTANCE.onZegoMediaEvent(event);
        }
    }

    @Override
    public void onRoomSignalEvent(int event, String jsEventInfo) {
        if (basePeer != null && (basePeer.getStreamEngineType().equals("zego") || basePeer.getStreamEngineType().equals("zegoplus"))) {
            AMSLog.d("LiveMainStreamer", "onSignalEvent event:" + event);
            StatisticsMainStreamer.INSTANCE.onZegoSignalEvent(event);
        }
    }

    @Override
    public void onVideoPlayEnd() {
        if (null != videoPlayerPublishListener) {
            videoPlayerPublishListener.onVideoPlayEnd();
        }
    }

    @Override
    public void onVideoPlayError(int errorCode) {
        if (null != videoPlayerPublishListener) {
            // A fixed 202 is passed ahead of the player's own error code, so the listener receives
            // both.
            videoPlayerPublishListener.onVideoPlayError(202, errorCode);
        }
    }

    @Override
    public void onDebugCustomCommand(String commandType, String customInfo) {
        // A null or empty command returns before either parse.
        if (TextUtils.isEmpty(customInfo)) {
            return;
        }
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onDebugCustomCommand_LiveMainStreamer", "audioMode:" + streamerStreamEngineParameter.audioMode + " samplerate:" + systemAudioInfo.getSamplerate() + " channelCount:" + systemAudioInfo.getRecordChannelCount() + " objIsEmpty:" + (basePeer == null));
        try {
            JSONObject commandJson = new JSONObject(customInfo);
            int audioMode = commandJson.optInt("audioMode", -1);
            int recordChannelCount = commandJson.optInt("record_channel_count", -1);
            int inputSampleRate = commandJson.optInt("input_samplerate", -1);
            String streamEngineType = commandJson.optString("stream_engine_type");
            // This collects changes to audio mode, sample rate and channel count, so the audio
            // engine restarts at most once even if all three change.
            boolean needResetAudioEngine = false;
            String enableSmoothFace = commandJson.optString("smooth_face");//10001-0:关闭 10001-1:打开
            String enableDumpVideoData = commandJson.optString("ms_dump_video_data");

            if (!TextUtils.isEmpty(enableSmoothFace) && videoRecordingController != null) {
                // Only the exact strings "10001-0" and "10001-1" act. Turning the effect on
                // restores the stored smoothFaceLevel, not a level sent in the command.
                if (enableSmoothFace.equals("10001-0")) {
                    FilterParam filterParam = FilterConfig.getOriginalFilterParam(10001);
                    filterParam.level = 0;
                    videoRecordingController.setVideoEffects(filterParam, null);
                } else if (enableSmoothFace.equals("10001-1")) {
                    FilterParam filterParam = FilterConfig.getOriginalFilterParam(10001);
                    filterParam.level = smoothFaceLevel;
                    videoRecordingController.setVideoEffects(filterParam, null);
                }
            }

            //导出视频数据，完成后回复请求方
            if (!TextUtils.isEmpty(enableDumpVideoData) && enableDumpVideoData.length() > 0 && videoRecordingController != null) {
                AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onDebug_enableDumpVideoData_LiveMainStreamer", System.currentTimeMillis() + "");
                // The requester uid is captured now. The reply is posted to the handler, and
                // basePeer is checked when the dump finishes, not when the command arrives.
                final String msReqUID = commandJson.optString("ms_req_uid");
                VideoDumpManager.getInstance()
                        .setVideoFilesDumpFinishListener(dumpVideoFile -> handler.post(() -> {
                            AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onDebug_enableDumpVideoData_finish_LiveMainStreamer", System.currentTimeMillis() + "");
                            AMSDebugOnlineInfo debugOnlineInfo = new AMSDebugOnlineInfo();
                            debugOnlineInfo.type = 6;
                            debugOnlineInfo.value = 1;
                            debugOnlineInfo.extraInfo = "{\"notification\":\"ms_resp_dump_video_data_success\"}";
                            if (basePeer != null) {
                                basePeer.sendDebugMessage(msReqUID, debugOnlineInfo.toString());
                            }
                        }));
                // The finish listener is registered before the dump starts, so it is already in
                // place while the dump runs.
                enableDumpVideoData();
            }

            // -1 means the key was absent. An audio mode change goes to the peer at once, whether
            // or not the capture is external.
            if (audioMode != -1 && audioMode != streamerStreamEngineParameter.audioMode) {
                streamerStreamEngineParameter.audioMode = audioMode;

                needResetAudioEngine = true;

                if (null != basePeer) {
                    basePeer.configAudioMode(audioMode);
                }
            }
            if (inputSampleRate != -1 && inputSampleRate != systemAudioInfo.getSamplerate()) {
                systemAudioInfo.setSamplerate(inputSampleRate);
                needResetAudioEngine = true;
            }
            if (recordChannelCount != -1 && recordChannelCount != systemAudioInfo.getRecordChannelCount()) {
                systemAudioInfo.setRecordChannelCount(recordChannelCount);
                needResetAudioEngine = true;
            }
            // The restart happens only with external capture, and stop must come before start.
            // Without external capture, a new sample rate or channel count is stored but nothing
            // is restarted here.
            if (needResetAudioEngine && useExternalAudioCapture) {
                stopAudioEngine();
                startAudioEngine(currentStreamEngineType);
            }

            // A switch happens only for one of these four names when it differs from the current
            // engine. Any other name is ignored. The result is shown only as a toast and a log
            // line.
            if (!TextUtils.isEmpty(streamEngineType) && !streamEngineType.equals(currentStreamEngineType) && (streamEngineType.equals("kax") || streamEngineType.equals("zorro") || streamEngineType.equals("zego") || streamEngineType.equals("zegoplus"))) {
                switchStreamEngine(streamEngineType, (switchResult, msg, switchInfo) -> {
                    showToast("onDebugCustomCommand_switchStream:" + switchResult + " " + msg);
                    AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onDebugCustomCommand_switchStream_LiveMainStreamer", "success:" + switchResult + " switchInfo:" + switchInfo + " " + msg);
                });
            }
        } catch (JSONException e) {
            AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onDebugCustomCommand_exception_LiveMainStreamer", e.getMessage());
            e.printStackTrace();
        }
        // customInfo is parsed a second time on its own, so an info request is handled after, and
        // apart from, the debug commands above.
        try {
            JSONObject requestJson = new JSONObject(customInfo);
            int msReqType = requestJson.optInt("ms_req_type", -1);
            if (msReqType == 7) {
                final String msReqUID = requestJson.optString("ms_req_uid");
                // Without a peer or a requester uid, there is no reply and the method returns
                // silently.
                if (basePeer == null || TextUtils.isEmpty(msReqUID)) {
                    return;
                }
                JSONObject msInforsJson = new JSONObject();
                // The response type echoes the request type 7, and the device and audio details go
                // under "ms_info".
                msInforsJson.put("ms_resp_type", 7);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("appName", StreamContext.getInstance().getAppName());
                jsonObject.put("appVersion", StreamContext.getInstance().getVersionName());
                jsonObject.put("msVersion", "3.3.90-3.0");
                jsonObject.put("audioMode", streamerStreamEngineParameter.audioMode);
                jsonObject.put("audioRecordSampleRate", systemAudioInfo.getSamplerate());
                jsonObject.put("audioRecordChannelCount", systemAudioInfo.getRecordChannelCount());
                jsonObject.put("scenario", streamerStreamEngineParameter.scenario);
                jsonObject.put("wiredHeadsetConnected", headsetStats.isWiredHeadsetConnected());
                jsonObject.put("bluetoothHeadsetConnected", headsetStats.isBluetoothHeadsetConnected());
                jsonObject.put("os", "Android");
                jsonObject.put("osVersion", String.valueOf(Build.VERSION.SDK_INT));
                jsonObject.put("devModel", Build.MANUFACTURER + "/" + Build.MODEL);
                // "_x86" is appended when SystemUtils reports an x86 CPU.
                jsonObject.put("cpu", AMSDeviceMonitor.cpuName() + (SystemUtils.isX86CPU()?"_x86":""));

                msInforsJson.put("ms_info", jsonObject);

                // This uses the same type 6 and value 1 as the dump-finished reply. Only extraInfo
                // differs.
                AMSDebugOnlineInfo debugOnlineInfo = new AMSDebugOnlineInfo();
                debugOnlineInfo.type = 6;
                debugOnlineInfo.value = 1;
                debugOnlineInfo.extraInfo = msInforsJson.toString();

                basePeer.sendDebugMessage(msReqUID, debugOnlineInfo.toString());
            }
        } catch (JSONException err) {
            err.printStackTrace();
        }
    }

    @Override
    public void onMediaConnectionChanged(String publishOrPlay, String msg) {
        StatisticsMainStreamer.INSTANCE.setMediaConnInfo(publishOrPlay,msg);
    }

    /**
     * 切换插槽位置
     */
    @Override
    public void switchSlotIndex(String unionId, int slotIndex) {
        // The local layout is updated first. The peer is told even when no local window matches
        // the uid, and unlike onSlotInfoUpdated this path ignores connectMode.
        if (null != streamWindowManager) {
            StreamWindowManager.SubWindowModel subWindowModel = streamWindowManager.getSubWindowByUID(unionId);
            if (subWindowModel != null) {
                subWindowModel.index = slotIndex;
                updateStreamInfos2Peer();
                //更新窗口布局
                updateStreamerLayout(subWindowModel);
            }
        }
        if (null != basePeer) {
            basePeer.switchSlotIndex(unionId, slotIndex);
        }
    }

    /**
     * 切换摄像头
     */
    @Override
    public void switchCamera() {
        if (null != videoRecordingController) {
            videoRecordingController.switchCameraFacing();
        }
    }

    @Override
    public void switchCameraLamp() {
        if (null != videoRecordingController) {
            videoRecordingController.switchCameraLamp();
        }
    }

    @Override
    public void switchMirrorMode() {
        if (null != videoRecordingController) {
            videoRecordingController.switchMirrorMode();
        }
    }

    @Override
    public void startCameraPreview(Context context, CameraPreviewView cameraPreviewView, int previewWidth, int previewHeight, int cameraMaxFPS, ICameraPreviewCallback cameraPreviewCallback, VideoEffectEngineParam videoEffectEngineParam) {
        // The capture size comes from getVideoCaptureSize(), not from previewWidth and
        // previewHeight. Those two arguments are only logged, and the stored preview size is the
        // capture size.
        Pair<Integer, Integer> cWidthAndHeight = getVideoCaptureSize();
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "startCameraPreview_LiveMainStreamer","width:"+previewWidth+" height:"+previewHeight+" maxFps:"+cameraMaxFPS+" configWidth:"+cWidthAndHeight.first+" configHeight:"+cWidthAndHeight.second+" curVideoEngineEncodeType:"+curVideoEngineEncodeType+" viewIsEmpty:"+(cameraPreviewView==null) + " objIsEmpty:" + (videoRecordingController==null) + " videoEffectEngineParam:" + AMS.HashCode(videoEffectEngineParam) + " beautySDKType:" + videoEffectEngineParam.beautySDKType + " isEnterRoom:" + isEnterRoom + " videoEffectProcessorIsEmpty:" + (videoEffectEngineParam.videoEffectProcessor == null));
        int captureWidth = cWidthAndHeight.first;
        int captureHeight = cWidthAndHeight.second;

        // The callback is replaced on every call, even when the existing controller is reused.
        this.cameraPreviewCallback = cameraPreviewCallback;

        this.mCameraPreviewWidth = captureWidth;
        this.mCameraPreviewHeight = captureHeight;

        // The controller is created only once. Later calls reuse it, so a new context, view, fps,
        // beauty SDK type or performance flag passed later has no effect. The safe-review fields
        // are copied only here, so setters called after creation do not reach an existing
        // controller.
        if (null == videoRecordingController) {
            mBeautySDKType = videoEffectEngineParam.beautySDKType;
            isHighPerformanceEnable = videoEffectEngineParam.isHighPerformanceEnable;

            VideoParameter videoParameter = new VideoParameter();
            videoParameter.width = captureWidth;
            videoParameter.height = captureHeight;
            videoParameter.cameraMaxFrameRate = cameraMaxFPS;

            videoRecordingController = new VideoRecordingController(context, cameraPreviewView, false, videoParameter, this, mBeautySDKType, videoEffectEngineParam.videoEffectProcessor);

            videoRecordingController.safeReviewEnable = safeReviewEnable;
            videoRecordingController.safeReviewJsonFilePath = safeReviewJsonFilePath;
            videoRecordingController.safeReviewModelFilePath = safeReviewModelFilePath;
            videoRecordingController.safeReviewDetectModelType = safeReviewDetectModelType;
            videoRecordingController.setSafetyReviewDetectorCallback(safetyReviewDetectorCallback);
            // configDetector() runs only after all safe-review fields and the detector callback
            // are set on the new controller.
            videoRecordingController.configDetector();

        }
        // The video engine starts from here only when the room is already entered and the encode
        // type is still -1. setLiveEncodeType() must run before startVideoEngine().
        if (isEnterRoom && curVideoEngineEncodeType == -1) {
            setLiveEncodeType();
            // 如果此时已经拿到最终的streamEngineType了， 那么优先使用currentStreamEngineType, unknown的话再使用streamEngineTarget
            startVideoEngine(currentStreamEngineType.equals("unknown")?streamEngineTarget:currentStreamEngineType);
        }
    }

    @Override
    public void stopCameraPreview() {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "stopCameraPreview_LiveMainStreamer", "objIsEmpty=" + (videoRecordingController == null));
        // The controller is kept, so a later startCameraPreview reuses it.
        if (videoRecordingController != null) {
            videoRecordingController.stopPreview();
        }
    }

    @Override
    public void enableSafeReview(boolean isEnable) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "enableSafeReview_LiveMainStreamer", "safeReviewEnable=" + isEnable);
        // The value is only stored. It reaches the detector when the controller is created in
        // startCameraPreview.
        this.safeReviewEnable = isEnable;
    }

    @Override
    public boolean isStartSafeReviewWhenEnterRoom() {
        return startSafeReviewWhenEnterRoom;
    }

    @Override
    public void setStartSafeReviewWhenEnterRoom(boolean startSafeReviewWhenEnterRoom) {
        this.startSafeReviewWhenEnterRoom = startSafeReviewWhenEnterRoom;
    }

    @Override
    public void setSafeReviewJsonFilePath(String filePath) {
        AMSLog.i("LiveMainStreamer", "setSafeReviewJsonFilePath filePath=" + filePath);
        this.safeReviewJsonFilePath = filePath;
    }

    @Override
    public void setupSafeReviewModelFilePath(String filePath, int reviewType) {
        // Both values are stored and take effect only when the controller is created.
        this.safeReviewModelFilePath = filePath;
        this.safeReviewDetectModelType = reviewType;
    }

    @Override
    public void updateResourceDetector(List<Pair<Integer, String>> resourceList) {
        AMSLog.i("LiveMainStreamer", "updateResourceDetector objIsEmpty=" + (videoRecordingController == null) );
        // The resource list is dropped if the camera preview has not created a controller yet.
        if (videoRecordingController != null) {
            videoRecordingController.updateResourceDetector(resourceList);
        }
    }

}
