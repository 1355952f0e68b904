package com.jalbetec.user;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.jalbetec.StreamWindowManager;
import com.jalbetec.audio.AmsAudioManager;
import com.jalbetec.audio.AmsSystemAudioInfo;
import com.jalbetec.controller.ConfigManagerQueryEntry;
import com.jalbetec.listener.LiveMultiPkListener;
import com.jalbetec.listener.RoomStreamQosListener;
import com.jalbetec.listener.StreamEngineSwitchListener;
import com.jalbetec.log.AMSLog;
import com.jalbetec.log.Logger;
import com.jalbetec.log.Spdlog;
import com.jalbetec.model.MSConfigInfo;
import com.jalbetec.model.RoomInfo;
import com.jalbetec.model.StreamerInfo;
import com.jalbetec.model.StreamerStreamEngineParameter;
import com.jalbetec.peer.BasePeerInterface;
import com.jalbetec.peer.PeerLiveMultiPkStateListener;
import com.jalbetec.peer.PeerLivePkStateListener;
import com.jalbetec.peer.PeerLiveStreamerListener;
import com.jalbetec.qos.HeadsetStats;
import com.jalbetec.stari.AMSTimeSyncListener;
import com.jalbetec.stari.AMSTimeSynchronizerInterface;
import com.jalbetec.statistics.StatisticsMainStreamer;
import com.jalbetec.utils.AMS;
import com.jalbetec.utils.BitrateLogger;
import com.jalbetec.utils.SystemUtils;
import com.jalbetec.utils.VideoDumpManager;
import com.jalbetec.video.VideoRecordingController;
import com.jalbetec.video.encoder.IMediaEncoder;
import com.jalbetec.video.encoder.MediaCodecProfile;
import com.jalbetec.video.encoder.OnVideoYuvFrameListener;
import com.jalbetec.video.preview.ICameraPreviewCallback;
import com.lorrenia.detector.ISafetyReviewDetectorCallback;
import com.lorrenia.stvideosdk.core.common.IVideoEventCallback;
import com.lorrenia.stvideosdk.core.common.STSchedulerFinishResult;

import java.io.File;
import java.util.ArrayList;

public class LiveMainStreamer extends BaseUser
        implements LiveMainStreamerInterface, PeerLiveStreamerListener, PeerLivePkStateListener, PeerLiveMultiPkStateListener, IMediaEncoder.VideoFrameEncodeCallback, VideoRecordingController.LiveOnTextureFrameAvailableListener, OnVideoYuvFrameListener, RoomStreamQosListener, IVideoEventCallback, MediaCodecProfile.MediaCodecProfileCallback, ICameraPreviewCallback, AMSTimeSyncListener {

    private SharedPreferences sharedPreferences;
    private boolean isCameraOpened;
    private boolean statisticsCreated;
    private boolean enableANS;
    private int enableAEC;
    private int enableAGC;
    private int connectMode;
    private String currentStreamEngineType;
    private boolean currentStreamEngineValid;
    private String streamEngineTarget;
    private boolean isSwitchingStreamEngine;
    private ViewGroup rootLayout;
    private String roomId;
    int role;
    private BasePeerInterface basePeer;
    private StreamWindowManager streamWindowManager;
    private VideoRecordingController videoRecordingController;
    private boolean startSafeReviewWhenEnterRoom;
    //pk streamer
    private boolean isPkStart;
    private String remotePkUid;
    private boolean isMultiPkStart;
    //multi pk
    private boolean isMultiPkingError;
    private LiveMultiPkListener liveMultiPkListener;
    //camera preview
    private int mCameraPreviewWidth;
    private int mCameraPreviewHeight;
    //audio manager
    private AmsAudioManager amsAudioManager;
    private STSchedulerFinishResult schedulerFinishResult;
    private ICameraPreviewCallback cameraPreviewCallback;
    private ISafetyReviewDetectorCallback safetyReviewDetectorCallback;
    //streamEngine switch
    private StreamEngineSwitchListener streamEngineSwitchListener;
    private int streamEngineSwitchRequestRetry;
    private long requestStartTimeMs;
    private SingleStreamerEngineSwitchTimer singleStreamerEngineSwitchTimer;
    //Headphones
    private boolean mHasHeadphones;
    private boolean headphoneIsPlugIn;
    private final HeadsetStats headsetStats;
    private int phonePerfLevel;
    private int mBeautySDKType;
    private boolean isHighPerformanceEnable;
    private Pair<Integer, String> levelDetail;
    private AmsSystemAudioInfo systemAudioInfo;
    private Logger framerateLogger;
    private final Runnable frameRateMonitorRunnable;
    private final AMSTimeSynchronizerInterface timeSynchronizer;
    private MSConfigInfo msConfigInfo;
    //StreamEngineParameter
    private StreamerStreamEngineParameter streamerStreamEngineParameter;
    private boolean is1v1CallStarted;
    private boolean keepCameraPreviewOnExit;
    private boolean isSoft3A;

    @Override
    public void enterRoom(int role, String roomId, ViewGroup layout) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "enterRoom_LiveMainStreamer", "role:" + role + " roomId:" + roomId + " layoutSize:" + printLayoutSize(layout));
        framerateLogger = new Logger();
        String logFileNameAndPath = Spdlog.getLogDirPath() + File.separator + "normal/framerate_monitor.log";
        // Rotating log of 2 files of 2 MiB each (1024 * 1024 * 2 = 2,097,152 bytes), so at most
        // about 4 MiB on disk.
        final int FILE_SIZE = 1024 * 1024 * 2;
        final int MAX_COUNT = 2;
        framerateLogger.init("framerate_monitor", logFileNameAndPath, true, FILE_SIZE, MAX_COUNT );
        BitrateLogger.inst().i("LiveMainStreamer", "============== Start Bitrate Monitor ==============");
        this.roomId = roomId;
        this.role = role;
        this.rootLayout = layout;
        isEnterRoom = true;
        registerHeadsetPlugReceiver();
        if (application != null && systemAudioInfo == null) {
            systemAudioInfo = new AmsSystemAudioInfo(application);
        }
        // streamerStreamEngineParameter must be set before enterRoom. The audio manager is created
        // only when audio focus is requested, and at most once.
        if (streamerStreamEngineParameter.requestAudioFocus) {
            if(application != null && amsAudioManager == null) {
                amsAudioManager = new AmsAudioManager(application);
            }
            requestAudioFocus();
        }
        startPeer(role, roomId);
        startAVEngine();
        if (videoRecordingController != null) {
            if (startSafeReviewWhenEnterRoom) {
                videoRecordingController.startDetect();
            }
            if (isZorroPeer()) {
                boolean isEnableDump = VideoDumpManager.getInstance().getEnableDump();
                videoRecordingController.setEnableYUVFrameConvert(isEnableDump);// 设置YUV编码/裸帧分析
            }
        }
        // Removing any queued monitor first keeps a single frame-rate monitor running even if
        // enterRoom is called again.
        stopFrameRateMonitorRunnable();
        handler.post(frameRateMonitorRunnable);
    }

    @Override
    public void start1v1Call(String uid, SurfaceView renderView) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "start1v1Call_LiveMainStreamer", "uid:" + uid + " peerEmpty:" + (basePeer == null) + " viewEmpty:" + (renderView == null));
        // Without a peer the call is ignored and is1v1CallStarted stays false.
        if (basePeer == null) {
            return;
        }
        is1v1CallStarted = true;
        startFirstFrameRenderStats(uid, true, getVideoQosScene());
        basePeer.startPlayStream(uid, renderView);
    }

    @Override
    public void destroyCameraPreview() {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "destroyCameraPreview_LiveMainStreamer", "isSwitchingStreamEngine:" + isSwitchingStreamEngine + " isEnterRoom:" + isEnterRoom + " peer:" + AMS.HashCode(basePeer) + " videoEngine:" + AMS.HashCode(videoRecordingController));
        // Teardown order is: camera off, stop, detectors stopped and detached, then cleared.
        // Dropping the controller makes later calls no-ops until a new one is set.
        if (videoRecordingController != null) {
            videoRecordingController.enableCamera(false);
            videoRecordingController.stop();
            videoRecordingController.stopDetectorManager();
            videoRecordingController.setSafetyReviewDetectorCallback(null);
            videoRecordingController.clearDetectorManager();
            videoRecordingController = null;
        }
    }

    @Override
    public void exitRoom() {
        // Same as exitRoom(false): the camera preview is not kept.
        exitRoom(false);
    }

    @Override
    public void exitRoom(boolean keepCameraPreview) {
        this.keepCameraPreviewOnExit = keepCameraPreview;
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "exitRoom_LiveMainStreamer", "isEnterRoom:" + isEnterRoom +
                " is1v1CallStarted:" + is1v1CallStarted +
                " headsetStats:" + headsetStats +
                " lastKeepCameraPreview:" + this.keepCameraPreviewOnExit +
                " keepCameraPreview:" + keepCameraPreview +
                " peerEmpty:" + (basePeer == null));
        StatisticsMainStreamer.INSTANCE.onHwCodecSupportState(basePeer);
        // Clears the registered user interface before the room state is reset.
        UserInterfaceManager.getInstance().setUserInterface(null);
        BitrateLogger.inst().i("LiveMainStreamer", "============== End Bitrate Monitor ==============");
        isMultiPkingError = false;
        isEnterRoom = false;
        statisticsCreated = false;
        isCameraOpened = false;
        is1v1CallStarted = false;
        // Drops every pending callback and message on the handler, including the frame-rate
        // monitor, before the peer and engines are torn down.
        handler.removeCallbacksAndMessages(null);
        stopPeer();
        stopAVEngine();
        stopStreamEngineSwitch();
        unregisterHeadsetPlugReceiver();
        releaseAudioFocus();
        // Headset stats are reported before the statistics are released and the stats are reset;
        // reversing these steps would report empty data.
        StatisticsMainStreamer.INSTANCE.onHeadsetEvent(headsetStats);
        StatisticsMainStreamer.INSTANCE.release();
        headsetStats.reset();
        performQosChecker(false);
        frameRateStatistics(true);
        stopFrameRateMonitorRunnable();
        VideoDumpManager.getInstance().resetProcessNode();
        // The time synchronizer is destroyed on every exit.
        timeSynchronizer.destroy();
        cameraPreviewCallback = null;
        safetyReviewDetectorCallback = null;
        MediaCodecProfile.inst().reset();
    }

    //============================================================================================================================================


    private void startPeer(int role, String roomId) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "startPeer_LiveMainStreamer", "role:" + role + " roomId:" + roomId + " mHasHeadphones:" + mHasHeadphones + " enableANS:" + enableANS + " enableAEC:" + enableAEC + " enableAGC:" + enableAGC + " objIsEmpty:" + (basePeer == null) + " highPerformanceEnable:" + isHighPerformanceEnable + " phonePerfLevel:" + phonePerfLevel + " beautySDKType:" + mBeautySDKType + " levelDetail:" + levelDetail);
        // Without a peer nothing is set up and statisticsCreated stays false, so
        // updateStatisticsCameraInfo reports nothing.
        if (basePeer != null) {
            // Soft 3A and connect mode are applied before the peer enters the room; ANS and the
            // AEC/AGC check follow it.
            basePeer.enableSoft3A(isSoft3A);
            basePeer.setConnectMode(connectMode);
            basePeer.enterRoom(role, roomId);
            basePeer.enableANS(enableANS);
            checkStreamer3A();
            // msConfigInfo and its solo entry must be non-null here.
            StatisticsMainStreamer.INSTANCE.setMsConfigQosTag(msConfigInfo.solo.qtag).onCreate(basePeer, streamerStreamEngineParameter, streamEngineContext.enableVoicebackToHeadphone, headphoneIsPlugIn);
            statisticsCreated = true;
            updateStatisticsCameraInfo();
            StatisticsMainStreamer.INSTANCE.onEnterRoom("request");
            StatisticsMainStreamer.INSTANCE.onSetupVideoBeautyEngine(mBeautySDKType, isHighPerformanceEnable, levelDetail);
        }
    }

    private void updateStatisticsCameraInfo() {
        // Camera info is reported only once statistics exist and the camera is open. The real size
        // is 0x0 when no scheduler result has arrived.
        if (statisticsCreated && isCameraOpened) {
            int cameraRealWidth = 0;
            int cameraRealHeight = 0;
            if (schedulerFinishResult != null) {
                cameraRealWidth = schedulerFinishResult.cameraWidth;
                cameraRealHeight = schedulerFinishResult.cameraHeight;
            }
            AMSLog.tracker("LiveMainStreamer", "mainstreamer", "updateStatisticsCameraInfo_LiveMainStreamer", "previewWidth=" + mCameraPreviewWidth + " previewHeight=" + mCameraPreviewHeight + " realWidth=" + cameraRealWidth + " realHeight=" + cameraRealHeight);
            StatisticsMainStreamer.INSTANCE.onCameraPreview(mCameraPreviewWidth, mCameraPreviewHeight, cameraRealWidth, cameraRealHeight);
        }
    }

    private void stopPeer() {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "stopPeer_LiveMainStreamer", "objIsEmpty=" + (basePeer == null) + " isMultiPkStart=" + isMultiPkStart);
        // A running PK is stopped before a multi PK, secondary peers and the main peer's room
        // exit.
        if (isPkStart) {
            stopPk(remotePkUid);
            onPkStop();
        }
        if (isMultiPkStart) {
            stopMultiPk(getMultiPkRemoteUsers(), null);
            // The multi PK error is reported once, with code 401, and the flag is cleared before
            // the listener runs.
            if (isMultiPkingError) {
                isMultiPkingError = false;
                if (liveMultiPkListener != null) {
                    liveMultiPkListener.onMultiPkError(401, userId, "");
                }
            }
        }
        removeAllSecondaryStreamerPeers();
        // Marking the current engine invalid means a later switchStreamEngine to the same type
        // starts a real switch instead of reporting success as already active.
        currentStreamEngineValid = false;
        stopAudioDumpWithUpload();
        if (basePeer != null) {
            basePeer.exitRoom();
        }
        StatisticsMainStreamer.INSTANCE.resetLocalQos();
    }

    /**
     * deinit runs on every call while a peer exists.
     */
    private void releasePeer() {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "releasePeer_LiveMainStreamer", "objIsEmpty=" + (basePeer == null));
        if (basePeer != null) {
            basePeer.deinit();
            // basePeer is dropped only during an engine switch so a new peer can take its place;
            // otherwise the deinitialised object stays referenced.
            if (isSwitchingStreamEngine) {
                basePeer = null;
            }
        }
    }

    private boolean getAudioAECEnabled() {
        // An unconfigured value enables AEC by default; any configured value other than 1 disables
        // it.
        if (enableAEC == ConfigManagerQueryEntry.INVALID_VALUE) {
            return true;
        }
        return enableAEC == 1;
    }

    private boolean getAudioAGCEnabled() {
        // An unconfigured value enables AGC by default; any configured value other than 1 disables
        // it.
        if (enableAGC == ConfigManagerQueryEntry.INVALID_VALUE) {
            return true;
        }
        return enableAGC == 1;
    }

    //====================================================================================================

    private void initSharedPreferences() {
        // If this fails, sharedPreferences stays null. Reads then fall back to 720x1280 in their
        // catch block, and saves are only logged.
        try {
            if (sharedPreferences == null) {
                sharedPreferences = SystemUtils.getContext().getSharedPreferences("LiveMainStreamer", Context.MODE_PRIVATE);
            }
        } catch (Exception e) {
            AMSLog.e("LiveMainStreamer", "initSharedPreferences_LiveMainStreamer_error:" + e.getMessage());
        }
    }

    /**
     * The stored value has the form "WxH", so "720x1280" gives (720, 1280). A missing part or a
     * non-numeric part throws, and the default 720x1280 is used.
     */
    private Pair<Integer, Integer> getVideoCaptureSize() {
        String captureResolutionString;
        Pair<Integer/*capture-width*/, Integer/*capture-height*/> previewSize;
        try {
            String defaultCaptureResolution = "720x1280";
            captureResolutionString = sharedPreferences.getString("KEY_AMS_MAIN_STREAMER_CAPTURE_RESOLUTION", defaultCaptureResolution);
            String[] rest = captureResolutionString != null ? captureResolutionString.split("x") : new String[]{String.valueOf(720), String.valueOf(1280)};
            int capW = Integer.parseInt(rest[0]);
            int capH = Integer.parseInt(rest[1]);
            previewSize = new Pair<>(capW, capH);
        } catch (Exception e) {
            previewSize = new Pair<>(720, 1280);
        }
        AMSLog.i("LiveMainStreamer", "getVideoCaptureSize:" + previewSize.first + "x" + previewSize.second);
        return previewSize;
    }

    private void saveVideoCaptureSize(int finalCaptureW, int finalCaptureH) {
        try {
            // apply() writes asynchronously; the value is stored in the same "WxH" form that
            // getVideoCaptureSize parses.
            sharedPreferences.edit().putString("KEY_AMS_MAIN_STREAMER_CAPTURE_RESOLUTION", finalCaptureW + "x" + finalCaptureH).apply();
        } catch (Exception e) {
            AMSLog.e("LiveMainStreamer", "saveCapturePreviewSize_LiveMainStreamer_error:" + e.getMessage());
        }
    }

    @Override
    public RoomInfo getRoomInfo() {
        RoomInfo roomInfo = new RoomInfo();
        // mixedStreamId and roomId must be decimal numbers; a NumberFormatException is not caught
        // here.
        roomInfo.liveId = Long.parseLong(streamerStreamEngineParameter.mixedStreamId);
        roomInfo.roomId = Long.parseLong(roomId);
        roomInfo.scenario = streamerStreamEngineParameter.scenario;
        roomInfo.streamerInfoList = new ArrayList<>();
        // One StreamerInfo per stream window, in the order getKeys returns them.
        for (String uid : streamWindowManager.getKeys()) {
            StreamWindowManager.SubWindowModel model = streamWindowManager.getSubWindowByUID(uid);
            StreamerInfo streamerInfo = new StreamerInfo();
            streamerInfo.isVideo = model.isVideo;
            streamerInfo.slotIndex = model.index;
            streamerInfo.userId = model.uid;
            streamerInfo.surfaceView = model.surfaceView;
            roomInfo.streamerInfoList.add(streamerInfo);
        }
        return roomInfo;
    }

    @Override
    public void switchRole(int newRole) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "switchRole_LiveMainStreamer", "role=" + newRole);
    }

    @Override
    public int getRole() {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "getRole_LiveMainStreamer", "role=" + role);
        return role;
    }

    @Override
    public void switchStreamEngine(String toStreamEngine, StreamEngineSwitchListener listener) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "switchStreamEngine_LiveMainStreamer", "toStreamEngine=" + toStreamEngine + " isSwitchingStreamEngine:" + isSwitchingStreamEngine + " streamEngineTarget:" + streamEngineTarget + " currentStreamEngineValid:" + currentStreamEngineValid + " objIsEmpty=" + (listener == null));
        // An invalid target also clears isSwitchingStreamEngine and streamEngineTarget, so it
        // cancels the bookkeeping of a switch already in progress.
        if (toStreamEngine == null || toStreamEngine.isEmpty() || !getSupportedStreamEngine().contains(toStreamEngine)) {
            if (listener != null) {
                AMSLog.tracker("LiveMainStreamer", "mainstreamer", "switchStreamEngine_Error_LiveMainStreamer", "toStreamEngine=" + toStreamEngine + ", info=invalid_stream_engine");
                listener.onStreamEngineSwitch(false, toStreamEngine, "invalid_stream_engine");
            }
            isSwitchingStreamEngine = false;
            streamEngineTarget = "unknown";
            return;
        }
        if (isSwitchingStreamEngine) {
            // A repeated request for the engine being switched to only replaces the listener, and
            // the earlier listener never gets a callback.
            if (toStreamEngine.equals(streamEngineTarget)) {
                AMSLog.tracker("LiveMainStreamer", "mainstreamer", "switchStreamEngine_Warn_LiveMainStreamer", "toStreamEngine=" + toStreamEngine + ", info=switch_to_same_streamType");
                streamEngineSwitchListener = listener;
                return;
            }
            // A request for a different engine during a switch is refused, and the running switch
            // keeps going unchanged.
            if (listener != null) {
                AMSLog.tracker("LiveMainStreamer", "mainstreamer", "switchStreamEngine_Error_LiveMainStreamer", "toStreamEngine=" + streamEngineTarget + ", info=switch_other_stream_when_switching");
                listener.onStreamEngineSwitch(false, toStreamEngine, "switching_to_" + streamEngineTarget);
            }
            return;
        }
        // If the engine is already active and valid, success is reported at once with pullUrl as
        // the info argument, and no switch is started.
        if (toStreamEngine.equals(currentStreamEngineType) && currentStreamEngineValid) {
            if (listener != null) {
                AMSLog.tracker("LiveMainStreamer", "mainstreamer", "switchStreamEngine_Warn_LiveMainStreamer", "toStreamEngine=" + toStreamEngine + ", info=switch_same_stream_when_idle");
                listener.onStreamEngineSwitch(true, toStreamEngine, streamerStreamEngineParameter.pullUrl);
            }
            isSwitchingStreamEngine = false;
            streamEngineTarget = "unknown";
            return;
        }
        streamEngineTarget = toStreamEngine;
        streamEngineSwitchListener = listener;
        isSwitchingStreamEngine = true;
        // Each new switch restarts the retry count at 0 and records its own start time.
        streamEngineSwitchRequestRetry = 0;
        requestStartTimeMs = System.currentTimeMillis();
        startStreamEngineSwitch();
    }

    @Override
    public boolean isSwitchingStreamEngine() {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "isSwitchingStreamEngine_LiveMainStreamer", "isSwitchingStreamEngine=" + isSwitchingStreamEngine);
        return isSwitchingStreamEngine;
    }

    @Override
    public void resetSingleStreamerEngineSwitchTimer() {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "resetSingleStreamerEngineSwitchTimer_LiveMainStreamer", "objIsEmpty=" + (singleStreamerEngineSwitchTimer == null));
        if (singleStreamerEngineSwitchTimer != null) {
            singleStreamerEngineSwitchTimer.resetLastSingleStreamerStateTime();
        }
    }

    /**
     * Clears the pending listener without calling it back, so a caller waiting on a switch gets no
     * result after exitRoom.
     */
    private void stopStreamEngineSwitch() {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "stopStreamEngineSwitch_LiveMainStreamer", "objIsEmpty=" + (singleStreamerEngineSwitchTimer == null));
        handler.removeCallbacks(null, null);
        streamEngineSwitchListener = null;
        isSwitchingStreamEngine = false;
        streamEngineTarget = "unknown";
        if (singleStreamerEngineSwitchTimer != null) {
            singleStreamerEngineSwitchTimer.stop();
            singleStreamerEngineSwitchTimer = null;
        }
    }

}
