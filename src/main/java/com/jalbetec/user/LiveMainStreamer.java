package com.jalbetec.user;
import android.content.SharedPreferences;
import android.opengl.EGLContext;
import android.util.Pair;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.jalbetec.StreamWindowManager;
import com.jalbetec.audio.AmsAudioManager;
import com.jalbetec.audio.AmsSystemAudioInfo;
import com.jalbetec.controller.ConfigManagerQueryEntry;
import com.jalbetec.controller.SMLiveController;
import com.jalbetec.listener.AccompanyListener;
import com.jalbetec.listener.LiveMultiPkListener;
import com.jalbetec.listener.LivePkListener;
import com.jalbetec.listener.LiveStreamerListener;
import com.jalbetec.listener.RoomStreamQosListener;
import com.jalbetec.listener.StreamEngineSwitchListener;
import com.jalbetec.listener.VideoPlayerPublishListener;
import com.jalbetec.log.AMSLog;
import com.jalbetec.log.Logger;
import com.jalbetec.model.AudioParameter;
import com.jalbetec.model.MSConfigInfo;
import com.jalbetec.model.StreamerStreamEngineParameter;
import com.jalbetec.model.VideoParameter;
import com.jalbetec.peer.BasePeerInterface;
import com.jalbetec.peer.PeerLiveMultiPkStateListener;
import com.jalbetec.peer.PeerLivePkStateListener;
import com.jalbetec.peer.PeerLiveStreamerListener;
import com.jalbetec.qos.HeadsetStats;
import com.jalbetec.qos.LiveMainStreamerQosChecker;
import com.jalbetec.qos.QosStats;
import com.jalbetec.stari.AMSTimeSyncListener;
import com.jalbetec.stari.AMSTimeSynchronizerInterface;
import com.jalbetec.stari.StariProxyInterface;
import com.jalbetec.utils.AMS;
import com.jalbetec.utils.FastChecker;
import com.jalbetec.utils.LiveActionTracker;
import com.jalbetec.utils.VideoDumpManager;
import com.jalbetec.video.VideoRecordingController;
import com.jalbetec.video.encoder.IMediaEncoder;
import com.jalbetec.video.encoder.MediaCodecProfile;
import com.jalbetec.video.encoder.OnVideoYuvFrameListener;
import com.jalbetec.video.preview.ICameraPreviewCallback;
import com.lorrenia.detector.ISafetyReviewDetectorCallback;
import com.lorrenia.starmaker.utils.AudioUtils;
import com.lorrenia.stvideosdk.core.common.IVideoEventCallback;
import com.lorrenia.stvideosdk.core.common.STSchedulerFinishResult;
import com.lorrenia.stvideosdk.core.encoder.EncoderConfig;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LiveMainStreamer extends BaseUser implements LiveMainStreamerInterface,
    PeerLiveStreamerListener, PeerLivePkStateListener, PeerLiveMultiPkStateListener,
    IMediaEncoder.VideoFrameEncodeCallback, VideoRecordingController.LiveOnTextureFrameAvailableListener,
    OnVideoYuvFrameListener, RoomStreamQosListener, IVideoEventCallback,
    MediaCodecProfile.MediaCodecProfileCallback, ICameraPreviewCallback, AMSTimeSyncListener {

  /**
   * Callback for a publish resolution switch. It fires only after the stream resolution has
   * actually changed, never for a mix-only change or for a width with no matching option.
   */
  interface SwitchPublishResolutionListener {
    void onSwitched();
  }

  private static final String TAG = "LiveMainStreamer";
  private static final String KEY_CAPTURE_RESOLUTION =
      "KEY_AMS_MAIN_STREAMER_CAPTURE_RESOLUTION";
  private static final int MULTI_PK_4P_SWITCH_RESOLUTION_THRESHOLD = 4;
  private static final int FRAMERATE_STATISTICS_INTERVAL = 10000;
  int role;
  private String streamerUid;
  private String roomId;
  private ViewGroup rootLayout;
  private StreamWindowManager streamWindowManager;
  private LiveStreamerListener liveStreamerListener;
  private BasePeerInterface basePeer;
  private LiveMainStreamerQosChecker streamerQosChecker;

  private HeadphoneBroadcastReceiver mHeadphoneReceiver;
  private VideoPlayerPublishListener videoPlayerPublishListener;
  private boolean keepCameraPreviewOnExit;
  private boolean cleanupVideoEngineOnExit;

  private SharedPreferences sharedPreferences;
  private boolean enableANS;
  private byte[] audioSpecificCache;
  private boolean headphoneIsPlugIn;

  private StreamEngineSwitchListener streamEngineSwitchListener;
  private boolean isSwitchingStreamEngine;
  private int audioEngineSwitch;
  private int videoEngineSwitch;

  private int phonePerfLevel;
  private Pair<Integer, String> levelDetail;
  private EncoderConfig encoderConfig;
  private AmsAudioManager amsAudioManager;
  private VideoRecordingController videoRecordingController;
  private SMLiveController audioRecordingController;
  private SingleStreamerEngineSwitchTimer singleStreamerEngineSwitchTimer;
  private ISafetyReviewDetectorCallback safetyReviewDetectorCallback;
  private STSchedulerFinishResult schedulerFinishResult;
  private StariProxyInterface stariProxy;
  private Logger framerateLogger;


  /**
   * 1000 * 5 = 5000 ms between single-streamer state checks.
   */
  private final int CHECK_SINGLE_STREAMER_STATE_PEROID_MS = 1000 * 5;
  private boolean enableChatHandlerThread = true;
  private String safeReviewModelFilePath;
  private String safeReviewJsonFilePath;
  private int safeReviewDetectModelType;
  private float vocalVolumeGainMultiplier = 1.0f;

  private boolean safeReviewEnable = false;
  private boolean startSafeReviewWhenEnterRoom = true;

  private Float videoEncFrameRate = 0f;
  private Float recordVideoFrameRate = 0f;
  private Float videoEncKbps = 0f;
  private List<Float> videoEncFrameRateList = new LinkedList<>();
  private LinkedList<Float> videoEncFrameRateList2min = new LinkedList<>();
  private List<Float> recordFrameRateList = new LinkedList<>();
  private List<Float> videoEncBitrateKbpsList = new LinkedList<>();
  private boolean enableFrameRateMonitor = true;
  private boolean isFrameRateMonitorStart = false;
  private long startFrameRateMonitorTime = 0;
  private long frameRateStatisticsTime = -1;
  private int curVideoHdEncodeDataSource = -1;
  private int curVideoSoftEncodeDataSource = -1;
  private int videoExpectFps = -1;
  private int mBeautySDKType = 0;
  /**
   * Re-posts itself every FRAMERATE_STATISTICS_INTERVAL (10000 ms) after each sample, so it keeps
   * running until it is removed from the handler.
   */
  private final Runnable frameRateMonitorRunnable = new Runnable() {
    @Override
    public void run() {
      frameRateMonitor();
      handler.postDelayed(frameRateMonitorRunnable, FRAMERATE_STATISTICS_INTERVAL);
    }
  };

  private boolean statisticsCreated = false;
  private EGLContext eglContext;
  private boolean isCameraOpened = false;
  private StreamerStreamEngineParameter streamerStreamEngineParameter
      = new StreamerStreamEngineParameter();
  private VideoParameter videoParameter = new VideoParameter();
  private AudioParameter aideoParameter = new AudioParameter();

  private FastChecker fastChecker = new FastChecker();
  private String currentStreamEngineType = "unknown";
  private String lastStreamEngineType = "unknown";
  private String streamEngineTarget = "zorro";
  private int connectMode;
  private ICameraPreviewCallback cameraPreviewCallback;
  private int mCameraPreviewWidth = 0;
  private int mCameraPreviewHeight = 0;

  private boolean isUserRetrying;
  private Map<String, SurfaceView> remoteUserSurfaceMap = new LinkedHashMap<>();
  private LivePkListener livePkListener;
  private LiveMultiPkListener liveMultiPkListener;
  private AccompanyListener liveAccompanyListener;
  private SurfaceView localPkSurfaceView;
  private SurfaceView remotePkSurfaceView;
  private Map<String, Integer> multiPkUsersSlotIndex = new HashMap<>();
  private ArrayList<String> multiPkMutedRemoteUids = new ArrayList<>();
  private final Set<String> multiPkFirstFrameRenderedUids = new HashSet<>();
  private final List<QosStats> multiPkPullStatsList = new ArrayList<>();
  private boolean abortPk = false;
  private boolean isPkStart = false;
  private boolean isMultiPkStart = false;
  private String remotePkUid;
  private long startAudioDumpTimeMs;
  private long audioDumpDuration;
  private boolean isSoft3A = true;
  private int enableNativeAccompanyPos = ConfigManagerQueryEntry.INVALID_VALUE;
  private AmsSystemAudioInfo systemAudioInfo;
  private int accomanyState = 6;
  private boolean currentStreamEngineValid = false;
  private boolean publishAddressAdded = false;
  private boolean isPublishAddressAddedError = false;
  private boolean switchResolutionResetEncType;
  private boolean localWindowOnTheLeft;
  private int lastPkMarginTop = 0;
  private int lastPkStreamHeight = 0;
  private int streamEngineSwitchRequestRetry = 0;
  private long requestStartTimeMs = 0;
  private int latencyAdjust = 0;
  private boolean mHeadphoneRegistered = false;
  private boolean mHasHeadphones = false;
  private final HeadsetStats headsetStats = new HeadsetStats();
  private boolean enableAudioBufferQos = true;
  private int mixVideoWidth = 0;
  private int streamVideoWidth = 0;
  private QosStats localVideoQos = new QosStats("video_local");
  private final FastChecker fastOnFrameChecker = new FastChecker();
  private float smoothFaceLevel = 0.3f;
  private int curVideoEngineEncodeType = -1;
  private int enableAEC = ConfigManagerQueryEntry.INVALID_VALUE;
  private int enableAGC = ConfigManagerQueryEntry.INVALID_VALUE;
  private int audioAECModeConfig = ConfigManagerQueryEntry.INVALID_VALUE;
  private boolean isHighPerformanceEnable = false;
  private boolean is1v1CallStarted = false;
  private boolean vocalVolumeGainEnabled;
  private MSConfigInfo msConfigInfo = new MSConfigInfo("", 1);
  private final Runnable runnableStopDumpAudio = this::stopAudioDumpWithUpload;
  private boolean enableAudioDumpUpload = false;
  private boolean audioDumpStarted = false;
  private boolean audioDumpFinished = false;
  private boolean isMultiPkingError = false;

  // Sends the fixed sequence header and key frame once a second.
  private final Runnable sendVideoRunnable = new Runnable() {
    @Override
    public void run() {
      setVideoSeqHeader(IMediaEncoder.SPS_PPS);
      // System.currentTimeMillis() * 10000 turns milliseconds into 100 ns ticks, so 1 ms becomes
      // 10000.
      sendVideoFrame(ByteBuffer.wrap(IMediaEncoder.I_FRAME), 42,
          System.currentTimeMillis() * 10000L, -1, 2);
      // Re-posts itself every 1000 ms and only stops when removed from the handler.
      handler.postDelayed(sendVideoRunnable, 1000);
    }
  };

  private final AMSTimeSynchronizerInterface timeSynchronizer;

  /**
   * Registers this instance with UserInterfaceManager before any other setup, so it becomes the
   * current user interface even if later steps fail.
   */
  public LiveMainStreamer() {
    LiveActionTracker.INSTANCE.newTrack("live");
    AMSLog.tracker(TAG, "mainstreamer", "create_LiveMainStreamer", "hash:" + hashCode());
    UserInterfaceManager.getInstance().setUserInterface(this);
    initSharedPreferences();
    timeSynchronizer = AMS.CreateTimeSynchronizer();
    // UnsatisfiedLinkError is an Error, not an Exception. Catching it lets construction finish
    // when the native library cannot load, and the failure is only printed and tracked.
    try {
      AudioUtils.loadMediaCoreLibraryOnce();
    } catch (UnsatisfiedLinkError e) {
      e.printStackTrace();
      AMSLog.tracker(TAG, "mainstreamer", "create_LiveMainStreamer_error", e.getMessage());
    }
  }

  /**
   * YUV frame conversion is turned on only for a zorro peer with a recording controller. The
   * result comes from VideoDumpManager either way.
   */
  public boolean enableDumpVideoData() {
    if (videoRecordingController != null && isZorroPeer()) {
      videoRecordingController.setEnableYUVFrameConvert(true);
    }
    return VideoDumpManager.getInstance().enableDumpVideo();
  }

  public void setLatency(int latency) {
    latencyAdjust = latency;
  }

  public void setSystemAudioInfo(AmsSystemAudioInfo systemAudioInfo) {
    AMSLog.tracker(TAG, "mainstreamer", "setSystemAudioInfo_LiveMainStreamer",
        "info:" + systemAudioInfo);
    this.systemAudioInfo = systemAudioInfo;
  }

  /**
   * The stream height is looked up from the optional parameters by width.
   */
  private void doSwitchResolution(int streamWidth, int mixWidth) {
    doSwitchResolution(streamWidth, mixWidth, null);
  }

  /**
   * Returns the height of the first optional parameter whose width equals streamWidth. For
   * example, options 540x960 and 720x1280 with width 720 give 1280. With no options or no match,
   * it keeps the current stream height.
   */
  private int getStreamHeightByOptionalVideo(int streamWidth) {
    if (streamerStreamEngineParameter.optionalVideoParameters != null) {
      for (VideoParameter videoParameter : streamerStreamEngineParameter.optionalVideoParameters) {
        if (videoParameter.width == streamWidth) {
          return videoParameter.height;
        }
      }
    }
    return streamerStreamEngineParameter.videoParameter.height;
  }

  private void doSwitchResolution(int streamWidth, int mixWidth,
      SwitchPublishResolutionListener switchPublishResolutionListener) {
    doSwitchResolution(streamWidth, getStreamHeightByOptionalVideo(streamWidth),
        mixWidth, switchPublishResolutionListener);
  }

  /**
   * Does nothing if optionalVideoParameters is null. The mix resolution is handled before the
   * stream resolution, and each changes only when a matching optional width exists.
   */
  private void doSwitchResolution(int streamWidth, int streamHeight, int mixWidth,
      SwitchPublishResolutionListener switchPublishResolutionListener) {
    if (streamerStreamEngineParameter.optionalVideoParameters == null) {
      return;
    }
    AMSLog
        .tracker(TAG, "mainstreamer", "doSwitchResolution_LiveMainStreamer",
            "stream width:" + streamerStreamEngineParameter.videoParameter.width
                + " -> " + streamWidth
                + ", stream height:" + streamerStreamEngineParameter.videoParameter.height
                + " -> " + streamHeight
                + ", mix width:" + mixVideoWidth + " -> " + mixWidth
                + ", useExternalVideoCapture=" + useExternalVideoCapture
                + ", useExternalVideoEncoding=" + useExternalVideoEncoding
                + ", switchResolutionResetEncType=" + switchResolutionResetEncType
                + ", useInternalVideoEncodingTexture=" + useInternalVideoEncodingTexture
                + ", videoEngineSwitch=" + videoEngineSwitch
                + ", isSwitchingStreamEngine=" + isSwitchingStreamEngine);

    // mixVideoWidth is set only when an option matches. An unmatched mixWidth leaves the old
    // value, so a later call with the same width tries again.
    if (mixVideoWidth != mixWidth) {
      for (int j = 0; j < streamerStreamEngineParameter.optionalVideoParameters.length; j++) {
        if (streamerStreamEngineParameter.optionalVideoParameters[j].width == mixWidth) {
          mixVideoWidth = mixWidth;
          VideoParameter videoParameter = streamerStreamEngineParameter.optionalVideoParameters[j];
          if (basePeer != null) {
            basePeer.setMixResolution(videoParameter.width, videoParameter.height,
                videoParameter.bitrateKbps);
          }
          AMSLog
              .tracker(TAG, "mainstreamer", "doSwitchResolution_chanageMix_LiveMainStreamer",
                  "change mix video to " + videoParameter.width + "P");
          break;
        }
      }
    }

    // A change in either width or height triggers the switch. The replacement is still chosen by
    // width alone, so the stored height becomes the option's height, which can differ from
    // streamHeight.
    if (streamerStreamEngineParameter.videoParameter.width != streamWidth
        || streamerStreamEngineParameter.videoParameter.height != streamHeight) {
      for (int i = 0; i < streamerStreamEngineParameter.optionalVideoParameters.length; i++) {
        if (streamerStreamEngineParameter.optionalVideoParameters[i].width == streamWidth) {
          streamerStreamEngineParameter.videoParameter
              = streamerStreamEngineParameter.optionalVideoParameters[i];
          VideoParameter videoParameter = streamerStreamEngineParameter.videoParameter;

          // While a stream engine switch is in progress with videoEngineSwitch set, the video
          // engine is not restarted here. Only the peer resolution below is updated.
          if (!isSwitchingStreamEngine || videoEngineSwitch == 0) {
            // The engine is stopped before the encode type is reset and then started again, so the
            // new engine starts with the new parameter and type.
            stopVideoEngine();

            if (useExternalVideoEncoding && switchResolutionResetEncType) {
              setLiveEncodeType(videoParameter);
            }
            startVideoEngine(currentStreamEngineType);

          }
          if (basePeer != null) {
            basePeer.setStreamResolution(videoParameter.width, videoParameter.height,
                videoParameter.bitrateKbps);
          }
          AMSLog
              .tracker(TAG, "mainstreamer", "doSwitchResolution_changeStream_LiveMainStreamer",
                  "change stream video to " + videoParameter.width + "x" + videoParameter.height);
          // Reached only after a matching stream option was applied, whether or not the engine was
          // restarted.
          if (switchPublishResolutionListener != null) {
            switchPublishResolutionListener.onSwitched();
          }
          break;
        }
      }
    }

  }

  /**
   * Returns the smaller of pkStreamWidth and every optional width. For example, options 540 and
   * 720 with input 720 give 540. If any option exists, the result never exceeds the smallest
   * option width. With no options, the input is returned unchanged.
   */
  private int getPKStreamVideoWidth(int pkStreamWidth) {
    if (streamerStreamEngineParameter.optionalVideoParameters == null) {
      return pkStreamWidth;
    }
    for (int i = 0; i < streamerStreamEngineParameter.optionalVideoParameters.length; i++) {
      int videoWidth = streamerStreamEngineParameter.optionalVideoParameters[i].width;
      if (videoWidth < pkStreamWidth) {
        pkStreamWidth = videoWidth;
      }
    }
    return pkStreamWidth;
  }

  /**
   * Unlike doSwitchResolution, this applies pkVideoParameter directly without needing it to be
   * among the optional parameters. If only the bitrate differs and the size is the same, nothing
   * changes.
   */
  private void switchResolutionStreamerMultiPk4p(VideoParameter pkVideoParameter,
      SwitchPublishResolutionListener switchPublishResolutionListener) {
    AMSLog
        .tracker(TAG, "mainstreamer", "switchResolutionStreamerMultiPk4p_LiveMainStreamer",
            "stream: " + streamerStreamEngineParameter.videoParameter.width + "x"
                + streamerStreamEngineParameter.videoParameter.height + " -> " + pkVideoParameter.width
                + "x" + pkVideoParameter.height + "@" + pkVideoParameter.bitrateKbps + "kbps"
                + " isSwitchingStreamEngine:" + isSwitchingStreamEngine
                + " videoEngineSwitch:" + videoEngineSwitch);
    if (streamerStreamEngineParameter.videoParameter.width != pkVideoParameter.width
        || streamerStreamEngineParameter.videoParameter.height != pkVideoParameter.height) {
      // The new parameter is stored before the engine restart, so startVideoEngine and
      // setLiveEncodeType see the 4-person size.
      streamerStreamEngineParameter.videoParameter = pkVideoParameter;
      // This uses the same engine-switch guard as doSwitchResolution. During an active video
      // engine switch, only the peer is told the new resolution.
      if (!isSwitchingStreamEngine || videoEngineSwitch == 0) {
        stopVideoEngine();
        if (useExternalVideoEncoding && switchResolutionResetEncType) {
          setLiveEncodeType(pkVideoParameter);
        }
        startVideoEngine(currentStreamEngineType);
      }
      if (basePeer != null) {
        basePeer.setStreamResolution(pkVideoParameter.width, pkVideoParameter.height,
            pkVideoParameter.bitrateKbps);
      }
      AMSLog
          .tracker(TAG, "mainstreamer",
              "switchResolutionStreamerMultiPk4p_changeStream_LiveMainStreamer",
              "change stream video to "
                  + pkVideoParameter.width + "x" + pkVideoParameter.height);
      if (switchPublishResolutionListener != null) {
        switchPublishResolutionListener.onSwitched();
      }
    }
  }

  /**
   * Starts from a clone of the current stream parameter, so every field except width, height and
   * bitrate keeps its current value. Those three come from msConfigInfo.multi.pk4.
   */
  private VideoParameter buildMultiPk4pVideoParameter() {
    VideoParameter pkVideoParameter;

    pkVideoParameter = streamerStreamEngineParameter.videoParameter.clone();
    pkVideoParameter.width = msConfigInfo.multi.pk4.vidWidth;
    pkVideoParameter.height = msConfigInfo.multi.pk4.vidHeight;
    pkVideoParameter.bitrateKbps = msConfigInfo.multi.pk4.vidBrKbps;
    return pkVideoParameter;
  }

}
