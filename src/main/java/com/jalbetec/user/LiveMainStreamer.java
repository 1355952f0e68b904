/*
 * Runs the host side of a live broadcast. For each stream engine type it decides whether video and
 * audio are captured and encoded here or by the engine, and it forwards frames, encoded audio and
 * control calls to a BasePeerInterface, whose callbacks come back here and go on to app listeners.
 * init builds the peer from the parameter block, enterRoom starts the peer and both engines, and
 * exitRoom stops them again. An engine switch saves playback state in streamEngineContext, stops
 * the peer, rebuilds it on onLiveStop or on an encoder-release event, and restores the state in
 * onLiveStart. PK, multi-PK and guest links share streamWindowManager, the baseline widths and
 * checkStreamer3A.
 */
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
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import com.jalbetec.model.StreamerInfo;
import com.jalbetec.statistics.StatisticsMainStreamer;
import com.jalbetec.utils.SystemUtils;
import android.app.Application;
import com.jalbetec.log.AMSLogManager;
import com.jalbetec.utils.StreamContext;
import com.lorrenia.stvideosdk.core.filter.FilterParam;
import com.lorrenia.stvideosdk.core.filter.OnSwitchPropsCompleteListener;
import android.content.Context;
import com.jalbetec.log.Spdlog;
import com.jalbetec.model.RoomInfo;
import com.jalbetec.utils.BitrateLogger;
import java.io.File;
import com.jalbetec.audio.engine.IAudioEngine;
import com.jalbetec.stari.InitTen264Callback;
import com.jalbetec.model.AuxStreamInfo;
import com.jalbetec.video.encoder.MediaCodecUtils;
import android.util.Log;
import com.jalbetec.listener.AMSGameCommonListener;
import com.jalbetec.listener.AMSGameEngineListener;
import com.jalbetec.listener.SwitchStreamListener;
import com.jalbetec.model.AMSGameInfo;
import com.jalbetec.model.AMSGameUserInfo;
import com.jalbetec.model.AMSMixStreamLayout;
import com.jalbetec.model.RtnPublishInfo;
import com.jalbetec.utils.AMSRtnUtils;
import com.jalbetec.video.preview.CameraPreviewView;
import com.lorrenia.starmaker.audio.basic.AudioEffects;
import com.lorrenia.starmaker.audio.parms.effect.AEParam;
import java.net.URI;
import java.net.URISyntaxException;
import android.os.Build;
import com.jalbetec.model.AMSDebugOnlineInfo;
import com.jalbetec.qos.AMSDeviceMonitor;
import com.jalbetec.video.preview.VideoEffectEngineParam;
import com.lorrenia.stvideosdk.core.filter.FilterConfig;
import org.json.JSONException;
import org.json.JSONObject;
import com.jalbetec.listener.ConnectListener;
import com.jalbetec.model.StreamTokenInfo;
import com.lorrenia.detector.AudioDetectorConfig;
import com.lorrenia.starmaker.audio.SMLyricSentBean;
import com.lorrenia.starmaker.audio.SMMidiNote;
import com.lorrenia.starmaker.audio.SMNoteInfo;
import android.view.View;
import com.jalbetec.model.ConnectModel;
import android.media.AudioManager;
import com.jalbetec.utils.AudioDeviceUtils;
import com.jalbetec.video.encoder.MediaCodecBaseEncoder;
import com.lorrenia.starmaker.utils.BluetoothUtils;
import android.media.MediaFormat;
import com.jalbetec.controller.ConfigManager;
import com.jalbetec.statistics.IStatisticsParamProxy;
import com.lorrenia.stvideosdk.core.common.VideoEvent;
import com.lorrenia.stvideosdk.core.common.VideoEventCode;
import java.util.Collections;
import android.bluetooth.BluetoothHeadset;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import com.jalbetec.utils.ToastUtils;
import android.content.BroadcastReceiver;
import com.jalbetec.model.StreamerStats;
import com.jalbetec.sei.MediaSideInfoTimeSync;
import com.lorrenia.stvideosdk.core.common.OnFaceDetectListener;
import com.lorrenia.stvideosdk.core.exception.STCameraException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Implements the host interface together with the peer, PK, multi-PK, encoder, texture, YUV, QoS,
 * video event, codec profile, camera preview and time sync callback interfaces. The peer, the
 * recording controllers and the time synchronizer therefore call straight back into this one
 * object, and most callbacks only update state here before passing the event on to whichever app
 * listener is registered.
 */
public class LiveMainStreamer extends BaseUser implements LiveMainStreamerInterface,
    PeerLiveStreamerListener, PeerLivePkStateListener, PeerLiveMultiPkStateListener,
    IMediaEncoder.VideoFrameEncodeCallback, VideoRecordingController.LiveOnTextureFrameAvailableListener,
    OnVideoYuvFrameListener, RoomStreamQosListener, IVideoEventCallback,
    MediaCodecProfile.MediaCodecProfileCallback, ICameraPreviewCallback, AMSTimeSyncListener {

  /**
   * Callback handed to the resolution switch helpers. It runs only after the published stream size
   * really changed and after the peer got the new size. Every caller uses it to restart or stop
   * the QoS checker for the new size.
   */
  interface SwitchPublishResolutionListener {
    void onSwitched();
  }

  private static final String TAG = "LiveMainStreamer";
  /**
   * Preference key under which the capture size is stored as a "WIDTHxHEIGHT" string.
   * saveVideoCaptureSize writes it from the server config and getVideoCaptureSize parses it.
   */
  private static final String KEY_CAPTURE_RESOLUTION =
      "KEY_AMS_MAIN_STREAMER_CAPTURE_RESOLUTION";
  private static final int MULTI_PK_4P_SWITCH_RESOLUTION_THRESHOLD = 4;
  /**
   * Period of frameRateMonitorRunnable in milliseconds, so one frame-rate sample is taken every 10
   * s.
   */
  private static final int FRAMERATE_STATISTICS_INTERVAL = 10000;
  /**
   * Role passed to enterRoom. updateStreamInfos2Peer pushes window layouts to the peer only when
   * it is 0. With role 0, parameter conversion fails when no push URL can be generated.
   */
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
  /**
   * Set by exitRoom(keepCameraPreview). While it is true, stopVideoEngine stops encoding but keeps
   * the recording controller and its preview alive.
   */
  private boolean keepCameraPreviewOnExit;
  /**
   * Set in onLiveStop when a zego-type peer stops with the preview kept. It makes the next
   * stopVideoEngine outside the room release the controller even though the current engine is a
   * zego type, and stopVideoEngine clears it again.
   */
  private boolean cleanupVideoEngineOnExit;

  private SharedPreferences sharedPreferences;
  private boolean enableANS;
  /**
   * Last codec config bytes from the external audio encoder, kept as they are handed to the peer.
   */
  private byte[] audioSpecificCache;
  private boolean headphoneIsPlugIn;

  private StreamEngineSwitchListener streamEngineSwitchListener;
  /**
   * True from the moment switchStreamEngine accepts a target until onLiveStart completes the
   * switch or an error, retry limit or exitRoom clears it. Many callbacks take a different branch
   * while it is set.
   */
  private boolean isSwitchingStreamEngine;
  /**
   * Audio transition code from decideAvEngineSwitchState, one of the AudioEngineSwitch values. It
   * selects what saveStreamEngineSwitchContext stops and what streamEngineContextResume restores,
   * and is reset to 0 after the resume.
   */
  private int audioEngineSwitch;
  /**
   * Video transition code from decideAvEngineSwitchState, one of the VideoEngineSwitch values. It
   * is non-zero only while a switch is pending, and the resolution helpers skip their own encoder
   * restart in that case because the resume restarts video.
   */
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


  private final int CHECK_SINGLE_STREAMER_STATE_PEROID_MS = 1000 * 5;
  /**
   * Passed to the audio controller when it is created. loadConfig sets it, and an unset config
   * value counts as enabled.
   */
  private boolean enableChatHandlerThread = true;
  private String safeReviewModelFilePath;
  private String safeReviewJsonFilePath;
  private int safeReviewDetectModelType;
  /**
   * Factor applied by applyVocalVolumeGain while gain is enabled. setVocalVolumeGainMultiplier
   * only accepts values of 1.0 or more, so it never drops below its starting 1.0.
   */
  private float vocalVolumeGainMultiplier = 1.0f;

  /**
   * Copied into the recording controller when startCameraPreview creates it, and into the audio
   * controller when startAudioEngine creates it. A later change only reaches controllers created
   * afterwards.
   */
  private boolean safeReviewEnable = false;
  /**
   * When true, enterRoom starts detection on the recording controller if one already exists.
   */
  private boolean startSafeReviewWhenEnterRoom = true;

  /**
   * Latest encoder output fps, written on the handler by onMediaCodecProfileCallback and read by
   * frameRateMonitor and by the local video QoS report.
   */
  private Float videoEncFrameRate = 0f;
  private Float recordVideoFrameRate = 0f;
  private Float videoEncKbps = 0f;
  /**
   * Whole-session histories of encoder fps, camera fps and encoder kbps, one entry per monitor
   * tick. frameRateStatistics removes the max and min in place before averaging.
   */
  private List<Float> videoEncFrameRateList = new LinkedList<>();
  /**
   * Sliding window of the most recent encoder fps samples. frameRateMonitor caps it at 13 entries,
   * about 130 s at one sample per 10 s, and uses it for the low-fps check.
   */
  private LinkedList<Float> videoEncFrameRateList2min = new LinkedList<>();
  private List<Float> recordFrameRateList = new LinkedList<>();
  private List<Float> videoEncBitrateKbpsList = new LinkedList<>();
  private boolean enableFrameRateMonitor = true;
  /**
   * Flips to true on the first tick that has valid rates. That tick writes the encoder description
   * header and stamps startFrameRateMonitorTime.
   */
  private boolean isFrameRateMonitorStart = false;
  private long startFrameRateMonitorTime = 0;
  /**
   * Delay in ms after monitor start at which a mid-session summary is written. Values below 1
   * disable it, and it is set back to -1 after use so the summary is written at most once.
   */
  private long frameRateStatisticsTime = -1;
  private int curVideoHdEncodeDataSource = -1;
  private int curVideoSoftEncodeDataSource = -1;
  /**
   * Fps asked for by the peer after the encodeMaxFrameRate cap. frameRateMonitor stays idle until
   * this is positive, which only happens on the external encoding path.
   */
  private int videoExpectFps = -1;
  /**
   * Beauty SDK type taken from the first startCameraPreview that creates the controller, and
   * reported to statistics by startPeer.
   */
  private int mBeautySDKType = 0;
  /**
   * Self-rescheduling sampler: it runs frameRateMonitor, then posts itself again 10 s later.
   * stopFrameRateMonitorRunnable or the handler purge in exitRoom ends the loop.
   */
  private final Runnable frameRateMonitorRunnable = new Runnable() {
    @Override
    public void run() {
      frameRateMonitor();
      handler.postDelayed(frameRateMonitorRunnable, FRAMERATE_STATISTICS_INTERVAL);
    }
  };

  /**
   * Set once startPeer has created the statistics session. updateStatisticsCameraInfo reports the
   * camera size only when this and isCameraOpened are both true, so the report comes from
   * whichever of the two events happens last.
   */
  private boolean statisticsCreated = false;
  /**
   * Shared GL context from the recording controller. It is fetched on the first texture frame and
   * then passed with every texture to the peer.
   */
  private EGLContext eglContext;
  /**
   * Set when the camera reports status 0 and cleared by exitRoom. It gates the camera-size
   * statistics.
   */
  private boolean isCameraOpened = false;
  /**
   * Parameter block read by init, the engines, the QoS checker and statistics.
   * setStreamerStreamEngineParameter replaces it, and msConfigSetStreamParameter fills in its
   * current and optional video choices.
   */
  private StreamerStreamEngineParameter streamerStreamEngineParameter
      = new StreamerStreamEngineParameter();
  private VideoParameter videoParameter = new VideoParameter();
  private AudioParameter aideoParameter = new AudioParameter();

  private FastChecker fastChecker = new FastChecker();
  /**
   * Engine type confirmed by the last onLiveStart. It stays "unknown" until the first live start,
   * and onError treats "unknown" as never having gone live.
   */
  private String currentStreamEngineType = "unknown";
  /**
   * Engine type in use before addPublishAddress switched engines. removePublishAddress uses it to
   * switch back.
   */
  private String lastStreamEngineType = "unknown";
  /**
   * Engine type being started or switched to. init builds the peer for it. onLiveStart, failed
   * switches and the retry limit reset it to "unknown".
   */
  private String streamEngineTarget = "zorro";
  /**
   * Mode set by setConnectMode. The values 0 to 5 take different branches in addPeer, removePeer,
   * the parameter setup and layout. Mode 5 is the one the QoS scene reports as video_call_1v1.
   */
  private int connectMode;
  /**
   * App callback that receives the camera events forwarded by this object. It is replaced on each
   * startCameraPreview and cleared by exitRoom.
   */
  private ICameraPreviewCallback cameraPreviewCallback;
  /**
   * Capture size used for the last preview start, taken from the stored preference rather than
   * from the caller's preview size, and reported to statistics.
   */
  private int mCameraPreviewWidth = 0;
  private int mCameraPreviewHeight = 0;

  /**
   * True while retryEnterRoom's re-switch is running. It prevents a second retry, lets
   * stopStreamEngine save state even though the engine is marked invalid, and makes an enter-room
   * failure report 101 instead of switching again. onLiveStart and reportLiveInterrupt clear it.
   */
  private boolean isUserRetrying;
  /**
   * Remote multi-PK surfaces by uid, added in onPeerMultiPkStart and removed in onPeerMultiPkStop.
   * The linked map keeps join order, which the layout loops follow.
   */
  private Map<String, SurfaceView> remoteUserSurfaceMap = new LinkedHashMap<>();
  private LivePkListener livePkListener;
  private LiveMultiPkListener liveMultiPkListener;
  private AccompanyListener liveAccompanyListener;
  private SurfaceView localPkSurfaceView;
  private SurfaceView remotePkSurfaceView;
  /**
   * Last uid-to-slot map given to buildMultiPkWindow. updateMultiPkLayoutParams reuses it on
   * viewport changes.
   */
  private Map<String, Integer> multiPkUsersSlotIndex = new HashMap<>();
  /**
   * Remote uids the app muted during multi-PK. buildMultiPkWindow unmutes every other remote, and
   * stopMultiPk drops a uid when it leaves.
   */
  private ArrayList<String> multiPkMutedRemoteUids = new ArrayList<>();
  /**
   * Uids whose first multi-PK frame has been rendered. The entry is read and removed when that
   * uid's pull stats are recorded.
   */
  private final Set<String> multiPkFirstFrameRenderedUids = new HashSet<>();
  /**
   * One pull record per opponent, collected as opponents leave and reported together when the last
   * one is gone.
   */
  private final List<QosStats> multiPkPullStatsList = new ArrayList<>();
  /**
   * Set by stopPk and onPkStop and cleared by startPk. While it is true, buildPkWindow and
   * updatePkLayoutParams do nothing, so a late layout call cannot rebuild a finished PK.
   */
  private boolean abortPk = false;
  /**
   * Two-person and multi-person PK flags. They drive the 3A choice, the QoS scene, the teardown in
   * stopPeer and the single-engine timer.
   */
  private boolean isPkStart = false;
  private boolean isMultiPkStart = false;
  /**
   * Opponent uid of the current two-person PK, used for layout, unmuting and stopPk from stopPeer.
   */
  private String remotePkUid;
  /**
   * Start time of the running audio dump and total dumped time across sessions.
   * stopAudioDumpWithUpload adds each session to the total.
   */
  private long startAudioDumpTimeMs;
  private long audioDumpDuration;
  /**
   * Passed to the peer in startPeer. A change takes effect on the next peer start.
   */
  private boolean isSoft3A = true;
  private int enableNativeAccompanyPos = ConfigManagerQueryEntry.INVALID_VALUE;
  /**
   * Device audio settings. enterRoom creates it when missing, loadConfig adjusts it, and
   * startAudioEngine requires it for external capture.
   */
  private AmsSystemAudioInfo systemAudioInfo;
  /**
   * Accompaniment state. The play, pause and stop calls write 1, 2 and 4, the accompaniment
   * callbacks write 5 and 7, and 6 is written back after a switch has saved the state. pause and
   * resume only act from 1 and 2.
   */
  private int accomanyState = 6;
  /**
   * True between onLiveStart and stopPeer. switchStreamEngine answers a switch to the current type
   * at once only while this is true, and stopStreamEngine saves context only then.
   */
  private boolean currentStreamEngineValid = false;
  /**
   * True after addPublishAddress succeeded. A disconnect while it is set turns into
   * isPublishAddressAddedError, which blocks both the engine fallback and retryEnterRoom support.
   */
  private boolean publishAddressAdded = false;
  private boolean isPublishAddressAddedError = false;
  /**
   * True when the hardware and software encode data sources differ. A resolution switch then
   * recomputes the encode type before restarting the encoder.
   */
  private boolean switchResolutionResetEncType;
  /**
   * Whether the local PK window takes slot 20 (left) or slot 21 (right).
   */
  private boolean localWindowOnTheLeft;
  /**
   * Last PK top margin and stream height. onRenderViewportChanged reapplies them after a fold
   * change, and multi-PK keeps its top margin here too.
   */
  private int lastPkMarginTop = 0;
  private int lastPkStreamHeight = 0;
  /**
   * Counts attempts in startStreamEngineSwitch. switchStreamEngine resets it to 0 for every new
   * target.
   */
  private int streamEngineSwitchRequestRetry = 0;
  private long requestStartTimeMs = 0;
  /**
   * Latency handed to the audio controller's startLive. It only reaches controllers created after
   * it is set.
   */
  private int latencyAdjust = 0;
  /**
   * Guards unregisterHeadsetPlugReceiver, so that only a receiver registered by enterRoom is
   * unregistered.
   */
  private boolean mHeadphoneRegistered = false;
  /**
   * Headphone presence from the sticky plug intent, the bluetooth and wired checks, and later plug
   * broadcasts. checkStreamer3A and the audio dump depend on it.
   */
  private boolean mHasHeadphones = false;
  /**
   * Wired and bluetooth headset state, refreshed on registration and on broadcasts. exitRoom
   * reports it and then resets it.
   */
  private final HeadsetStats headsetStats = new HeadsetStats();
  /**
   * Passed to new audio controllers. loadConfig turns it off only when the config value is 0.
   */
  private boolean enableAudioBufferQos = true;
  /**
   * Mix width and full-size stream width taken from the parameters. PK and split connections
   * shrink the stream below streamVideoWidth, and comparing the current width with it tells
   * whether to switch back.
   */
  private int mixVideoWidth = 0;
  private int streamVideoWidth = 0;
  /**
   * Local video QoS snapshot refreshed by onLocalVideoQuality and returned by getVideoQos.
   */
  private QosStats localVideoQos = new QosStats("video_local");
  private final FastChecker fastOnFrameChecker = new FastChecker();
  /**
   * Smoothing level applied when the debug command turns face smoothing on.
   */
  private float smoothFaceLevel = 0.3f;
  /**
   * Encode type chosen by setLiveEncodeType: 0 or 1 for external encoding, 1 for internal YUV, 2
   * for internal texture. It stays -1 until the first choice, and startCameraPreview uses that -1
   * to start the video engine once inside the room.
   */
  private int curVideoEngineEncodeType = -1;
  /**
   * AEC, AGC and AEC mode values from config, or INVALID_VALUE when unset. checkStreamer3A maps
   * the unset value to different defaults for each headphone and connection case.
   */
  private int enableAEC = ConfigManagerQueryEntry.INVALID_VALUE;
  private int enableAGC = ConfigManagerQueryEntry.INVALID_VALUE;
  private int audioAECModeConfig = ConfigManagerQueryEntry.INVALID_VALUE;
  /**
   * High performance flag from the first startCameraPreview that creates the controller, reported
   * by startPeer.
   */
  private boolean isHighPerformanceEnable = false;
  /**
   * True from start1v1Call until exitRoom. While it is set, guest connect and disconnect callbacks
   * are ignored and the QoS scene is video_call_1v1.
   */
  private boolean is1v1CallStarted = false;
  /**
   * When true, voice volumes sent to the engine are scaled by vocalVolumeGainMultiplier. It is off
   * until setVocalVolumeGainEnabled turns it on.
   */
  private boolean vocalVolumeGainEnabled;
  /**
   * Parsed server config. msConfigSetStreamParameter replaces it on each parameter update, and
   * many engine and layout choices read its solo, multi and game sections.
   */
  private MSConfigInfo msConfigInfo = new MSConfigInfo("", 1);
  /**
   * Posted 2 minutes after an audio dump starts so that the dump stops by itself.
   */
  private final Runnable runnableStopDumpAudio = this::stopAudioDumpWithUpload;
  /**
   * Audio dump gates. Upload is enabled only by config value 1. started marks a running session,
   * and finished becomes true once the total dumped time reaches 120 s, after which no new session
   * starts.
   */
  private boolean enableAudioDumpUpload = false;
  private boolean audioDumpStarted = false;
  private boolean audioDumpFinished = false;
  /**
   * Set when a disconnect error arrives during multi-PK. stopPeer then reports error 401 to the
   * multi-PK listener once and clears it.
   */
  private boolean isMultiPkingError = false;

  // Sends the fixed sequence header and key frame once a second.
  private final Runnable sendVideoRunnable = new Runnable() {
    @Override
    public void run() {
      setVideoSeqHeader(IMediaEncoder.SPS_PPS);
      // Type 42 is the value sendVideoFrame passes to the profiler as a key frame. The pts is the
      // wall clock in ms times 10000, and the flag 2 is forwarded unchanged to the peer.
      sendVideoFrame(ByteBuffer.wrap(IMediaEncoder.I_FRAME), 42,
          System.currentTimeMillis() * 10000L, -1, 2);
      handler.postDelayed(sendVideoRunnable, 1000);
    }
  };

  /**
   * Created in the constructor and started in init against the push URL with this object as
   * listener. exitRoom destroys it.
   */
  private final AMSTimeSynchronizerInterface timeSynchronizer;

  /**
   * Starts a new action track, registers this object as the current user interface, opens the
   * preference store and creates the time synchronizer. It then loads the native media library. A
   * link failure is only logged, so construction always completes.
   */
  public LiveMainStreamer() {
    LiveActionTracker.INSTANCE.newTrack("live");
    AMSLog.tracker(TAG, "mainstreamer", "create_LiveMainStreamer", "hash:" + hashCode());
    UserInterfaceManager.getInstance().setUserInterface(this);
    initSharedPreferences();
    timeSynchronizer = AMS.CreateTimeSynchronizer();
    try {
      AudioUtils.loadMediaCoreLibraryOnce();
    } catch (UnsatisfiedLinkError e) {
      e.printStackTrace();
      AMSLog.tracker(TAG, "mainstreamer", "create_LiveMainStreamer_error", e.getMessage());
    }
  }

  /**
   * Enables YUV frame conversion for the dump only when the peer is a zorro one, then enables the
   * dump and returns the dump manager's result.
   */
  public boolean enableDumpVideoData() {
    if (videoRecordingController != null && isZorroPeer()) {
      videoRecordingController.setEnableYUVFrameConvert(true);
    }
    return VideoDumpManager.getInstance().enableDumpVideo();
  }

  /**
   * Stored only. It reaches the audio engine the next time startAudioEngine creates a controller.
   */
  public void setLatency(int latency) {
    latencyAdjust = latency;
  }

  /**
   * Replaces the audio settings used by loadConfig, the debug command and new audio controllers.
   */
  public void setSystemAudioInfo(AmsSystemAudioInfo systemAudioInfo) {
    AMSLog.tracker(TAG, "mainstreamer", "setSystemAudioInfo_LiveMainStreamer",
        "info:" + systemAudioInfo);
    this.systemAudioInfo = systemAudioInfo;
  }

  /**
   * Switches without a listener, taking the stream height from the optional list for streamWidth.
   */
  private void doSwitchResolution(int streamWidth, int mixWidth) {
    doSwitchResolution(streamWidth, mixWidth, null);
  }

  /**
   * Returns the height of the first optional parameter whose width matches, or else the current
   * height. Example: optional parameters 720x1280 and 540x960 with streamWidth 540 give 960, and
   * streamWidth 480 gives the current height.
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

  /**
   * Resolves the height for streamWidth before the main switch, so callers only name widths.
   */
  private void doSwitchResolution(int streamWidth, int mixWidth,
      SwitchPublishResolutionListener switchPublishResolutionListener) {
    doSwitchResolution(streamWidth, getStreamHeightByOptionalVideo(streamWidth),
        mixWidth, switchPublishResolutionListener);
  }

  /**
   * Moves the mix and the published stream only to sizes present in optionalVideoParameters. A
   * width with no entry leaves that side unchanged and the listener is not called. Without an
   * optional list the method returns at once.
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

    // The mix side changes only on a real width change, and only if some optional entry has that
    // width. The peer then gets that entry's height and bitrate.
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

    // The change test uses both width and height, but the replacement is found by width alone, so
    // the first entry with that width wins even if its height differs from streamHeight.
    if (streamerStreamEngineParameter.videoParameter.width != streamWidth
        || streamerStreamEngineParameter.videoParameter.height != streamHeight) {
      for (int i = 0; i < streamerStreamEngineParameter.optionalVideoParameters.length; i++) {
        if (streamerStreamEngineParameter.optionalVideoParameters[i].width == streamWidth) {
          streamerStreamEngineParameter.videoParameter
              = streamerStreamEngineParameter.optionalVideoParameters[i];
          VideoParameter videoParameter = streamerStreamEngineParameter.videoParameter;

          // During an engine switch with a video transition pending, the encoder is left alone
          // because the switch restarts it. Otherwise encoding stops and restarts at the new size
          // on the current engine.
          if (!isSwitchingStreamEngine || videoEngineSwitch == 0) {
            stopVideoEngine();

            // The encode type only needs recomputing on the external encoding path when the two
            // encode data sources differ.
            if (useExternalVideoEncoding && switchResolutionResetEncType) {
              setLiveEncodeType(videoParameter);
            }
            startVideoEngine(currentStreamEngineType);

          }
          // The peer learns the new size even when the encoder restart was skipped, so the
          // published size and the switch state stay in step.
          if (basePeer != null) {
            basePeer.setStreamResolution(videoParameter.width, videoParameter.height,
                videoParameter.bitrateKbps);
          }
          AMSLog
              .tracker(TAG, "mainstreamer", "doSwitchResolution_changeStream_LiveMainStreamer",
                  "change stream video to " + videoParameter.width + "x" + videoParameter.height);
          if (switchPublishResolutionListener != null) {
            switchPublishResolutionListener.onSwitched();
          }
          break;
        }
      }
    }

  }

  /**
   * Returns the smallest of pkStreamWidth and every optional width. Example: optional widths 720
   * and 540 with input 720 give 540. Without an optional list, or with an empty one, the input
   * comes back unchanged.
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
   * Unlike doSwitchResolution, this applies the given parameter directly without looking it up in
   * the optional list. Nothing happens when width and height already match, and then the listener
   * is not called.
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
      streamerStreamEngineParameter.videoParameter = pkVideoParameter;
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
   * Clones the current video parameter and overrides width, height and bitrate from the 4-person
   * PK config, so encoder settings such as strategy and data source are kept.
   */
  private VideoParameter buildMultiPk4pVideoParameter() {
    VideoParameter pkVideoParameter;

    pkVideoParameter = streamerStreamEngineParameter.videoParameter.clone();
    pkVideoParameter.width = msConfigInfo.multi.pk4.vidWidth;
    pkVideoParameter.height = msConfigInfo.multi.pk4.vidHeight;
    pkVideoParameter.bitrateKbps = msConfigInfo.multi.pk4.vidBrKbps;
    return pkVideoParameter;
  }

    @Override
    public void updatePushUrl(String pushUrl, String cncPushUrl) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "updatePushUrl_LiveMainStreamer", "objIsEmpty=" + (basePeer == null));
        if (basePeer != null) {
            String finalPushUrl = generatePushUrl(pushUrl, basePeer.getStreamEngineType());
            if (!TextUtils.isEmpty(finalPushUrl)) {
                if (!TextUtils.isEmpty(pushUrl)) {
                    streamerStreamEngineParameter.pushUrl = pushUrl;
                }
                if (!TextUtils.isEmpty(cncPushUrl)) {
                    streamerStreamEngineParameter.cncPushUrl = cncPushUrl;

                    // The marker value is System.nanoTime in ms, a monotonic counter rather than
                    // wall-clock time. Only the copy sent to the peer carries it.
                    String nowTimeStr = System.nanoTime() / 1000000 + "";
                    String priFlag = "wsPRI=" + nowTimeStr;

                    cncPushUrl = cncPushUrl + "&" + priFlag;
                }
                basePeer.updatePushUrl(finalPushUrl, cncPushUrl);
            }
        }
    }

    @Override
    public void switchResolution(int width, int height) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "switchResolution_LiveMainStreamer", "width=" + width + ", height=" + height + ", objIsEmpty=" + (basePeer == null));
        // 若当前已经在pk状态中，则分辨率维持在小流状态
        if (this.streamVideoWidth != this.streamerStreamEngineParameter.videoParameter.width) {
            doSwitchResolution(getPKStreamVideoWidth(width), width);
        } else {
            doSwitchResolution(width, width);
        }
    }

    @Override
    public void prepareMultiPk(String streamType) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "prepareMultiPk_LiveMainStreamer", "streamType=" + streamType + ", currentStreamEngineType=" + currentStreamEngineType + ", liveMultiPkListener=" + AMS.HashCode(liveMultiPkListener));

        // 检查当前引擎是否已可直接使用（zego 与 zegoplus 互相兼容）
        boolean sameEngine = TextUtils.equals(streamType, currentStreamEngineType)
                || (TextUtils.equals(streamType, "zego")&& TextUtils.equals(currentStreamEngineType, "zegoplus"))
                || (TextUtils.equals(streamType, "zegoplus")&& TextUtils.equals(currentStreamEngineType, "zego"));
        // A switch already in progress always takes the switch path, even for the same type.
        // switchStreamEngine then either adopts this listener for the same target or fails it for
        // another one.
        if (!isSwitchingStreamEngine && sameEngine) {
            if (basePeer != null) {
                basePeer.prepareMultiPk();
            }
            if (liveMultiPkListener != null) {
                liveMultiPkListener.onMultiPkReady();
            }
        } else {
            StatisticsMainStreamer.INSTANCE.onSwitchStreamEngine("start", 1);
            switchStreamEngine(streamType, (state, s, s1) -> {
                long timeCost = StatisticsMainStreamer.INSTANCE.onSwitchStreamEngine("stop", 1);
                AMSLog.tracker("LiveMainStreamer", "mainstreamer", "prepareMultiPk_result_LiveMainStreamer", "state=" + state + ", liveMultiPkListener=" + AMS.HashCode(liveMultiPkListener) + ", switchStreamEngineDurationMs=" + timeCost);
                if (liveMultiPkListener != null) {
                    if (state) {
                        if (basePeer != null) {
                            basePeer.prepareMultiPk();
                        }
                        liveMultiPkListener.onMultiPkReady();
                    } else {
                        liveMultiPkListener.onMultiPkError(106, streamerUid, "switchStreamFail");
                    }
                }
            });
        }
    }

    @Override
    public void startMultiPk(LinkedList<String> remoteUids, String pkId) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "startMultiPk_LiveMainStreamer", "remoteUids=" + remoteUids + ",pkId=" + pkId + ", basePeer=" + AMS.HashCode(basePeer));
        if (remoteUids == null || remoteUids.isEmpty()) {
            return;
        }

        if (!isMultiPkStart) {
            multiPkFirstFrameRenderedUids.clear();
            multiPkPullStatsList.clear();
        }

        removeAllSecondaryStreamerPeers();
        isMultiPkStart = true;

        for (String uid : remoteUids) {
            startFirstFrameRenderStats(uid, true, "pk-4");
            if (basePeer != null) {
                basePeer.startMultiPk(uid, pkId);
            }
        }

        // 3A is recomputed because a running multi-PK changes the AEC and AGC choice when
        // headphones are in use.
        checkStreamer3A();
    }

    /**
     * 记录单个对方主播的播放统计，并从首帧记录中移除。
     */
    private void recordMultiPkPlayStatsForUid(String uid) {
        // With a peer present, uids it no longer lists are skipped, so stopping the same uid twice
        // records it once. Empty uids and the local user are never recorded.
        if (basePeer != null && !basePeer.getMultiPkRemoteUsers().contains(uid)) {
            return;
        }
        if (TextUtils.isEmpty(uid) || TextUtils.equals(uid, userId)) return;
        QosStats pullStats = new QosStats("video_remote");
        pullStats.userId = uid;
        // extr holds 1 when the uid's first frame was rendered and 0 otherwise.
        // reportMultiPkPlayStatsQos counts the ones.
        pullStats.extr = multiPkFirstFrameRenderedUids.contains(uid) ? 1 : 0;
        multiPkPullStatsList.add(pullStats);
        multiPkFirstFrameRenderedUids.remove(uid);
    }

    /**
     * 退出 PK 时上报视频流拉取统计，并清空状态。
     */
    private void reportMultiPkPlayStatsQos() {
        // Example: three recorded opponents of which two rendered a frame give
        // onMultiPkStats(peer, 3, 2). Both collections are cleared whether or not anything was
        // reported.
        int totalPkAnchorCount = multiPkPullStatsList.size();
        if (totalPkAnchorCount <= 0) {
            multiPkFirstFrameRenderedUids.clear();
            multiPkPullStatsList.clear();
            return;
        }
        int rendered = 0;
        for (QosStats s : multiPkPullStatsList) {
            if (s.extr == 1) rendered++;
        }
        StatisticsMainStreamer.INSTANCE.onMultiPkStats(basePeer, totalPkAnchorCount, rendered);
        multiPkFirstFrameRenderedUids.clear();
        multiPkPullStatsList.clear();
    }


    /**
     * @param remoteUids 为空或者为null表示结束所有的
     * @param pkId       组队pk的id
     */
    @Override
    public void stopMultiPk(LinkedList<String> remoteUids, String pkId) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "stopMultiPk_LiveMainStreamer", "remoteUids=" + remoteUids + ", pkId=" + pkId + ", basePeer=" + AMS.HashCode(basePeer));
        // All teardown needs a peer, while checkStreamer3A runs in every case.
        if (basePeer != null) {
            if (remoteUids == null || remoteUids.isEmpty()) {
                // getMultiPkRemoteUsers returns a fresh list, so stopping each uid inside the loop
                // cannot disturb the iteration.
                for (String uid : getMultiPkRemoteUsers()) {
                    recordMultiPkPlayStatsForUid(uid);
                    stopFirstFrameRenderStats(uid);     // 停止首帧渲染统计
                    basePeer.stopMultiPk(uid, pkId);
                    multiPkMutedRemoteUids.remove(uid);  // 清除静音记录
                }
            } else {
                for (String uid : remoteUids) {
                    recordMultiPkPlayStatsForUid(uid);
                    stopFirstFrameRenderStats(uid);     // 停止首帧渲染统计
                    basePeer.stopMultiPk(uid, pkId);
                    multiPkMutedRemoteUids.remove(uid);  // 清除静音记录
                }
            }

            // Shared multi-PK state is torn down only once the peer lists no opponent at all. A
            // partial stop keeps the layout and the resolution.
            if (basePeer.getMultiPkRemoteUsers().isEmpty()) {
                // 已经没有对方了
                isMultiPkStart = false;
                if (localPkSurfaceView != null) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) localPkSurfaceView.getLayoutParams();
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.setMargins(0, 0, 0, 0);
                    params.setMarginStart(0);
                    localPkSurfaceView.setLayoutParams(params);
                }
                // 切换回大流
                if (this.streamVideoWidth != this.streamerStreamEngineParameter.videoParameter.width) {
                    // The QoS checker restarts only if the stream actually goes back to its full
                    // width.
                    doSwitchResolution(this.streamVideoWidth, this.mixVideoWidth, () -> {
                        performQosChecker(true);
                    });
                }
                // 退出 PK：上报视频流拉取统计
                reportMultiPkPlayStatsQos();
                // 多人PK结束后恢复摄像头采集尺寸
                if (msConfigInfo.multi.pk4.switchCameraSize4p && this.videoRecordingController != null) {
                    // Restores the stored capture size after a 4-person PK may have changed it.
                    Pair<Integer, Integer> size = getVideoCaptureSize();
                    videoRecordingController.switchCameraPreviewSize(size.first, size.second);
                }
            }
        }
        checkStreamer3A();
    }

    @Override
    public void preparePk(String streamType) {
        StatisticsMainStreamer.INSTANCE.onPkToFirstRemoteVideo("start", "");
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "preparePk_LiveMainStreamer", "streamType=" + streamType + ", currentStreamEngineType=" + currentStreamEngineType + ", objIsEmpty=" + (livePkListener == null));

        // 检查当前引擎是否已可直接使用（zego 与 zegoplus 互相兼容）
        boolean sameEngine = TextUtils.equals(streamType, currentStreamEngineType)
                || (TextUtils.equals(streamType, "zego")&& TextUtils.equals(currentStreamEngineType, "zegoplus"))
                || (TextUtils.equals(streamType, "zegoplus")&& TextUtils.equals(currentStreamEngineType, "zego"));
        if (!isSwitchingStreamEngine && sameEngine) {
            if (this.basePeer != null) {
                this.basePeer.preparePk();
            }
            if (livePkListener != null) {
                livePkListener.onPkReady();
            }
        } else {
            StatisticsMainStreamer.INSTANCE.onSwitchStreamEngine("start", 1);
            switchStreamEngine(streamType, (state, s, s1) -> {
                long timeCost = StatisticsMainStreamer.INSTANCE.onSwitchStreamEngine("stop", 1);
                AMSLog.tracker("LiveMainStreamer", "mainstreamer", "preparePk_result_LiveMainStreamer", "state=" + state + ", objIsEmpty=" + (livePkListener == null) +", switchStreamEngineDurationMs=" + timeCost);
                if (livePkListener != null) {
                    if (state) {
                        if (this.basePeer != null) {
                            this.basePeer.preparePk();
                        }
                        livePkListener.onPkReady();
                    } else {
                        livePkListener.onPkError(106, streamerUid, "switchStreamFail");
                    }
                }
            });
        }
    }

    @Override
    public void startPk(String uid, String pkId, boolean localWindowOnTheLeft) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "startPk_LiveMainStreamer", "uid=" + uid + ",pkId=" + pkId + ", localWindowOnTheLeft=" + localWindowOnTheLeft + ", objIsEmpty=" + (basePeer == null));
        StatisticsMainStreamer.INSTANCE.onPK(basePeer, "request", uid);

        removeAllSecondaryStreamerPeers();
        this.abortPk = false;
        this.isPkStart = true;
        this.localWindowOnTheLeft = localWindowOnTheLeft;
        this.remotePkUid = uid;
        startFirstFrameRenderStats(uid, true, "pk");

        if (basePeer != null) {
            basePeer.startPk(uid, pkId);
        }

        checkStreamer3A();
    }

    @Override
    public void stopPk(String uid) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "stopPk_LiveMainStreamer", "uid=" + uid + ", objIsEmpty=" + (basePeer == null));
        this.abortPk = true;
        this.isPkStart = false;
        stopFirstFrameRenderStats(uid); // PK 结束，停止首帧渲染统计

        if (basePeer != null) {
            // 切换回大流
            if (this.streamVideoWidth != this.streamerStreamEngineParameter.videoParameter.width) {
                // The listener runs only if the resolution really changes, so the QoS checker is
                // restarted only then.
                doSwitchResolution(this.streamVideoWidth, this.mixVideoWidth, () -> {
                    performQosChecker(true);
                });
            }
            basePeer.stopPk(uid);
        }
        checkStreamer3A();
    }

    /**
     * 创建连麦下的预览画面
     */
    @Override
    public void buildChatPreviewWindow() {
        if (this.videoRecordingController == null || application == null) {
            return;
        }
        // Scenario 5 picks a square preview by connectMode (180, 480 or otherwise 176) and
        // scenario 1 a 720x1280 preview. Other scenarios keep the current preview size.
        if (streamerStreamEngineParameter.scenario == 5) {
            if (this.connectMode == 4) {
                this.videoRecordingController.switchCameraPreviewSize(180, 180);
            } else if (this.connectMode == 2) {
                this.videoRecordingController.switchCameraPreviewSize(480, 480);
            } else {
                this.videoRecordingController.switchCameraPreviewSize(176, 176);
            }
        } else if (streamerStreamEngineParameter.scenario == 1) {
            this.videoRecordingController.switchCameraPreviewSize(720, 1280);
        }

        // 区域宽高计算
        SurfaceView previewView = this.videoRecordingController.getPreviewView();
        int slotIndex = streamerStreamEngineParameter.slotIndex;

        // 获取当前slot对应的rect
        StreamWindowManager.CRect curCRect = StreamWindowManager.mainStreamerGetRectByindex(slotIndex);
        // Without a preview view or a rect for the slot, the preview keeps its old layout.
        if (previewView == null || curCRect == null) {
            return;
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(curCRect.width, curCRect.height);
        // 右侧margin = 全宽 - 左侧距离 - 宽
        int marginRight = StreamWindowManager.getFullWindowWidth() - curCRect.left - curCRect.width;
        // Example: a full width of 1080 and a rect at left 360 with width 360 give margins 360,
        // top, 360, 0.
        lp.setMargins(curCRect.left, curCRect.top, marginRight, 0);
        previewView.setLayoutParams(lp);

        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "buildChatPreviewWindow_LiveMainStreamer", "index=" + slotIndex
                + ", width=" + curCRect.width
                + ", height=" + curCRect.height
                + ", x=" + curCRect.left
                + ", y=" + curCRect.top
                + ", connectMode=" + connectMode);
    }

    /**
     * 折叠屏展开/关闭时调整窗口视区
     *
     * @param isExpanded true=展开, false=关闭
     */
    @Override
    public void onFoldStateChanged(boolean isExpanded) {
        if (rootLayout == null) {
            return;
        }

        int renderHeight = StreamWindowManager.getFullWindowHeight();
        int screenWidth = SystemUtils.getScreenWidth();
        // Both sizes must be positive or the layout is left untouched.
        if (screenWidth <= 0 || renderHeight <= 0) {
            return;
        }

        int stageWidth = 0;
        int stageHeight = 0;
        int offsetX = 0;
        int offsetY = 0;

        if (isExpanded) {
            // 展开：保持9:16，最宽占满屏幕，水平居中
            stageWidth = Math.min(screenWidth, Math.round(renderHeight * 0.5625F));
            stageHeight = renderHeight;
            // Example: screen 1800 wide and render height 2000 give 2000 × 0.5625 = 1125, so the
            // stage is 1125 wide with offsetX (1800 − 1125) / 2 = 337. A screen of 1000 caps the
            // stage at 1000 with offset 0.
            offsetX = Math.max(0, (screenWidth - stageWidth) / 2);
        } else {
            // 关闭：占满屏幕宽
            stageWidth = screenWidth;
            stageHeight = renderHeight;
        }

        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onFoldStateChanged_LiveMainStreamer",
                "expanded:" + isExpanded
                        + " parentWidth:" + screenWidth
                        + " parentHeight:" + renderHeight
                        + " stageW:" + stageWidth
                        + " stageH:" + stageHeight
                        + " offsetX:" + offsetX
                        + " offsetY:" + offsetY
                        + " layoutSize:" + printLayoutSize(rootLayout));

        if (stageWidth <= 0) {
            return;
        }

        ViewGroup.LayoutParams lp = rootLayout.getLayoutParams();
        // A FrameLayout parent centres the stage by gravity with zero margins. Other
        // margin-capable parents get offsetX on both sides, and plain params only get the width.
        if (lp instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
            flp.width = stageWidth;
            flp.gravity = Gravity.CENTER;
            flp.setMargins(0, 0, 0, 0);
            rootLayout.setLayoutParams(flp);
        } else if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            mlp.width = stageWidth;
            mlp.setMargins(offsetX, offsetY, offsetX, 0);
            rootLayout.setLayoutParams(mlp);
        } else if (lp != null) {
            lp.width = stageWidth;
            rootLayout.setLayoutParams(lp);
        }


        // Later rect and margin computations in StreamWindowManager use the stage width instead of
        // the screen width.
        StreamWindowManager.setExternalFullWindowWidth(stageWidth);

        if (liveStreamerListener != null) {
            liveStreamerListener.onViewportChanged(
                    stageWidth,
                    stageHeight,
                    offsetX,
                    offsetY,
                    isExpanded
            );
        }

        final int finalStageWidth = stageWidth;
        // The relayout is posted so it runs after the root layout's new params are set.
        handler.post(() -> onRenderViewportChanged(finalStageWidth));
    }

    /**
     * Re-lays out whatever is active, in the order two-person PK, multi-PK, then chat preview plus
     * every window in streamWindowManager. Outside the room, or without a window manager, it does
     * nothing.
     */
    private void onRenderViewportChanged(int width) {
        AMSLog.i("LiveMainStreamer", "onRenderViewportChanged width:" + width + " layoutSize:" + printLayoutSize(this.rootLayout));

        if (!isEnterRoom || streamWindowManager == null) {
            return;
        }

        if (isPkStart && !abortPk) {
            updatePkLayoutParams(lastPkMarginTop, lastPkStreamHeight);
            return;
        }

        if (isMultiPkStart) {
            // 多人pk
            updateMultiPkLayoutParams(lastPkMarginTop);
            return;
        }

        if (streamerStreamEngineParameter != null && streamerStreamEngineParameter.scenario == 5) {
            // 连麦场景刷新预览窗口
            buildChatPreviewWindow();
        }

        for (String key : streamWindowManager.getKeys()) {
            StreamWindowManager.SubWindowModel windowModel = streamWindowManager.getSubWindowByUID(key);
            if (windowModel == null) {
                continue;
            }
            updateStreamerLayout(windowModel);
        }
    }

    @Override
    public void buildPkWindow(int marginTop, int streamHeight) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "buildPkWindow_LiveMainStreamer", "abortPk=" + abortPk + " marginTop:" + marginTop + "streamHeight:" + streamHeight + " objIsEmpty=" + (basePeer == null));
        if (abortPk) {
            // pk已结束，不再构建pk窗口
            return;
        }
        this.lastPkMarginTop = marginTop;
        this.lastPkStreamHeight = streamHeight;
        // 本地主播画面尺寸以及位置
        localPkSurfaceView = videoRecordingController.getPreviewView();
        int localSlotIndex = this.localWindowOnTheLeft ? 20 : 21;
        int remoteSlotIndex = this.localWindowOnTheLeft ? 21 : 20;
        layoutPkView(localSlotIndex, localPkSurfaceView, marginTop, streamHeight);
        layoutPkView(remoteSlotIndex, remotePkSurfaceView, marginTop, streamHeight);

        // 更新pk流
        if (basePeer != null) {
            // The peer gets both tiles with slot, uid and surface so it can build the PK mix.
            List<StreamerInfo> pkStreamers = new ArrayList<>();
            StreamerInfo streamerInfo = new StreamerInfo();
            streamerInfo.isVideo = true;
            streamerInfo.slotIndex = localSlotIndex;
            streamerInfo.userId = streamerUid;
            streamerInfo.surfaceView = localPkSurfaceView;
            pkStreamers.add(streamerInfo);
            streamerInfo = new StreamerInfo();
            streamerInfo.isVideo = true;
            streamerInfo.slotIndex = remoteSlotIndex;
            streamerInfo.userId = remotePkUid;
            streamerInfo.surfaceView = remotePkSurfaceView;
            pkStreamers.add(streamerInfo);
            basePeer.setPkStreamerInfoList(pkStreamers);

            // 切换到pk分辨率
            int adjustPKStreamVideoWidth = getPKStreamVideoWidth(streamVideoWidth);
            doSwitchResolution(adjustPKStreamVideoWidth, mixVideoWidth, () -> {
                performQosChecker(true);
            });
            // onPkStart muted the opponent, so audio opens only after the windows exist.
            basePeer.muteRemoteAudio(remotePkUid, false);
        }

        StatisticsMainStreamer.INSTANCE.onPK(basePeer, "start", remotePkUid);
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "buildPkWindow_LiveMainStreamer_callback", "callback objIsEmpty=" + (livePkListener == null));
    }

    @Override
    public void buildMultiPkWindow(int marginTop, Map<String, Integer> usersSlotIndex) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "buildMultiPkWindow_LiveMainStreamer", " marginTop:"
                + marginTop + " remoteUserSurfaceMap:" + remoteUserSurfaceMap + " basePeer=" + AMS.HashCode(basePeer) +
                " usersSlotIndex:" + usersSlotIndex + "usersSlotIndex size=" + usersSlotIndex.size());
        if (!isMultiPkStart) {
            return;
        }
        multiPkUsersSlotIndex.clear();
        multiPkUsersSlotIndex.putAll(usersSlotIndex);
        Integer selfSlotIndex = usersSlotIndex.get(streamerUid);
        if (null == selfSlotIndex || selfSlotIndex < 40 || selfSlotIndex > 43) {
            AMSLog.tracker("LiveMainStreamer", "mainstreamer", "buildMultiPkWindow_LiveMainStreamer",
                    "buildMultiPkWindow selfSlotIndex is  invalid !!!, userId is " + userId + " selfSlotIndex=" + selfSlotIndex);
            //保底选择值，不然会影响其它主播看自己的画面
            selfSlotIndex = 40;
        }
        int streamerCount = usersSlotIndex.size();
        lastPkMarginTop = marginTop;
        localPkSurfaceView = videoRecordingController.getPreviewView();

        //没有远端画面时, 本地画面全屏显示
        if (remoteUserSurfaceMap.isEmpty()) {
            FrameLayout.LayoutParams localPkParams = (FrameLayout.LayoutParams) localPkSurfaceView.getLayoutParams();
            localPkParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            localPkParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            localPkParams.setMargins(0, 0, 0, 0);
            localPkParams.setMarginStart(0);
            localPkSurfaceView.setLayoutParams(localPkParams);
        } else {
            // With at least one remote view the local preview is placed by its slot and the number
            // of users.
            layoutMultiPkView(selfSlotIndex, localPkSurfaceView, streamerCount, marginTop);
        }

        // The list for the peer starts with the local tile, followed by every remote with a valid
        // slot and a surface.
        List<StreamerInfo> streamerInfoList = new ArrayList<>();
        StreamerInfo info = new StreamerInfo();
        info.isVideo = true;
        info.slotIndex = selfSlotIndex;
        info.userId = streamerUid;
        info.surfaceView = localPkSurfaceView;
        streamerInfoList.add(info);
        for (Map.Entry<String, SurfaceView> entry : remoteUserSurfaceMap.entrySet()) {
            String userId = entry.getKey();
            Integer index = usersSlotIndex.get(userId);
            SurfaceView surfaceView = entry.getValue();
            if (null == index || index < 40 || index > 43) {
                AMSLog.tracker("LiveMainStreamer", "mainstreamer", "buildMultiPkWindow_LiveMainStreamer",
                        "buildMultiPkWindow index=" + index + " usersSlotIndex missing userId=" + userId);
                if (null != rootLayout && null != surfaceView) {
                    rootLayout.removeView(surfaceView);
                }
                continue;
            }
            if (null == surfaceView) {
                continue;
            }
            layoutMultiPkView(index, surfaceView, streamerCount, marginTop);
            StreamerInfo remoteInfo = new StreamerInfo();
            remoteInfo.isVideo = true;
            remoteInfo.slotIndex = index;
            remoteInfo.userId = userId;
            remoteInfo.surfaceView = surfaceView;
            streamerInfoList.add(remoteInfo);
            // Remotes start muted from onPeerMultiPkStart. Only those the app muted stay muted
            // here.
            if (!multiPkMutedRemoteUids.contains(userId) && null != basePeer) {
                basePeer.muteRemoteAudio(userId, false);
            }
        }
        // With switchStreamSize4p and at least four tiles (self plus three), the stream switches
        // to the 4-person size and the QoS checker stops. Otherwise it switches to the PK width
        // with the checker restarted, and the stored capture size is restored if camera resizing
        // is configured.
        if (msConfigInfo.multi.pk4.switchStreamSize4p && streamerInfoList.size() >= 4) {
            VideoParameter newVideoParams = buildMultiPk4pVideoParameter();
            switchResolutionStreamerMultiPk4p(newVideoParams, () -> performQosChecker(false));
            if (msConfigInfo.multi.pk4.switchCameraSize4p && null != videoRecordingController) {
                videoRecordingController.updateCameraHotConfig(newVideoParams.width, newVideoParams.width);
            }
        } else {
            int newVideoWidth = getPKStreamVideoWidth(streamVideoWidth);
            doSwitchResolution(newVideoWidth, mixVideoWidth, () -> performQosChecker(true));
            if (msConfigInfo.multi.pk4.switchCameraSize4p) {
                if (null != videoRecordingController) {
                    Pair<Integer, Integer> captureResolution = getVideoCaptureSize();
                    videoRecordingController.updateCameraHotConfig(captureResolution.first, captureResolution.second);
                }
            }
        }
        // The layout and mix bitrate go to the peer only while it still lists opponents.
        if (null != basePeer && !basePeer.getMultiPkRemoteUsers().isEmpty()) {
            basePeer.setMultiPkStreamerInfoList(streamerInfoList, msConfigInfo.multi.pk4.vidMixBrKbps);
        }
    }

    /**
     * The top margin is marginTop plus the rect's own top. Example: rect top 100 with marginTop
     * 200 gives 300. A null view only gets its rect logged.
     */
    private void layoutMultiPkView(int index, SurfaceView objView, int streamerCount, int marginTop) {
        StreamWindowManager.CRect rect = StreamWindowManager.getMultiPkStreamerRectByIndex(index, streamerCount);
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "layoutMultiPkView_LiveMainStreamer",
                "index=" + index + ", width=" + rect.width + ", height=" + rect.height + ", x=" + rect.left + ", y=" + rect.top
                        + " marginTop:" + marginTop + " objIsEmpty=" + (objView == null) + " streamerCount=" + streamerCount);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rect.width, rect.height);
        int right = StreamWindowManager.getFullWindowWidth() - rect.left - rect.width;
        params.setMargins(rect.left, marginTop + rect.top, right, 0);
        if (null != objView) {
            objView.setLayoutParams(params);
        }
    }

    @Override
    public void buildPkWindow() {
        buildPkWindow(0, 0);
    }

    /**
     * A marginTop or streamHeight of zero or less falls back to the rect's top or height. Example:
     * a 540x960 rect at top 200 called with (0, 0) gives 540x960 at 200, and called with (300,
     * 800) gives 540x800 at 300.
     */
    private void layoutPkView(int index, SurfaceView objView, int marginTop, int streamHeight) {
        StreamWindowManager.CRect rect = streamWindowManager.getPkRectByindex(index);
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "layoutPkView_LiveMainStreamer",
                "index=" + index + ", width=" + rect.width + ", height=" + rect.height + ", x=" + rect.left + ", y=" + rect.top
                        + " marginTop:" + marginTop + " streamHeight:" + streamHeight + " objIsEmpty=" + (objView == null));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rect.width, streamHeight <= 0 ? rect.height : streamHeight);
        int right = StreamWindowManager.getFullWindowWidth() - rect.left - rect.width;
        params.setMargins(rect.left, marginTop <= 0 ? rect.top : marginTop, right, 0);
        if (null != objView) {
            objView.setLayoutParams(params);
        }
    }

    @Override
    public void setPkStateListener(LivePkListener objListener) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "setPkStateListener_LiveMainStreamer",
                "objIsEmpty=" + (objListener == null));
        livePkListener = objListener;
    }

    @Override
    public void setMultiPkStateListener(LiveMultiPkListener objListener) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "setMultiPkStateListener_LiveMainStreamer",
                "liveMultiPkListener=" + AMS.HashCode(objListener));
        liveMultiPkListener = objListener;
    }

    @Override
    public void setStreamerListener(LiveStreamerListener objListener) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "setStreamerListener_LiveMainStreamer",
                "objIsEmpty=" + (objListener == null));
        liveStreamerListener = objListener;
    }

    @Override
    public void broadcastMessage(String msg) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "broadcastMessage_LiveMainStreamer",
                "msg=" + msg + ", objIsEmpty=" + (basePeer == null));
        if (null != basePeer) {
            basePeer.broadcastMessage(msg);
        }
    }

    @Override
    public void sendMediaSideInfoBackground(boolean enter) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "sendMediaSideInfoBackground_LiveMainStreamer",
                "start=" + enter + ", objIsEmpty=" + (basePeer == null));
        if (null != basePeer) {
            basePeer.enterBackground(enter);
        }
        if (null != streamerQosChecker) {
            streamerQosChecker.onBecameBackground(enter);
        }
    }

    //restarts the qos checker (scenario 1 only); a new checker is started only when configAmsQos is set
    private void performQosChecker(boolean configAmsQos) {
        // Any running checker is stopped first, so a call with false just stops it. A new checker
        // reads the solo QoS config JSON.
        if (streamerStreamEngineParameter.scenario != 1) {
            return;
        }

        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "performQosChecker_LiveMainStreamer",
                    "start=" + configAmsQos);

        if (null != streamerQosChecker) {
            streamerQosChecker.stop();
            streamerQosChecker = null;
        }

        if (configAmsQos) {
            streamerQosChecker = new LiveMainStreamerQosChecker(this, streamerStreamEngineParameter, this);
            streamerQosChecker.setMsQosConfig(msConfigInfo.solo.vidQosCheckerJson);
            streamerQosChecker.start();
        }
    }

    /**
     * Restarts the running checker in place. Without a checker nothing happens.
     */
    public void restQosChecker() {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "restQosChecker_LiveMainStreamer",
                "objIsEmpty=" + (streamerQosChecker == null));
        if (null != streamerQosChecker) {
            streamerQosChecker.restartQosChecker();
        }
    }

    @Override
    public void sendMediaSideInfoAccompanyPlaying(String songID, long mPlayPos) {
        if (null != basePeer) {
            basePeer.sendAccompanyPlaying(songID, mPlayPos, 0);
        }
    }

    @Override
    public void sendMediaSideInfoAccompanyPause(String songID, long mPlayPos) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "sendMediaSideInfoAccompanyPause_LiveMainStreamer",
                "songId=" + songID + "progress=" + mPlayPos + "objIsEmpty=" + (basePeer == null));
        if (null != basePeer) {
            basePeer.sendAccompanyPause(songID, mPlayPos);
        }
    }

    @Override
    public void sendMediaSideInfoAccompanyStop(String songID, long mPlayPos) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "sendMediaSideInfoAccompanyStop_LiveMainStreamer",
                "songId=" + songID + ", progress=" + mPlayPos + ", objIsEmpty=" + (basePeer == null));
        if (null != basePeer) {
            basePeer.sendAccompanyStop(songID, mPlayPos);
        }
    }

    @Override
    public void removeSecondaryStreamer(String roomId, String userId) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "removeSecondaryStreamer_LiveMainStreamer",
                "roomId=" + roomId + ", uid=" + userId);
        removePeer(userId);
    }

    @Override
    public void kickOut(String roomId, String userId) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "kickOut_LiveMainStreamer",
                "roomId=" + roomId + ", uid=" + userId);
        if (streamWindowManager.containsKey(userId)) {
            removePeer(userId);
            if (null != basePeer) {
                basePeer.kick(roomId, userId, true, 0);
            }
        }
    }


    @Override
    public void onVideoEffectQosStatistics(String taskNameAndCostTime) {
        if (null != videoRecordingController && !TextUtils.isEmpty(taskNameAndCostTime)) {
            AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onVideoEffectQosStatistics_LiveMainStreamer",
                    "effects=" + taskNameAndCostTime);
        }
    }

    @Override
    public float getCameraFPS() {
        if (videoRecordingController != null) {
            return videoRecordingController.getCameraFPS();
        }
        return 0;
    }

    @Override
    public float getRenderFPS() {
        if (videoRecordingController != null) {
            return videoRecordingController.getRenderFPS();
        }

        return 0;
    }

    @Override
    public void setVideoEffects(FilterParam filterParam, OnSwitchPropsCompleteListener l) {
        if (videoRecordingController != null) {
            if (filterParam != null) {
                if ((filterParam.filterType == 6
                        || filterParam.filterType == 8
                        || filterParam.filterType == 9)
                        && !TextUtils.isEmpty(filterParam.path)) {
                    //贴纸道具
                    VideoDumpManager.getInstance().setHasMasks(true);
                } else if (filterParam.filterType == 20000
                        && "motion".equals(filterParam.filterSubType)) {
                    //贴纸道具
                    VideoDumpManager.getInstance().setHasMasks(true);

                } else {
                    //美颜相关
                    VideoDumpManager.getInstance().setHasMasks(false);
                }
            }
            videoRecordingController.setVideoEffects(filterParam, l);
        }
    }

    @Override
    public void enableSoft3A(boolean enable) {
        // Stored only. startPeer passes it to the peer on the next room entry.
        isSoft3A = enable;
    }

    @Override
    public void setAudioMixSelect(int audioMixSelect) {
        if (null != basePeer) {
            basePeer.setAudioMixSelect(audioMixSelect);
        }
    }

    @Override
    public void enableMicDevice(boolean enabled) {
        if (null != basePeer) {
            basePeer.enableMicDevice(enabled);
        }
    }

    @Override
    public boolean init(Application application, String userId) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "init_LiveMainStreamer",
                "userId=" + userId + ", useExternalVideoCapture=" + useExternalVideoCapture + " keepCameraPreviewOnExit:"
                        + keepCameraPreviewOnExit + " useExternalVideoEncoding:" + useExternalVideoEncoding +
                        " basePeer:" + AMS.HashCode(basePeer) + " isSwitchingStreamEngine:" + isSwitchingStreamEngine
                        + " amsVersion:3.3.90-3.0 buildTime:2026-10-26T15:05:42.613592 amsTestEnv:"
                        + StreamContext.getInstance().getAmsConfigTestEnv());


        streamWindowManager = new StreamWindowManager(application, userId);
        if (null == streamerStreamEngineParameter) {
            throw new IllegalStateException("streamerStreamEngineParameter is null!");
        }
        cleanupVideoEngineOnExit = false;

        // During an engine switch releasePeer has already nulled the peer, so a new one for the
        // target is built here. Otherwise the existing peer is reused.
        if (null == basePeer) {
            basePeer = createPeerFactory(streamEngineTarget);
        }
        basePeer.setExtTag("Live");
        basePeer.setPeerLiveStreamerListener(this);
        basePeer.setPeerLivePkStateListener(this);
        basePeer.setPeerLiveMultiPkStateListener(this);
        // Config is loaded only outside a switch, so a re-init during a switch keeps the audio and
        // encoder values loaded earlier.
        if (!isSwitchingStreamEngine) {
            //第一次或者清空引擎后才重置
            AMSLogManager.removeExpiredFile();
            loadConfig(streamerStreamEngineParameter, userId);
        }
        //转化为Peer只认识的参数类
        StreamerStreamEngineParameter peerStreamParameter = streamer2PeerStreamEngineParameter(streamerStreamEngineParameter);
        if (null == peerStreamParameter) {
            reportLiveInterrupt(109, 109, this.streamerUid);
            return false;
        }
        basePeer.setStreamerStreamEngineParameter(peerStreamParameter);
        basePeer.init(application, userId);
        basePeer.initSeiFilter();
        VideoDumpManager.init(application);

        this.application = application;
        this.streamerUid = userId;

        // Time sync starts against the raw push URL with this object as listener. onTimeSynced
        // forwards the result to the peer.
        timeSynchronizer.startTimeSync(false, streamerStreamEngineParameter.pushUrl, this);

        // Chooses the encode type now if the preview already created a recording controller.
        // Without one, nothing is chosen yet.
        setLiveEncodeType();
        return true;
    }

    @Override
    public void setPhonePerfLevel(int level) {
        this.phonePerfLevel = level;
    }

    @Override
    public void deinit() {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "deinit_LiveMainStreamer", null);
        releasePeer();
        if (null != framerateLogger) {
            framerateLogger.destroy();
        }

        livePkListener = null;
        liveStreamerListener = null;
        liveAccompanyListener = null;
        application = null;
        rootLayout = null;
    }

    @Override
    public void enterRoom(int role, String roomId, ViewGroup layout) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "enterRoom_LiveMainStreamer", "role:" + role + " roomId:" + roomId + " layoutSize:" + printLayoutSize(layout));
        if (null != framerateLogger) {
            framerateLogger.destroy();
        }
        framerateLogger = new Logger();
        String logFileNameAndPath = Spdlog.getLogDirPath() + File.separator + "normal/framerate_monitor.log";
        final int FILE_SIZE = 1024 * 1024 * 2;
        final int MAX_COUNT = 2;
        framerateLogger.init("framerate_monitor", logFileNameAndPath, true, FILE_SIZE, MAX_COUNT );
        BitrateLogger.inst().i("LiveMainStreamer", "============== Start Bitrate Monitor ==============");
        this.roomId = roomId;
        this.role = role;
        this.rootLayout = layout;
        isEnterRoom = true;
        registerHeadsetPlugReceiver();
        // startAudioEngine throws for external capture without audio info, so it is created here
        // when the application is known.
        if (application != null && systemAudioInfo == null) {
            systemAudioInfo = new AmsSystemAudioInfo(application);
        }
        if (streamerStreamEngineParameter.requestAudioFocus) {
            if(application != null && amsAudioManager == null) {
                amsAudioManager = new AmsAudioManager(application);
            }
            requestAudioFocus();
        }
        startPeer(role, roomId);
        startAVEngine();
        if (videoRecordingController != null) {
            // Detection and dump conversion can only be set up on a controller that
            // startCameraPreview has already created.
            if (startSafeReviewWhenEnterRoom) {
                videoRecordingController.startDetect();
            }
            if (isZorroPeer()) {
                boolean isEnableDump = VideoDumpManager.getInstance().getEnableDump();
                videoRecordingController.setEnableYUVFrameConvert(isEnableDump);// 设置YUV编码/裸帧分析
            }
        }
        // Clearing before posting keeps a single sampler loop when enterRoom runs again.
        stopFrameRateMonitorRunnable();
        handler.post(frameRateMonitorRunnable);
    }

    @Override
    public void start1v1Call(String uid, SurfaceView renderView) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "start1v1Call_LiveMainStreamer", "uid:" + uid + " peerEmpty:" + (basePeer == null) + " viewEmpty:" + (renderView == null));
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
        UserInterfaceManager.getInstance().setUserInterface(null);
        BitrateLogger.inst().i("LiveMainStreamer", "============== End Bitrate Monitor ==============");
        isMultiPkingError = false;
        isEnterRoom = false;
        statisticsCreated = false;
        isCameraOpened = false;
        is1v1CallStarted = false;
        // Removes every pending task on the handler, including the frame-rate sampler, the fixed
        // video sender, the dump stop, bluetooth retries and the single-engine timer checks.
        handler.removeCallbacksAndMessages(null);
        stopPeer();
        stopAVEngine();
        stopStreamEngineSwitch();
        unregisterHeadsetPlugReceiver();
        releaseAudioFocus();
        StatisticsMainStreamer.INSTANCE.onHeadsetEvent(headsetStats);
        StatisticsMainStreamer.INSTANCE.release();
        headsetStats.reset();
        // Stops the QoS checker without starting a new one.
        performQosChecker(false);
        // Writes the exit summary from the collected samples before the sampler lists are cleared.
        frameRateStatistics(true);
        stopFrameRateMonitorRunnable();
        VideoDumpManager.getInstance().resetProcessNode();
        timeSynchronizer.destroy();
        cameraPreviewCallback = null;
        safetyReviewDetectorCallback = null;
        MediaCodecProfile.inst().reset();
    }

    //============================================================================================================================================


    private void startPeer(int role, String roomId) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "startPeer_LiveMainStreamer", "role:" + role + " roomId:" + roomId + " mHasHeadphones:" + mHasHeadphones + " enableANS:" + enableANS + " enableAEC:" + enableAEC + " enableAGC:" + enableAGC + " objIsEmpty:" + (basePeer == null) + " highPerformanceEnable:" + isHighPerformanceEnable + " phonePerfLevel:" + phonePerfLevel + " beautySDKType:" + mBeautySDKType + " levelDetail:" + levelDetail);
        if (basePeer != null) {
            basePeer.enableSoft3A(isSoft3A);
            basePeer.setConnectMode(connectMode);
            basePeer.enterRoom(role, roomId);
            basePeer.enableANS(enableANS);
            checkStreamer3A();
            StatisticsMainStreamer.INSTANCE.setMsConfigQosTag(msConfigInfo.solo.qtag).onCreate(basePeer, streamerStreamEngineParameter, streamEngineContext.enableVoicebackToHeadphone, headphoneIsPlugIn);
            statisticsCreated = true;
            updateStatisticsCameraInfo();
            StatisticsMainStreamer.INSTANCE.onEnterRoom("request");
            StatisticsMainStreamer.INSTANCE.onSetupVideoBeautyEngine(mBeautySDKType, isHighPerformanceEnable, levelDetail);
        }
    }

    /**
     * Called from both startPeer and onCameraStatusChanged, and reports only once both have
     * happened. Real camera sizes are 0 when the controller has no scheduler result.
     */
    private void updateStatisticsCameraInfo() {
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

    /**
     * Ends two-person PK and multi-PK first, reporting a stored multi-PK disconnect as error 401.
     * It then drops guests, marks the engine invalid, stops any audio dump, makes the peer leave
     * the room and resets local QoS statistics.
     */
    private void stopPeer() {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "stopPeer_LiveMainStreamer", "objIsEmpty=" + (basePeer == null) + " isMultiPkStart=" + isMultiPkStart);
        if (isPkStart) {
            stopPk(remotePkUid);
            onPkStop();
        }
        if (isMultiPkStart) {
            stopMultiPk(getMultiPkRemoteUsers(), null);
            if (isMultiPkingError) {
                isMultiPkingError = false;
                if (liveMultiPkListener != null) {
                    liveMultiPkListener.onMultiPkError(401, userId, "");
                }
            }
        }
        removeAllSecondaryStreamerPeers();
        currentStreamEngineValid = false;
        stopAudioDumpWithUpload();
        if (basePeer != null) {
            basePeer.exitRoom();
        }
        StatisticsMainStreamer.INSTANCE.resetLocalQos();
    }

    /**
     * The peer is always deinitialised, but the reference is dropped only during a switch, so init
     * creates a fresh peer for the new engine. Outside a switch init reuses the same object.
     */
    private void releasePeer() {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "releasePeer_LiveMainStreamer", "objIsEmpty=" + (basePeer == null));
        if (basePeer != null) {
            basePeer.deinit();
            if (isSwitchingStreamEngine) {
                basePeer = null;
            }
        }
    }

    /**
     * An unset AEC config means enabled, and otherwise only 1 enables it.
     */
    private boolean getAudioAECEnabled() {
        if (enableAEC == ConfigManagerQueryEntry.INVALID_VALUE) {
            return true;
        }
        return enableAEC == 1;
    }

    /**
     * An unset AGC config means enabled, and otherwise only 1 enables it.
     */
    private boolean getAudioAGCEnabled() {
        if (enableAGC == ConfigManagerQueryEntry.INVALID_VALUE) {
            return true;
        }
        return enableAGC == 1;
    }

    //====================================================================================================

    private void initSharedPreferences() {
        // A failure leaves sharedPreferences null. The capture-size reader and writer then fall
        // back inside their own catch blocks.
        try {
            if (sharedPreferences == null) {
                sharedPreferences = SystemUtils.getContext().getSharedPreferences("LiveMainStreamer", Context.MODE_PRIVATE);
            }
        } catch (Exception e) {
            AMSLog.e("LiveMainStreamer", "initSharedPreferences_LiveMainStreamer_error:" + e.getMessage());
        }
    }

    /**
     * Parses the stored "WxH" text. Example: "1080x1920" gives (1080, 1920). A missing preference
     * store, a malformed number or fewer than two parts give 720x1280.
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

    /**
     * Stores the size as "WxH". Any failure, such as a missing store, is only logged.
     */
    private void saveVideoCaptureSize(int finalCaptureW, int finalCaptureH) {
        try {
            sharedPreferences.edit().putString("KEY_AMS_MAIN_STREAMER_CAPTURE_RESOLUTION", finalCaptureW + "x" + finalCaptureH).apply();
        } catch (Exception e) {
            AMSLog.e("LiveMainStreamer", "saveCapturePreviewSize_LiveMainStreamer_error:" + e.getMessage());
        }
    }

    @Override
    public RoomInfo getRoomInfo() {
        RoomInfo roomInfo = new RoomInfo();
        roomInfo.liveId = Long.parseLong(streamerStreamEngineParameter.mixedStreamId);
        roomInfo.roomId = Long.parseLong(roomId);
        roomInfo.scenario = streamerStreamEngineParameter.scenario;
        roomInfo.streamerInfoList = new ArrayList<>();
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
            if (toStreamEngine.equals(streamEngineTarget)) {
                AMSLog.tracker("LiveMainStreamer", "mainstreamer", "switchStreamEngine_Warn_LiveMainStreamer", "toStreamEngine=" + toStreamEngine + ", info=switch_to_same_streamType");
                // The earlier caller's listener is replaced without a call, and only the new one
                // hears the result.
                streamEngineSwitchListener = listener;
                return;
            }
            if (listener != null) {
                AMSLog.tracker("LiveMainStreamer", "mainstreamer", "switchStreamEngine_Error_LiveMainStreamer", "toStreamEngine=" + streamEngineTarget + ", info=switch_other_stream_when_switching");
                listener.onStreamEngineSwitch(false, toStreamEngine, "switching_to_" + streamEngineTarget);
            }
            return;
        }
        if (toStreamEngine.equals(currentStreamEngineType) && currentStreamEngineValid) {
            if (listener != null) {
                AMSLog.tracker("LiveMainStreamer", "mainstreamer", "switchStreamEngine_Warn_LiveMainStreamer", "toStreamEngine=" + toStreamEngine + ", info=switch_same_stream_when_idle");
                // On success the third argument carries the pull URL. On failure it carries a
                // reason text.
                listener.onStreamEngineSwitch(true, toStreamEngine, streamerStreamEngineParameter.pullUrl);
            }
            isSwitchingStreamEngine = false;
            streamEngineTarget = "unknown";
            return;
        }
        streamEngineTarget = toStreamEngine;
        streamEngineSwitchListener = listener;
        isSwitchingStreamEngine = true;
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
     * Clears the switch state and listener and stops the single-engine timer. exitRoom uses it.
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

    /**
     * Gives up after more than five counted attempts, reporting getNewLiveStreamInfo_retry_max and
     * clearing the target. With reusePushUrl the current engine is stopped, which leads to the
     * peer rebuild on onLiveStop or the encoder release event.
     */
    private void startStreamEngineSwitch() {
        AMSLog.tracker(LiveMainStreamer.class.getSimpleName(), "mainstreamer", "startStreamEngineSwitch_LiveMainStreamer", "retryCount=" + streamEngineSwitchRequestRetry + ", objIsEmpty=" + (streamEngineSwitchListener == null)
                + ", reusePushUrl=" + streamerStreamEngineParameter.reusePushUrl);

        if (streamEngineSwitchRequestRetry > 5) {
            streamEngineSwitchRequestRetry = 0;
            if (streamEngineSwitchListener != null) {

                AMSLog.tracker(LiveMainStreamer.class.getSimpleName(), "mainstreamer", "switchStreamEngine_Error_LiveMainStreamer", "toStreamEngine=" + streamEngineTarget
                        + ", info=" + "getNewLiveStreamInfo_retry_max");

                streamEngineSwitchListener.onStreamEngineSwitch(false, streamEngineTarget, "getNewLiveStreamInfo_retry_max");
                streamEngineSwitchListener = null;
            }
            isSwitchingStreamEngine = false;

            streamEngineTarget = "unknown";
            return;
        }


        // Shown only when the parameters enable toasts.
        showToast("正在切流到 " + streamEngineTarget + " reusePushUrl: " + streamerStreamEngineParameter.reusePushUrl);

        if (streamerStreamEngineParameter.reusePushUrl) {
            stopStreamEngine();

        } else {
            // increase retry count
            ++streamEngineSwitchRequestRetry;
        }
    }

    /**
     * Warns the listener before publishing stops, stops the QoS checker and computes the
     * transitions. Context is saved only while the engine was live or a user retry runs, and then
     * the peer is stopped.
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

        if (currentStreamEngineValid || isUserRetrying) {

            saveStreamEngineSwitchContext();
        }
        stopPeer();
    }

    /**
     * Sets the capture flags for the target as setStreamerStreamEngineParameter does, then
     * compares them with the previous flags. Example: from "zorro" (all external) to "zego" gives
     * video 1 and audio 1, and from "zego" to "bigo" gives video 6 and audio 3.
     */
    private void decideAvEngineSwitchState() {
        AMSLog.tracker(LiveMainStreamer.class.getSimpleName(), "mainstreamer", "decideAvEngineSwitchState_LiveMainStreamer", "streamEngineTarget=" + streamEngineTarget);

        boolean lastUseExternalVideoEncoding  = useExternalVideoEncoding;
        boolean lastUseExternalAudioCapture   = useExternalAudioCapture;
        boolean lastUseHwTextureVideoEncoding = useInternalVideoEncodingTexture;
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
            useExternalVideoCapture = true;
            useExternalVideoEncoding = true;
            useExternalAudioCapture = true;
        }

        /*
         *  1. video
         */
        if (lastUseExternalVideoEncoding == useExternalVideoEncoding) {
            // Staying on external encoding keeps the encoder, so the code is 0.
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
     * Stores accompaniment state and position from whichever side plays it, and stops what will
     * not survive the switch: the external audio controller when moving to internal capture, and
     * the video encoder when leaving external encoding.
     */
    private void saveStreamEngineSwitchContext() {
        AMSLog.tracker(LiveMainStreamer.class.getSimpleName(), "mainstreamer", "saveStreamEngineSwitchContext_LiveMainStreamer", "videoEngineSwitch=" + videoEngineSwitch
                + ", audioEngineSwitch=" + audioEngineSwitch + ", accomanyState=" + accomanyState);

        // save audio
        switch (audioEngineSwitch) {
            case 0:
                if (audioRecordingController != null) {
                    // Audio stays external, so the controller is only detached from the old push
                    // stream. streamEngineContextResume reattaches it.
                    audioRecordingController.setPushStreamType(0, null);
                }
                break;

            case 2:
                // Internal capture was playing the accompaniment, so the position comes from the
                // peer.
                streamEngineContext.accompanyState = accomanyState;
                streamEngineContext.accompanyPosition = basePeer.getAccompanyPosition();
                accomanyState = 6;
                break;

            case 1:
                streamEngineContext.accompanyState = accomanyState;
                // External capture was playing, so the position comes from the controller before
                // it is stopped below.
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

        switch (videoEngineSwitch) {
            // Only transitions away from external encoding stop video here. The other codes rely
            // on stopPeer and the rebuild.
            case 1:
            case 2:
                stopVideoEngine();
                break;
        }

        AMSLog.tracker(LiveMainStreamer.class.getSimpleName(), "mainstreamer", "saveStreamEngineSwitchContext_LiveMainStreamer_res",
                "info=" + streamEngineContext.toJsonObject().toString());
    }

    /**
     * Restarts video for every non-zero video code. It then restores audio: a kept external
     * controller is reattached to the new push stream and reapplies effects once it reports ready,
     * while the other codes replay the accompaniment (paused again if it was paused) and reapply
     * mute, volumes, effects and ear return. Both codes return to 0.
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
            case 0:
                configNativeAudioStream(streamEngineTarget, new IAudioEngine.AudioProcessorObserver(){
                    @Override
                    public void onChanged() {
                        setVoiceEffectContextResume();
                    }
                });
                break;

            case 2:
                // Only internal-to-external starts a new audio controller here. The other audio
                // cases rely on the peer or on the kept controller.
                startAudioEngine(streamEngineTarget);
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
        audioEngineSwitch = 0;

        AMSLog.tracker(LiveMainStreamer.class.getSimpleName(), "mainstreamer", "streamEngineContextResume_LiveMainStreamer_res",
                "info=" + streamEngineContext.toJsonObject().toString());
    }

    /**
     * Builds SD and HD video parameters from the solo config. With useHdVideo the optional list is
     * [HD, SD] and the current choice is HD. Without it the list is empty and the current choice
     * is SD, so later resolution switches find nothing to move to.
     */
    private void msConfigSetStreamParameter(StreamerStreamEngineParameter streamerStreamEngineParameter) {
        AMSLog.tracker(LiveMainStreamer.class.getSimpleName(), "mainstreamer", "msConfigSetStreamParameter_LiveMainStreamer", "json:" + streamerStreamEngineParameter.msConfig
                        + " connectMode:" + connectMode);
        // connectMode 5 selects config variant 3 and every other mode variant 1.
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

        // The encode data source settings come from the old current parameter, because the config
        // does not supply them.
        parameter.enableVideoEncDataSourceServerCfg = streamerStreamEngineParameter.videoParameter.enableVideoEncDataSourceServerCfg;
        parameter.videoHwEncodeDataSource = streamerStreamEngineParameter.videoParameter.videoHwEncodeDataSource;

        parameter.videoSoftEncodeDataSource = streamerStreamEngineParameter.videoParameter.videoSoftEncodeDataSource;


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
            streamerStreamEngineParameter.useHdVideo = msConfigInfo.solo.vidHdAvailable;
        }
        List<VideoParameter> videoParams = new ArrayList<>();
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
        // The keyframe interval is set only on the current choice, HD or SD, and not on the other
        // optional entry.
        streamerStreamEngineParameter.videoParameter.keyframeInterval = msConfigInfo.solo.vidKeyframeInterval;

        streamerStreamEngineParameter.mixGameParameter.width = msConfigInfo.game.vidWidth;
        streamerStreamEngineParameter.mixGameParameter.height = msConfigInfo.game.vidHeight;
        streamerStreamEngineParameter.mixGameParameter.bitrateKbps = msConfigInfo.game.vidBrKbps;
        streamerStreamEngineParameter.mixGameParameter.frameRate = msConfigInfo.game.vidFps;

        // audio enable aec
        enableAEC = msConfigInfo.solo.audEnableAEC;
        enableAudioDumpUpload = msConfigInfo.solo.audEnableDumpUpload == 1;
        // Encoder manufacturer 2 needs an authorization step. Its result reaches statistics on the
        // handler, as 1 when no error message came back.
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

        // Loopback AEC is on when the config says 1 or leaves it unset.
        streamerStreamEngineParameter.audioParameter.enableAudioLoopbackAEC = (msConfigInfo.solo.audEnableLoopbackAEC == 1 || msConfigInfo.solo.audEnableLoopbackAEC == ConfigManagerQueryEntry.INVALID_VALUE);
    }

    @Override
    public boolean setStreamerStreamEngineParameter(StreamerStreamEngineParameter streamerStreamEngineParameter) {
        if (TextUtils.isEmpty(streamerStreamEngineParameter.singleStreamerEngineType)) {
            AMSLog.tracker("LiveMainStreamer", "mainstreamer", "setStreamerStreamEngineParameter", "singleStreamerEngineType isEmpty");
            return false;
        }
        this.streamerStreamEngineParameter = streamerStreamEngineParameter;
        msConfigSetStreamParameter(streamerStreamEngineParameter);

        boolean enableVideoPartMixStream = streamerStreamEngineParameter.mixVideoParameter.enableVideoPartMixStream;

        // Scenario 5 takes the stream and mix sizes from the mode9 config. Connect modes 2 and 3
        // use its mix size, and mode 4 uses a fixed width of 720 with the grid height.
        if (streamerStreamEngineParameter.scenario == 5) {
            streamerStreamEngineParameter.videoParameter.width = msConfigInfo.multi.mode9.vidWidth;
            streamerStreamEngineParameter.videoParameter.height = msConfigInfo.multi.mode9.vidHeight;
            streamerStreamEngineParameter.videoParameter.encStrategy = msConfigInfo.multi.mode9.vidEnc;
            streamerStreamEngineParameter.videoParameter.dec = msConfigInfo.multi.mode9.vidDec;
            streamerStreamEngineParameter.videoParameter.bitrateKbps = msConfigInfo.multi.mode9.vidBrKbps;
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
                // The mix holds two slot-30 tiles side by side. Example: a 360x640 rect gives a
                // 720x640 mix at 1000 kbps. The slot index is set to -1.
                StreamWindowManager.CRect privateCallStreamRectByIndex = StreamWindowManager.getPrivateCallStreamRectByIndex(30);
                streamerStreamEngineParameter.mixVideoParameter.width = privateCallStreamRectByIndex.width * 2;
                streamerStreamEngineParameter.mixVideoParameter.height = privateCallStreamRectByIndex.height;
                streamerStreamEngineParameter.mixVideoParameter.bitrateKbps = 1000;
                this.streamerStreamEngineParameter.audioParameter.audioCodec = 3;
                this.streamerStreamEngineParameter.slotIndex = -1;
            } else {
                // Without split mode the mix simply mirrors the published stream.
                streamerStreamEngineParameter.mixVideoParameter.width = streamerStreamEngineParameter.videoParameter.width;
                streamerStreamEngineParameter.mixVideoParameter.height = streamerStreamEngineParameter.videoParameter.height;
                streamerStreamEngineParameter.mixVideoParameter.bitrateKbps = streamerStreamEngineParameter.videoParameter.bitrateKbps;
            }
        }

        // An audio-only mix collapses video to 1x1 at 1 kbps and 1 fps, and the stream frame rate
        // to 1.
        if (streamerStreamEngineParameter.mixVideoParameter.enableAudioMixStream) {
            streamerStreamEngineParameter.mixVideoParameter.width = 1;
            streamerStreamEngineParameter.mixVideoParameter.height = 1;
            streamerStreamEngineParameter.mixVideoParameter.bitrateKbps = 1;
            streamerStreamEngineParameter.mixVideoParameter.frameRate = 1;
            streamerStreamEngineParameter.videoParameter.frameRate = 1;
        }

        // These become the baseline widths that PK, split connections and fold relayout switch
        // back to.
        mixVideoWidth = streamerStreamEngineParameter.mixVideoParameter.width;
        streamVideoWidth = streamerStreamEngineParameter.videoParameter.width;

        this.streamEngineTarget = this.streamerStreamEngineParameter.singleStreamerEngineType;
        // The three zego and bigo types capture externally but let the engine encode and capture
        // audio. Any other type encodes video and captures audio here.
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
            useExternalVideoCapture = true;
            useExternalVideoEncoding = true;
            useExternalAudioCapture = true;
        }

        MediaCodecProfile.inst().setMediaCodecProfileCallback(this);
        MediaCodecUtils.checkCodecSupportAsync();

        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "setStreamerStreamEngineParameter_LiveMainStreamer", "info=" + streamerStreamEngineParameter.printPushUrl("LiveMainStreamer").printCncPushUrl("LiveMainStreamer").toJsonObject().toString() + ", useExternalVideoCapture=" + useExternalVideoCapture + ", useExternalVideoEncoding=" + useExternalVideoEncoding + ", useExternalAudioCapture=" + useExternalAudioCapture);
        return true;
    }

    /**
     * True when there is neither PK nor a window besides the host's own. The single-engine timer
     * polls it.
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
        streamEngineContext.muteLocal = mute;
        if (basePeer != null) {
            basePeer.muteLocalAudio(mute);
        }
    }

    @Override
    public void muteRemoteAudio(String remoteUserId, boolean mute) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "muteRemoteAudio_LiveMainStreamer", "userId=" + remoteUserId + " mute=" + mute + " isPkStart:" + isPkStart + " remotePkUid:" + remotePkUid + " objIsEmpty=" + (basePeer == null) + " isMultiPkStart=" + isMultiPkStart);
        if (basePeer == null || TextUtils.isEmpty(remoteUserId)) {
            return;
        }

        basePeer.muteRemoteAudio(remoteUserId, mute);

        if (isMultiPkStart && basePeer.getMultiPkRemoteUsers().contains(remoteUserId)) {
            if (mute) {
                multiPkMutedRemoteUids.add(remoteUserId);
            } else {
                multiPkMutedRemoteUids.remove(remoteUserId);
            }
        }

        if ((isPkStart && !TextUtils.isEmpty(remotePkUid) && remoteUserId.equals(remotePkUid)) || (isMultiPkStart && basePeer.getMultiPkRemoteUsers().contains(remoteUserId))) {
            basePeer.setPkMuteRemoteAudio(remoteUserId, mute);
        }
    }

    @Override
    public boolean setRemoteAudioVolume(int volume) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "setRemoteAudioVolume_LiveMainStreamer", "volume=" + volume + " objIsEmpty=" + (basePeer == null));
        if (volume < 0 || volume > 200) {
            return false;
        }
        if(basePeer != null) {
            return basePeer.setRemoteAudioVolume(volume);
        }else{
            return false;
        }
    }

    /**
     * False without an audio controller.
     */
    public boolean isEnableSystemEarBackFeature() {
        boolean ret = false;
        if(audioRecordingController != null) {
            ret = audioRecordingController.isEnableSystemEarBackFeature();
        }
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "isEnableSystemEarBackFeature_LiveMainStreamer", "ret:" + ret + " objIsEmpty:"+ (audioRecordingController == null));
        return ret;
    }


    /**
     * Forwarded only when an audio controller exists.
     */
    public void setHardwareLatency(int latency) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "setHardwareLatency_LiveMainStreamer", "latency=" + latency + " objIsEmpty=" + (audioRecordingController == null));
        if(audioRecordingController != null) {
            audioRecordingController.setHardwareLatency(latency);
        }
    }

    @Override
    public boolean playAccompany(String accompanyFilePath, String originalAudioFilePath, long startPositionMs) {
        return playAccompany(accompanyFilePath, originalAudioFilePath, startPositionMs, true, null);
    }

    @Override
    public boolean playAccompany(String accompanyFilePath, String originalAudioFilePath, long startPositionMs, boolean isRepeat, AuxStreamInfo auxStreamInfo) {
        int previousState = accomanyState;
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "playAccompany_LiveMainStreamer", "startPosition:" + startPositionMs + " accompanyPath=" + accompanyFilePath + " guidePath=" + originalAudioFilePath + " accompanyState=" + previousState + " useExternalAudioCapture=" + useExternalAudioCapture);
        this.streamEngineContext.accompanyPath = accompanyFilePath;
        this.streamEngineContext.guidePath = originalAudioFilePath;
        this.streamEngineContext.accompanyState = 1;
        this.accomanyState = 1;
        if (useExternalAudioCapture) {
            if (this.audioRecordingController != null) {
                AMSLog.tracker("LiveMainStreamer", "mainstreamer", "playAccompany_LiveMainStreamer_ControllerDoAction", "ControllerDoAction");
                this.audioRecordingController.stopAccompany();
                this.audioRecordingController.startAccompany(accompanyFilePath, originalAudioFilePath, startPositionMs);
                return true;
            }
        } else if (basePeer != null) {
            AMSLog.tracker("LiveMainStreamer", "mainstreamer", "playAccompany_LiveMainStreamer_PeerDoAction", "PeerDoAction");
            this.basePeer.stopAccompany();
            this.basePeer.playAccompany(accompanyFilePath, originalAudioFilePath, startPositionMs);
            startAudioDumpWithUpload();
            return true;
        }
        return false;
    }

    @Override
    public void stopAccompany() {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "stopAccompany_LiveMainStreamer", "useExternalAudioCapture=" + useExternalAudioCapture);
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
        stopAudioDumpWithUpload();
    }

    @Override
    public void pauseAccompany() {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "pauseAccompany_LiveMainStreamer", "useExternalAudioCapture=" + useExternalAudioCapture + ", accomanyState=" + accomanyState);
        int state = this.accomanyState;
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
            nativeDisplayPosition = this.basePeer.getAccompanyPosition();
        } else {
            nativeDisplayPosition = -1;
        }
        if (nativeDisplayPosition == 0) {
            return -1;
        }
        return nativeDisplayPosition;
    }

    @Override
    public void setAccompanyPosition(long accompanyPosition) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "setAccompanyPosition_LiveMainStreamer", "accompanyPosition=" + accompanyPosition + ", useExternalAudioCapture=" + useExternalAudioCapture);
        if (useExternalAudioCapture) {
            if (audioRecordingController != null) {
                audioRecordingController.setDisplayPosition(accompanyPosition);
            }
        } else if (basePeer != null) {
            basePeer.setAccompanyPosition(accompanyPosition);
        }
    }

    @Override
    public void setAccompanyStateListener(AccompanyListener accompanyStateListener) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "setAccompanyStateListener_LiveMainStreamer", "objIsEmpty=" + (accompanyStateListener == null));
        liveAccompanyListener = accompanyStateListener;
    }

    @Override
    public void setVideoPlayerPublishListener(VideoPlayerPublishListener videoPlayerPublishListener) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "setVideoPlayerPublishListener_LiveMainStreamer", "objIsEmpty:" + (videoPlayerPublishListener == null));
        this.videoPlayerPublishListener = videoPlayerPublishListener;
    }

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

    @Override
    public void setVoiceMute(boolean mute) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "setVoiceMute_LiveMainStreamer", "mute:" + mute + " contextVoiceVolume:" + streamEngineContext.voiceVolume + " useExternalAudioCapture:" + useExternalAudioCapture + " contextVoiceMuteVoice:" + streamEngineContext.muteVoice + " audioRecordIsEmpty:" + (audioRecordingController == null) + " peerIsEmpty:" + (basePeer == null));

        streamEngineContext.muteVoice = mute;

        if (useExternalAudioCapture) {
            if (audioRecordingController != null) {
                audioRecordingController.setVoiceMute(mute);
            }
        } else if (basePeer != null) {
            int volume = mute ? 0 : applyVocalVolumeGain(streamEngineContext.voiceVolume);
            basePeer.setVoiceVolume(volume);
        }

    }

    @Override
    public void enableAudioNS(boolean enable) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "enableAudioNS_LiveMainStreamer", "isEnterRoom:" + isEnterRoom + " enable:" + enable + " peerIsEmpty:" + (basePeer == null));
        this.enableANS = enable;

        if (this.basePeer != null) {
            basePeer.enableANS(enable);
        }
    }

    @Override
    public void initMiniGameEngine(String apiKey, AMSGameUserInfo userInfo, AMSGameCommonListener<String> listener){
        AMSLog.tracker("LiveMainStreamer", "mainstreamer","initMiniGameEngine_LiveMainStreamer",
                "currentStreamEngineType:" + currentStreamEngineType + " isSwitchingStreamEngine:" + isSwitchingStreamEngine +
                        " peerIsEmpty:" + (basePeer == null) + " listenerIsEmpty:" + (listener == null));

        switchStreamEngine("zegoplus", (result, streamEngineType, failReason) -> {
            if(result){
                if (singleStreamerEngineSwitchTimer != null) {
                    singleStreamerEngineSwitchTimer.stop();
                    singleStreamerEngineSwitchTimer = null;
                }

                if (basePeer != null){
                    basePeer.initMiniGameEngine(apiKey,userInfo , listener);
                }
            }else {
                if (listener != null){
                    listener.onResult(9003,null );
                }
            }
        });
    }

    @Override
    public void setCloudGameContainer(ViewGroup cloudGameContainer){
        if (basePeer != null){
            basePeer.setCloudGameContainer(cloudGameContainer);
        }
    }

    @Override
    public void setGameEngineListener(AMSGameEngineListener gameEngineListener){
        if (basePeer != null){
            basePeer.setGameEngineListener(gameEngineListener);
        }
    }

    @Override
    public void getAllGameList(AMSGameCommonListener<List<AMSGameInfo>> listener) {
        if (basePeer != null){
            basePeer.getAllGameList(listener);
        }
    }

    @Override
    public void startCloudGame(String gameId, HashMap<String, Object> optionsMap, AMSGameCommonListener<String> listener) {
        if (basePeer != null){
            basePeer.startCloudGame(gameId , optionsMap , listener);
        }
    }

    @Override
    public void stopCloudGame(String gameId) {
        if (basePeer != null){
            basePeer.stopCloudGame(gameId);
        }
    }

    @Override
    public void updateGameCreatorMixLayout(AMSMixStreamLayout layout) {
        if(basePeer != null){
            basePeer.updateGameCreatorMixLayout(layout);
        }
    }

    @Override
    public void uninitMiniGameEngine() {
        if (basePeer != null){
            basePeer.uninitMiniGameEngine();
        }
    }

    @Override
    public void resetGameSingleMixStreamer() {
        if(basePeer != null)
            basePeer.resetGameSingleMixStreamer();
    }

    @Override
    public void resetSingleMixStreamer() {
        if(basePeer != null)
            basePeer.resetSingleMixStreamer();
    }

    @Override
    public void updateGameToken(String token) {
        if (basePeer != null){
            basePeer.updateGameToken(token);
        }
    }

    @Override
    public void updatePkLayoutParams(int index, int peerWindowMarginTop) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer","updatePkLayoutParams_LiveMainStreamer",
                "abortPk=" + abortPk + " marginTop:" + index + " streamHeight:" + peerWindowMarginTop +
                " localWindowOnTheLeft:" + localWindowOnTheLeft + " remoteViewIsEmpty:" + (remotePkSurfaceView==null)
                        + " layoutSize:"+printLayoutSize(rootLayout) + " videoRecordIsEmpty:" + (videoRecordingController==null)
                        + " peerIsEmpty="+(basePeer==null));
        // Two-window PK layout runs only while PK is started and has not been aborted.
        if (abortPk || !isPkStart) return;

        if (streamWindowManager == null || videoRecordingController == null) {
            return;
        }

        CameraPreviewView preview = videoRecordingController.getPreviewView();

        // 20 / 21: 左、右两个 PK 窗口
        int localId = localWindowOnTheLeft ? 20 : 21;
        int peerId = localWindowOnTheLeft ? 21 : 20;

        layoutPkView(localId, preview, index, peerWindowMarginTop);
        layoutPkView(peerId, remotePkSurfaceView, index, peerWindowMarginTop);
    }

    @Override
    public void updateMultiPkLayoutParams(int peerWindowMarginLeft) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer","updateMultiPkLayoutParams_LiveMainStreamer",
                " marginTop:" + peerWindowMarginLeft + " layoutSize:" + printLayoutSize(rootLayout)
                        + " peerIsEmpty="+(basePeer==null) + " isMultiPkStart="+isMultiPkStart
                        + " remoteUserSurfaceMap="+remoteUserSurfaceMap.size() + " multiPkUsersSlotIndex="+multiPkUsersSlotIndex.size());
        if (!isMultiPkStart || streamWindowManager == null || videoRecordingController == null) {
            return;
        }

        int count = multiPkUsersSlotIndex.size();

        // 多人 PK 窗口 slot 范围 40 ~ 43
        Integer selfIndex = multiPkUsersSlotIndex.get(streamerUid);
        if (selfIndex == null || selfIndex < 40
                || selfIndex > 43) {
            AMSLog.tracker("LiveMainStreamer",  "mainstreamer","updateMultiPkLayoutParams_LiveMainStreamer",
                    "buildMultiPkWindow selfSlotIndex is  invalid !!!, userId is "+ userId+" selfSlotIndex="+selfIndex);
            // 如果自己的index无效，则以第一个slot处理
            selfIndex = 40;
        }

        layoutMultiPkView(selfIndex, localPkSurfaceView, count, peerWindowMarginLeft);

        for (Map.Entry<String, SurfaceView> entry : remoteUserSurfaceMap.entrySet()) {
            String key = entry.getKey();
            Integer index = multiPkUsersSlotIndex.get(key);
            SurfaceView view = entry.getValue();
            if (index == null || index < 40
                    || index > 43) {
                AMSLog.tracker("LiveMainStreamer", "mainstreamer","updateMultiPkLayoutParams_LiveMainStreamer",
                        "buildMultiPkWindow index=" + index + " usersSlotIndex missing userId=" + key);
                if(rootLayout != null && view != null){
                    rootLayout.removeView(view);
                }
            } else {
                if (view != null) {
                    layoutMultiPkView(index, view, count, peerWindowMarginLeft);
                }
            }
        }
    }


    @Override
    public void setDeviceLevelDetail(Pair<Integer, String> deviceLevelDetail) {
        this.levelDetail = deviceLevelDetail;
    }

    @Override
    public void setAccompanyVolume(int volume) {
        if (fcAccompanyVolume.shouldLog(volume, 1000L)) {
            AMSLog.tracker("LiveMainStreamer", "mainstreamer","setAccompanyVolume_LiveMainStreamer",
                    "useExternalAudioCapture:" + useExternalAudioCapture + " volume:" + volume + " audioRecordIsEmpty:" + (audioRecordingController == null)
                            + " peerIsEmpty:" + (basePeer == null));
        }
        streamEngineContext.accompanyVolume = volume;

        if (!useExternalAudioCapture) {
            if (basePeer != null) {
                basePeer.setAccompanyVolume(volume);
            }
        } else if (audioRecordingController != null) {
            // 1: 伴奏
            audioRecordingController.setVolume(1, volume);
        }
    }

    @Override
    public void setVoiceVolume(int volume) {
        int appliedVolume = applyVocalVolumeGain(volume);
        if (fcVoiceVolume.shouldLog(appliedVolume, 1000L)) {
            AMSLog.tracker("LiveMainStreamer", "mainstreamer","setVoiceVolume_LiveMainStreamer",
                    "muteVoice:" + streamEngineContext.muteVoice + " useExternalAudioCapture:" + useExternalAudioCapture + " volume:" + volume + " appliedVolume:" + appliedVolume + " audioRecordIsEmpty:" + (audioRecordingController == null)
                            + " peerIsEmpty:" + (basePeer == null));
        }
        streamEngineContext.voiceVolume = volume;

        if (!useExternalAudioCapture) {
            if (basePeer != null && !streamEngineContext.muteVoice) {
                basePeer.setVoiceVolume(appliedVolume);
            }
        } else if (audioRecordingController != null) {
            // 2: 人声
            audioRecordingController.setVolume(2, appliedVolume);
        }
    }

    /**
     * 设置启用或禁用人声音量增幅系数（默认禁用）
     *
     * @param enasble
     */
    @Override
    public void setVocalVolumeGainEnabled(boolean enasble) {
        // Reapplies the stored voice volume, so the new gain takes effect at once.
        if (this.vocalVolumeGainEnabled != enasble) {
            AMSLog.tracker("LiveMainStreamer", "mainstreamer","setVocalVolumeGainEnabled_LiveMainStreamer","enable:" + enasble +
                    " context.voiceVolume:" + streamEngineContext.voiceVolume);
        }
        this.vocalVolumeGainEnabled = enasble;
        setVoiceVolume(streamEngineContext.voiceVolume);
    }

    /**
     * 人声音量增幅系数
     *
     * @param multiplier 范围： >= 1.0
     */
    @Override
    public void setVocalVolumeGainMultiplier(float multiplier) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer","setVocalVolumeGainMultiplier_LiveMainStreamer",
                "enable:" + vocalVolumeGainEnabled
                        + " multiplier:" + multiplier);
        if (multiplier >= 1.0f) {
            this.vocalVolumeGainMultiplier = multiplier;
        }
    }

    @Override
    public void setGuideVolume(int volume) {
        if (fcGuideVolume.shouldLog(volume, 1000L)) {
            AMSLog.tracker("LiveMainStreamer", "mainstreamer","setGuideVolume_LiveMainStreamer",
                    "useExternalAudioCapture:" + useExternalAudioCapture + " volume:" + volume + " audioRecordIsEmpty:" + (audioRecordingController == null)
                            + " peerIsEmpty:" + (basePeer == null));
        }
        streamEngineContext.guideVolume = volume;
        if (!useExternalAudioCapture) {
            if (basePeer != null) {
                basePeer.setGuideVolume(volume);
            }
        } else if (audioRecordingController != null) {
            // 3: 导唱
            audioRecordingController.setVolume(3, volume);
        }
    }

    @Override
    public void playSound(String soundEffectPath) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer","playSound_LiveMainStreamer","SoundEffectPath=" + soundEffectPath);
        if (!useExternalAudioCapture) {
            if (basePeer != null) {
                basePeer.playSound(soundEffectPath);
            }
        } else if (audioRecordingController != null) {
            audioRecordingController.playBackgroundEffect(soundEffectPath);
        }

    }

    @Override
    public void setVoiceEffect(AudioEffects effectType, AEParam eqEffectParam) {

        AMSLog.tracker("LiveMainStreamer", "mainstreamer","setVoiceEffect_LiveMainStreamer","useExternalAudioCapture=" + useExternalAudioCapture +
                " audioEffects:" + effectType + " param:" + (null == eqEffectParam ? "" : eqEffectParam.toString()) +
                " recordIsEmpty:" + (audioRecordingController == null) + " peerIsEmpty:" + (basePeer == null));
        if (effectType == null) return;
        if (effectType == AudioEffects.EQ_CUSTOM) {
            streamEngineContext.hasSetEQ = true;
            streamEngineContext.eqEffectParam = eqEffectParam;
        } else if (effectType == AudioEffects.EQ_NONE) {
            streamEngineContext.hasSetEQ = false;
            streamEngineContext.eqEffectParam = eqEffectParam;
        } else {
            streamEngineContext.effectType = effectType;
            streamEngineContext.effectParam = eqEffectParam;
        }
        if (!useExternalAudioCapture) {
            if (basePeer != null) {
                basePeer.setVoiceEffect(effectType, eqEffectParam);
            }
        } else if (audioRecordingController != null) {
            audioRecordingController.setAudioEffect(effectType, eqEffectParam);
        }
    }

    /**
     * Reapplies the voice effect first and the custom EQ after it, when one was set.
     */
    private void setVoiceEffectContextResume() {
        setVoiceEffect(streamEngineContext.effectType, streamEngineContext.effectParam);
        if (streamEngineContext.hasSetEQ) {
            setVoiceEffect(AudioEffects.EQ_CUSTOM, streamEngineContext.eqEffectParam);
        }

    }


    @Override
    public void addPublishAddress(String requestStreamEngineType, ArrayList<String> pushUrls, SwitchStreamListener switchStreamListener) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer","addPublishAddress_LiveMainStreamer","streamType:"+requestStreamEngineType + " pushUrlList:" + pushUrls);
        lastStreamEngineType = currentStreamEngineType;

        StatisticsMainStreamer.INSTANCE.onSwitchStreamEngine("start", 2);

        switchStreamEngine(requestStreamEngineType, (result, streamEngineType, failReason) -> {
            AMSLog.tracker("LiveMainStreamer", "mainstreamer","addPublishAddress_result_LiveMainStreamer", "result="+ result + ", switchStreamEngineDurationMs=" + StatisticsMainStreamer.INSTANCE.onSwitchStreamEngine("stop", 2));
            if (result) {
                publishAddressAdded = true;

                if (singleStreamerEngineSwitchTimer != null) {
                    singleStreamerEngineSwitchTimer.stop();
                    singleStreamerEngineSwitchTimer = null;
                }

                ArrayList<RtnPublishInfo> rtnPublishInfoList = AMSRtnUtils.pushUrlsToPublishInfoList(pushUrls);
                if (basePeer != null) {
                    basePeer.addPublishInfo(rtnPublishInfoList);
                }
            }
            switchStreamListener.onSwitched(result, streamEngineType);
        });
    }

    @Override
    public void removePublishAddress(ArrayList<String> pushUrls) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer","removePublishAddress_LiveMainStreamer","pushUrlList:"+pushUrls);
        publishAddressAdded = false;

        if (basePeer != null) {
            ArrayList<RtnPublishInfo> publishInfoList = AMSRtnUtils.pushUrlsToPublishInfoList(pushUrls);
            basePeer.removePublishInfo(publishInfoList);
        }
    }

    @Override
    public void removePublishAddress(ArrayList<String> pushUrls, SwitchStreamListener switchStreamListener) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer","removePublishAddress_LiveMainStreamer", "pushUrlList:"+pushUrls + " listener:"+switchStreamListener);
        publishAddressAdded = false;

        if (basePeer != null) {
            ArrayList<RtnPublishInfo> publishInfoList = AMSRtnUtils.pushUrlsToPublishInfoList(pushUrls);
            basePeer.removePublishInfo(publishInfoList);

            if (!lastStreamEngineType.equals(currentStreamEngineType) && !lastStreamEngineType.equals("unknown")) {
                switchStreamEngine(lastStreamEngineType, (result, streamEngineType, failReason) -> switchStreamListener.onSwitched(result, streamEngineType));
            } else {
                switchStreamListener.onSwitched(true, currentStreamEngineType);
            }
        }
    }


    @Override
    public RtnPublishInfo parseRtnUri(String pushUrls) {
        if (TextUtils.isEmpty(pushUrls)) {
            return null;
        }

        Map<String, String> params = new LinkedHashMap<>();

        String scheme;
        try {
            URI uri = new URI(pushUrls);

            scheme = uri.getScheme();
            if (!TextUtils.isEmpty(scheme)) {
                params.put("scheme", scheme);
            }

            String query = uri.getQuery();
            if (query != null) {
                String[] split = query.split("&");
                for (String s : split) {
                    // Pieces without "=" or beginning with "=" are skipped, and a value keeps any
                    // later "=".
                    int index = s.indexOf("=");
                    String key = null, value = null;
                    if (index > 0) {
                        key = s.substring(0, index);
                        value = s.substring(index + 1);
                    }
                    if (key != null) {
                        params.put(key, value);
                    }
                }
            }
        } catch (URISyntaxException e) {
            Log.e("LiveMainStreamer", "parseRtnUri URISyntaxException:" + e);
        }

        RtnPublishInfo rtnPublishInfo = new RtnPublishInfo();

        rtnPublishInfo.pushUrl = pushUrls;

        if (isZegoPlusPeer()) {
            rtnPublishInfo.mixStreamId = params.get("liveid");

            String rtnMixEnableStr = "true";
            if (params.get("mix") != null) {
                rtnMixEnableStr = params.get("mix");
            }

            String zgPRI = "";
            if (params.get("zgPRI") != null) {
                zgPRI = params.get("zgPRI");
            }

            AMSLog.tracker("LiveMainStreamer", "mainstreamer","parseRtnUri_LiveMainStreamer", "mixStreamId=" + rtnPublishInfo.mixStreamId + " zgPRI="+zgPRI);

            // A missing "mix" counts as true, while any text other than "true" in any case parses
            // as false.
            rtnPublishInfo.rtnMixEnable = Boolean.parseBoolean(rtnMixEnableStr);
            rtnPublishInfo.zgPRI = zgPRI;

            String scheme2 = params.get("scheme");
            if (!TextUtils.isEmpty(scheme2)) {
                rtnPublishInfo.streamerEngineType = scheme2;
            }

            if (TextUtils.isEmpty(rtnPublishInfo.mixStreamId) || TextUtils.isEmpty(rtnPublishInfo.streamerEngineType)) {
                return null;
            }
        } else if (!isZorroPeer()) {
            return null;
        }

        return rtnPublishInfo;
    }

    /**
     * 设置耳返
     */
    @Override
    public void enableVoiceBackToHeadphone(boolean enableVoicebackToHeadphone) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "enableVoiceBackToHeadphone_LiveMainStreamer", "useExternalAudioCapture=" + useExternalAudioCapture + ", enable=" + enableVoicebackToHeadphone);
        // Stored in the context so that a switch can restore it.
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
        // Stores the plug state used by startPeer statistics and by new audio controllers, and
        // reports the headphone type.
        final int headphonesType = SystemUtils.getHeadphonesType();
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "setHeadphoneIsPlugIn_LiveMainStreamer", "headphoneIsPlugIn=" + headphoneIsPlugIn + " type:" + headphonesType);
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
            videoPlayerPublishListener.onVideoPlayError(202, errorCode);
        }
    }

    @Override
    public void onDebugCustomCommand(String commandType, String customInfo) {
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
            boolean needResetAudioEngine = false;
            String enableSmoothFace = commandJson.optString("smooth_face");//10001-0:关闭 10001-1:打开
            String enableDumpVideoData = commandJson.optString("ms_dump_video_data");

            if (!TextUtils.isEmpty(enableSmoothFace) && videoRecordingController != null) {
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
                enableDumpVideoData();
            }

            // Audio mode, sample rate and channel changes are applied at once. The engine restarts
            // only with external capture, where a new controller picks them up.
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
            if (needResetAudioEngine && useExternalAudioCapture) {
                stopAudioEngine();
                startAudioEngine(currentStreamEngineType);
            }

            // Only kax, zorro, zego and zegoplus are accepted, and only when different from the
            // current engine.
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
        try {
            JSONObject requestJson = new JSONObject(customInfo);
            int msReqType = requestJson.optInt("ms_req_type", -1);
            // Request type 7 answers with app, device and audio info, and needs both a peer and a
            // request uid.
            if (msReqType == 7) {
                final String msReqUID = requestJson.optString("ms_req_uid");
                if (basePeer == null || TextUtils.isEmpty(msReqUID)) {
                    return;
                }
                JSONObject msInforsJson = new JSONObject();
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
                jsonObject.put("cpu", AMSDeviceMonitor.cpuName() + (SystemUtils.isX86CPU()?"_x86":""));

                msInforsJson.put("ms_info", jsonObject);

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
        Pair<Integer, Integer> cWidthAndHeight = getVideoCaptureSize();
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "startCameraPreview_LiveMainStreamer","width:"+previewWidth+" height:"+previewHeight+" maxFps:"+cameraMaxFPS+" configWidth:"+cWidthAndHeight.first+" configHeight:"+cWidthAndHeight.second+" curVideoEngineEncodeType:"+curVideoEngineEncodeType+" viewIsEmpty:"+(cameraPreviewView==null) + " objIsEmpty:" + (videoRecordingController==null) + " videoEffectEngineParam:" + AMS.HashCode(videoEffectEngineParam) + " beautySDKType:" + videoEffectEngineParam.beautySDKType + " isEnterRoom:" + isEnterRoom + " videoEffectProcessorIsEmpty:" + (videoEffectEngineParam.videoEffectProcessor == null));
        int captureWidth = cWidthAndHeight.first;
        int captureHeight = cWidthAndHeight.second;

        this.cameraPreviewCallback = cameraPreviewCallback;

        this.mCameraPreviewWidth = captureWidth;
        this.mCameraPreviewHeight = captureHeight;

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
            videoRecordingController.configDetector();

        }
        if (isEnterRoom && curVideoEngineEncodeType == -1) {
            setLiveEncodeType();
            // 如果此时已经拿到最终的streamEngineType了， 那么优先使用currentStreamEngineType, unknown的话再使用streamEngineTarget
            startVideoEngine(currentStreamEngineType.equals("unknown")?streamEngineTarget:currentStreamEngineType);
        }
    }

    @Override
    public void stopCameraPreview() {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "stopCameraPreview_LiveMainStreamer", "objIsEmpty=" + (videoRecordingController == null));
        if (videoRecordingController != null) {
            videoRecordingController.stopPreview();
        }
    }

    @Override
    public void enableSafeReview(boolean isEnable) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "enableSafeReview_LiveMainStreamer", "safeReviewEnable=" + isEnable);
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
        this.safeReviewModelFilePath = filePath;
        this.safeReviewDetectModelType = reviewType;
    }

    @Override
    public void updateResourceDetector(List<Pair<Integer, String>> resourceList) {
        AMSLog.i("LiveMainStreamer", "updateResourceDetector objIsEmpty=" + (videoRecordingController == null) );
        if (videoRecordingController != null) {
            videoRecordingController.updateResourceDetector(resourceList);
        }
    }

    @Override
    public void configAudioParamDetector(AudioDetectorConfig config) {
        if (null != videoRecordingController) {
            videoRecordingController.configAudioParamDetector(config);
        }
    }

    @Override
    public void startDetect() {
        if (null != videoRecordingController) {
            videoRecordingController.startDetect();
        }
    }

    @Override
    public void pauseDetect() {
        if (null != videoRecordingController) {
            videoRecordingController.pauseDetect();
        }
    }

    @Override
    public void resumeDetect() {
        if (null != videoRecordingController) {
            videoRecordingController.resumeDetect();
        }
    }

    @Override
    public SMNoteInfo startMidiScore(List<SMLyricSentBean> lyricList, List<SMMidiNote> noteList) {
        final boolean debug = AMSLog.isDebug();
        if (debug) {
            AMSLog.i("LiveMainStreamer", "startMidiScore_LiveMainStreamer useExternalAudioCapture:" + useExternalAudioCapture + " sentenceListEmpty:" + (lyricList == null) + " noteListEmpty:" + (noteList == null));
        }

        SMNoteInfo noteInfo = null;
        if (useExternalAudioCapture && null != audioRecordingController) {
            noteInfo = audioRecordingController.startMidiScore(lyricList, noteList);
        }

        if (debug && null != noteInfo) {
            int noteSize = noteInfo.getNoteList() != null ? noteInfo.getNoteList().size() : 0;
            String infoForPrint = "SMNoteInfo{" + "maxNote=" + noteInfo.getMaxNote() + ", minNote=" + noteInfo.getMinNote() + ", validSentenceNum=" + noteInfo.getValidSentenceNum() + ", size=" + noteSize + '}';
            AMSLog.i("LiveMainStreamer", "startMidiScore_LiveMainStreamer_noteInfo:" + infoForPrint);
        }
        return noteInfo;
    }

    @Override
    public void connect(ConnectListener listener) {
        // 非kax引擎且不在切换中时，可直接连麦
        boolean streamEngineValid = (!currentStreamEngineType.equals("kax")
                && !isSwitchingStreamEngine);
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "connect_LiveMainStreamer", "streamEngineValid=" + streamEngineValid);
        if (streamEngineValid) {
            listener.onConnected(true);
        } else {
            // Any engine switch in progress, or a current kax engine, leads to a switch to the
            // configured connect engine.
            StatisticsMainStreamer.INSTANCE.onSwitchStreamEngine("start", 0);
            // 切换至配置指定的推流引擎
            switchStreamEngine(streamerStreamEngineParameter.connectEngineType, (isSuccess, streamEngineType, error) -> {
                long switchStreamEngineDurationMs = StatisticsMainStreamer.INSTANCE.onSwitchStreamEngine("stop", 0);
                AMSLog.tracker("LiveMainStreamer", "mainstreamer", "connect_result_LiveMainStreamer", "result=" + isSuccess + ", switchStreamEngineDurationMs=" + switchStreamEngineDurationMs);
                listener.onConnected(isSuccess);
            });
        }
    }

    @Override
    public void checkEngineStatus() {
        if (null != videoRecordingController && videoRecordingController.getCameraStatus() ==
                1) {
            //只有开了摄像头的时候才去校验摄像头
            videoRecordingController.checkEngineStatus();
        }
    }

    @Override
    public QosStats getVideoQos() {
        return localVideoQos;
    }

    @Override
    public void enableCamera(boolean enable) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "enableCamera_LiveMainStreamer", "enable:" + enable + " vControllerIsEmpty:" + (videoRecordingController == null) + " useExternalVideoEncoding:" + useExternalVideoEncoding + " windowManagerIsEmpty:" + (streamWindowManager == null));
        if (videoRecordingController != null) {
            videoRecordingController.enableCamera(enable);
        }
        if (useExternalVideoEncoding) {
            if (enable) {
                startVideoEngine(currentStreamEngineType);
            } else {
                stopVideoEngine();
            }
        }
        if (null != basePeer) {
            basePeer.enableCamera(enable);
        }

        // Removing first keeps at most one sender loop.
        handler.removeCallbacks(sendVideoRunnable);
        if (!enable) {
            if (streamerStreamEngineParameter.forceVideoSei) {
                handler.post(sendVideoRunnable);
            }
        }

        // The host's slot video flag follows the camera and is pushed to the peer.
        if (null != streamWindowManager) {
            StreamWindowManager.SubWindowModel streamerSlot = streamWindowManager.getSubWindowByUID(streamerUid);
            if (null != streamerSlot) {
                streamerSlot.isVideo = enable;
                updateStreamInfos2Peer();
            }
        }
    }

    @Override
    public int getCameraStatus() {
        if (null == videoRecordingController) {
            return 0;
        }
        return videoRecordingController.getCameraStatus();
    }

    @Override
    public void startVideoPlayerPublish(SurfaceView videoLayout, String videoPath, long startPos, boolean isRepeat) {
        if (basePeer != null && basePeer.getStreamEngineType().equals("zegoplus")) {
            if (videoRecordingController != null) {
                videoRecordingController.enableCamera(false);
            }
            basePeer.startVideoPlayerPublish(videoLayout, videoPath, startPos, isRepeat);
            basePeer.muteLocalAudio(true); // 播放时把麦克风静音
        } else {
            if (null != videoPlayerPublishListener) {
                videoPlayerPublishListener.onVideoPlayError(202, 8001); //不支持的类型
            }
        }
    }

    @Override
    public void stopVideoPlayerPublish() {
        if (basePeer != null && basePeer.getStreamEngineType().equals("zegoplus")) {
            if (videoRecordingController != null) {
                videoRecordingController.enableCamera(true);
            }
            basePeer.stopVideoPlayerPublish();
            basePeer.muteLocalAudio(false);
        }

    }

    /**
     * The host's own slot uses the preview view and others use their remote surface. The right
     * margin is kept at 0 or above. Example: full width 1080, left 720 and width 400 give −40,
     * which becomes 0.
     */
    private void updateStreamerLayout(StreamWindowManager.SubWindowModel streamerSlot) {
        SurfaceView previewCtn;
        if (streamerSlot.uid.equals(streamerUid) && videoRecordingController != null) {
            previewCtn = videoRecordingController.getPreviewView();
        } else {
            previewCtn = streamerSlot.surfaceView;
        }
        if (null == previewCtn) {
            return;
        }

        StreamWindowManager.CRect streamerRect = StreamWindowManager.secondaryStreamerGetRectByindex(streamerSlot.index);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(streamerRect.width, streamerRect.height);

        int rightMargin = 0;
        if (streamerRect.width > 0) {
            rightMargin = StreamWindowManager.getFullWindowWidth() - streamerRect.left - streamerRect.width;
            if (rightMargin < 0) rightMargin = 0;
        }
        layoutParams.setMargins(streamerRect.left, streamerRect.top, rightMargin, 0);
        previewCtn.setLayoutParams(layoutParams);
    }

    /*************************** LiveMainStreamer.java static method **************************************/
    public static List<String> getSupportedStreamEngine() {
        List<String> source = new ArrayList<String>();
        source.add("kax");
        source.add("zego");
        source.add("zegoplus");
        source.add("zorro");
        return source;
    }

    @Override
    public void renewToken(StreamTokenInfo tokenInfo) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "renewTokenr_LiveMainStreamer", "objIsEmpty=" + (tokenInfo == null));
        if (null != tokenInfo) {
            streamerStreamEngineParameter.streamTokenInfo.appid = tokenInfo.appid;
            streamerStreamEngineParameter.streamTokenInfo.expires = tokenInfo.expires;
            streamerStreamEngineParameter.streamTokenInfo.scenario = tokenInfo.scenario;
            streamerStreamEngineParameter.streamTokenInfo.token = tokenInfo.token;
            if (null != basePeer) {
                basePeer.renewToken(tokenInfo.token);
            }
        }
    }

    @Override
    public void setConnectMode(int connectMode) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "setConnectMode_LiveMainStreamer", "connectMode=" + connectMode);
        this.connectMode = connectMode;
    }

    @Override
    public void retryEnterRoom() {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "retryEnterRoom_LiveMainStreamer", "isUserRetrying:" + isUserRetrying + " isSwitchingStreamEngine:" + isSwitchingStreamEngine + " currentStreamEngineValid:" + currentStreamEngineValid + " peerEmpty:" + (basePeer == null));
        if (!isUserRetrying && null != basePeer) {
            isUserRetrying = true;
            currentStreamEngineValid = false;
            // 以当前引擎重新切换一次，相当于重新进房
            String streamEngineType = basePeer.getStreamEngineType();
            switchStreamEngine(streamEngineType, (isSuccess, engineType, error) -> {
                AMSLog.tracker("LiveMainStreamer", "mainstreamer", "retryEnterRoom_switched_LiveMainStreamer", "streamType:" + streamEngineType + " success:" + isSuccess);
                isUserRetrying = false;
            });
        }
    }

    @Override
    public boolean isRetryEnterRoomSupported(int errCode, int detailErrCode) {
        boolean supported = !isPublishAddressAddedError && (errCode == 102 || errCode == 101)
                && (detailErrCode == 3002 || detailErrCode == 3003 || detailErrCode == 2001
                || detailErrCode == 2006 || detailErrCode == 5001 || detailErrCode == 5002);
        AMSLog.i("LiveMainStreamer", "isRetryEnterRoomSupported:" + supported + " errCode:" + errCode + " detailErrCode:" + detailErrCode + " isPublishAddressAddedError:" + isPublishAddressAddedError);
        return supported;
    }

    @Override
    public void setAudioMode(int audioMode) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "setAudioMode_LiveMainStreamer", "audioMode:" + audioMode);
        streamerStreamEngineParameter.audioMode = audioMode;
        if (null != basePeer) {
            basePeer.configAudioMode(audioMode);
        }
    }

    @Override
    public void enableLowlightEnhancement(boolean enable) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "enableLowlightEnhancement_LiveMainStreamer", "enable:" + enable + " config:" + msConfigInfo.solo.vidLowlightEnhancement + " peer:" + AMS.HashCode(basePeer));
        if (null != basePeer) {
            // 配置有效时以配置为准
            if (msConfigInfo.solo.vidLowlightEnhancement == ConfigManagerQueryEntry.INVALID_VALUE) {
                basePeer.enableLowlightEnhancement(enable);
            } else {
                basePeer.enableLowlightEnhancement(msConfigInfo.solo.vidLowlightEnhancement == 1);
            }
        }
    }

    @Override
    public void enableVideoDenoise(boolean enable) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "enableVideoDenoise_LiveMainStreamer", "enable:" + enable + " config:" + msConfigInfo.solo.vidDenoise + " peer:" + AMS.HashCode(basePeer));
        if (null != basePeer) {
            // 配置有效时以配置为准
            if (msConfigInfo.solo.vidDenoise == ConfigManagerQueryEntry.INVALID_VALUE) {
                basePeer.enableVideoDenoise(enable);
            } else {
                basePeer.enableVideoDenoise(msConfigInfo.solo.vidDenoise == 1);
            }
        }
    }

    @Override
    public void onLiveStart(String streamType, String streamInfo, String pullUrl) {
        long enterRoomDuration = StatisticsMainStreamer.INSTANCE.onEnterRoom("start");
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onLiveStart_LiveMainStreamer", "streamType=" + streamType + ", streamInfo=" + streamInfo + " enableVideo=" + streamerStreamEngineParameter.enableVideo + ", creatorPeerInfo=" + pullUrl + " switchingEngine=" + isSwitchingStreamEngine + " isUserRetrying:" + isUserRetrying + " enterRoomDuration=" + enterRoomDuration + ", objIsEmpty=" + (basePeer == null) + " sdkVersion:" + (basePeer != null ? basePeer.getStreamEngineSDKVersion() : ""));

        StreamWindowManager.SubWindowModel streamerSlot = new StreamWindowManager.SubWindowModel(streamerUid, streamerStreamEngineParameter.slotIndex, streamerStreamEngineParameter.enableVideo);
        streamWindowManager.addSubWindowModel(streamerSlot);
        currentStreamEngineValid = true;
        if (null == singleStreamerEngineSwitchTimer) {
            singleStreamerEngineSwitchTimer = new SingleStreamerEngineSwitchTimer();
        }
        singleStreamerEngineSwitchTimer.updateStreamEngine(streamType);
        currentStreamEngineType = streamEngineTarget;

        if (isSwitchingStreamEngine) {
            streamEngineContextResume();
            // 切换引擎时沿用之前的流信息
            streamInfo = streamerStreamEngineParameter.streamInfo;
            pullUrl = streamerStreamEngineParameter.pullUrl;
            if (null != liveStreamerListener) {
                liveStreamerListener.onLiveStart(streamType, streamInfo, pullUrl, true);
            }
            System.currentTimeMillis();
            if (null != streamEngineSwitchListener) {
                streamEngineSwitchListener.onStreamEngineSwitch(true, streamType, pullUrl);
                streamEngineSwitchListener = null;
            }
            isSwitchingStreamEngine = false;
            if (isZorroPeer()) {
                boolean enableDump = VideoDumpManager.getInstance().getEnableDump();
                if (null != videoRecordingController) {
                    videoRecordingController.setEnableYUVFrameConvert(enableDump);
                }
            }
        } else {
            if (null != liveStreamerListener) {
                liveStreamerListener.onLiveStart(streamType, streamInfo, pullUrl, false);
            }
        }
        // QoS restarts on every live start, for both a fresh start and a switch.
        performQosChecker(true);
        isUserRetrying = false;
        // Resetting the target tells switchStreamEngine and the error paths that no switch is
        // pending.
        streamEngineTarget = "unknown";
        streamerStreamEngineParameter.streamInfo = streamInfo;
        streamerStreamEngineParameter.pullUrl = pullUrl;
        if (null != basePeer) {
            basePeer.startPublishToCDN();
        }
        StatisticsMainStreamer.INSTANCE.onConnected(basePeer);
    }

    @Override
    public void onLiveStop() {
        boolean zegoPeer = isZegoPeer();
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onLiveStop_LiveMainStreamer", "isUserRetrying:" + isUserRetrying + " isSwitchingStreamEngine=" + isSwitchingStreamEngine + " currentStreamEngineValid=" + currentStreamEngineValid + " isZegoPeer:" + zegoPeer + " peer:" + AMS.HashCode(basePeer) + " videoEngine:" + AMS.HashCode(videoRecordingController) + " cleanupVideoEngineOnExit:" + cleanupVideoEngineOnExit + " keepCameraPreviewOnExit:" + keepCameraPreviewOnExit);
        if (zegoPeer) {
            if (isSwitchingStreamEngine) {
                if (null != videoRecordingController) {
                    videoRecordingController.releaseTextureEncoder();
                }
            } else if (keepCameraPreviewOnExit) {
                cleanupVideoEngineOnExit = true;
                if (null != videoRecordingController) {
                    videoRecordingController.releaseTextureEncoder();
                }
            } else {
                if (null != videoRecordingController) {
                    videoRecordingController.stop();
                    videoRecordingController.stopDetectorManager();
                    videoRecordingController.setSafetyReviewDetectorCallback(null);
                    videoRecordingController.clearDetectorManager();
                    videoRecordingController = null;
                }
            }
        } else if (isSwitchingStreamEngine) {
            // 非zego引擎切换时，重建peer并重新进房
            releasePeer();
            init(application, streamerUid);
            startPeer(0, roomId);
            // A running video dump is restarted from scratch against the new peer.
            if (VideoDumpManager.getInstance().getEnableDump()) {
                if (null != videoRecordingController) {
                    videoRecordingController.setEnableYUVFrameConvert(false);
                }
                VideoDumpManager.getInstance().resetProcessNode();
                VideoDumpManager.deleteVideoFile();
                VideoDumpManager.getInstance().enableDumpVideo();
            }
        }
    }

    /*************************** 多房间连麦相关 ***********************************/

    @Override
    public void onStreamerConnected(String peerId, boolean enableVideo, int slotIndex) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onStreamerConnected_LiveMainStreamer", "uid:" + peerId + " isVideo:" + enableVideo + " connectMode:" + connectMode + " slotIndex:" + slotIndex + " is1v1CallStarted:" + is1v1CallStarted);
        // 1v1连麦已开始时不处理
        if (is1v1CallStarted) {
            return;
        }
        if (streamWindowManager.getSubWindowByUID(peerId) != null) {
            AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onStreamerConnected_error_LiveMainStreamer", "uid:" + peerId + " exception:already exist");
            return;
        }
        addPeer(peerId, enableVideo, slotIndex);
        checkStreamer3A();
    }

    @Override
    public void onAllOtherStreamerDisconnected() {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onAllOtherStreamerDisconnected_LiveMainStreamer", " roomId:" + roomId + " role:" + role + " streamType:" + currentStreamEngineType + " is1v1CallStarted:" + is1v1CallStarted);
        if (is1v1CallStarted) {
            return;
        }
        removeAllSecondaryStreamerPeers();
    }

    /**
     * Skips the host's own window, and stops first-frame stats before each removal.
     */
    public void removeAllSecondaryStreamerPeers() {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "removeAllSecondaryStreamerPeers_LiveMainStreamer", "connectMode=" + connectMode);
        if (streamWindowManager != null) {
            // iterate over a copy, removePeer modifies the window set
            for (String userId : new ArrayList<>(streamWindowManager.getKeys())) {
                if (userId.equals(streamerUid)) {
                    continue;
                }
                stopFirstFrameRenderStats(userId);
                removePeer(userId);
            }
        }
    }

    @Override
    public void onStreamerDisconnected(String userId) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onStreamerDisconnected_LiveMainStreamer", "uid=" + userId + ", connectMode=" + connectMode + " is1v1CallStarted:" + is1v1CallStarted);
        if (is1v1CallStarted) {
            return;
        }

        removePeer(userId);

        checkStreamer3A();

        StatisticsMainStreamer.INSTANCE.onStreamerDisconnected(userId);
    }

    /**
     * Only role 0 without transcode mode 1 pushes layouts. Mode 5 sends private-call slots, and
     * other modes send each window's own slot.
     */
    private void updateStreamInfos2Peer() {
        if (role == 0) {
            if (streamerStreamEngineParameter.transcodeMode != 1) {
                AMSLog.tracker("LiveMainStreamer", "mainstreamer", "updateStreamInfos2Peer_LiveMainStreamer", null);
                List<StreamerInfo> streamerInfoList = new ArrayList<>();

                boolean isSuperSplitMode = connectMode == 5;
                for (String s : streamWindowManager.getKeys()) {
                    StreamWindowManager.SubWindowModel subWindowModel = streamWindowManager.getSubWindowByUID(s);
                    StreamerInfo streamerInfo = new StreamerInfo();
                    streamerInfo.isVideo = subWindowModel.isVideo;
                    if (isSuperSplitMode) {
                        // In mode 5 the uid equal to roomId takes slot 30 and every other uid slot
                        // 31.
                        streamerInfo.slotIndex = subWindowModel.uid.equals(roomId) ? 30 : 31;
                    } else {
                        streamerInfo.slotIndex = subWindowModel.index;
                    }
                    streamerInfo.userId = subWindowModel.uid;
                    streamerInfo.surfaceView = subWindowModel.surfaceView;
                    streamerInfoList.add(streamerInfo);
                }

                if (isSuperSplitMode) {
                    basePeer.setPrivateCallStreamerInfoList(streamerInfoList);
                } else {
                    basePeer.setStreamerInfoList(streamerInfoList);
                }
            }
        }

    }

    @Override
    public void onFirstRemoteVideoFrameReceived(String uid) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onFirstRemoteVideoFrameReceived_LiveMainStreamer", "uid=" + uid + ", connectMode=" + connectMode);
        StatisticsMainStreamer.INSTANCE.onRemoteVideo(uid);

        if (null != liveStreamerListener) {
            StreamWindowManager.SubWindowModel subWindowModel = streamWindowManager.getSubWindowByUID(uid);
            if (subWindowModel != null) {
                AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onFirstRemoteVideoFrameReceived_LiveMainStreamer", "uid=" + uid + ", isVideo=" + subWindowModel.isVideo + ", index=" + subWindowModel.index);
            }
        }
    }

    /**
     * Mode 0 allocates a slot when index is −2 and gives up if none is free. Mode 1 splits the
     * screen with the host in slot 10 and the guest in slot 11 by default. Mode 5 uses slot 31,
     * always plays video and leaves the surface unmanaged.
     */
    private void addPeer(String userId, boolean isVideo, int index) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "addPeer_LiveMainStreamer", "uid=" + userId + " isVideo=" + isVideo + " index=" + index + " connectMode=" + connectMode + " layoutSize:" + printLayoutSize(rootLayout));
        // stream actually played, may differ from the reported isVideo
        boolean playVideo = isVideo;
        boolean shouldManageSurface = true;
        if (connectMode == 0) {
            if (index == -2) {
                index = streamWindowManager.getStreamerSlot(userId, true);
            }
            AMSLog.tracker("LiveMainStreamer", "mainstreamer", "addPeer_LiveMainStreamer_multi", "index=" + index);
            if (index < 0) {
                return;
            }

        } else if (connectMode == 1) {
            if (index == -2) {
                index = 11;
            }

            StreamWindowManager.SubWindowModel subWindowModel = streamWindowManager.getSubWindowByUID(streamerUid);
            if (subWindowModel != null) {
                subWindowModel.index = 10;
            }
            StreamWindowManager.CRect rect = StreamWindowManager.mainStreamerGetRectByindex(10);

            SurfaceView surfaceView = videoRecordingController.getPreviewView();
            AMSLog.tracker("LiveMainStreamer", "mainstreamer", "addPeer_LiveMainStreamer_split", "index=" + (subWindowModel == null ? -1 : subWindowModel.index) + ", width=" + rect.width + ", height=" + rect.height + ", x=" + rect.left + ", y=" + rect.top + ", objIsEmpty=" + (surfaceView == null));
            if (surfaceView != null) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(rect.width, rect.height);
                int marginLeft = rect.left;
                int marginRight = StreamWindowManager.getFullWindowWidth() - marginLeft - rect.width;

                int marginTop = rect.top;
                lp.setMargins(marginLeft, marginTop, marginRight, 0);
                // 设置大小和位置
                surfaceView.setLayoutParams(lp);
            }

        } else if (connectMode == 5) {
            index = 31;
            shouldManageSurface = false;
            playVideo = true;
        }

        startFirstFrameRenderStats(userId, isVideo, getConnectFirstFrameRenderScene());

        SurfaceView surfaceView = basePeer.startPlayStream(userId, playVideo);
        if (surfaceView != null && shouldManageSurface) {
            // The surface starts at 1x1 on top of the preview. onFirstRemoteVideoFrameRendered
            // sizes it once a frame exists.
            surfaceView.setZOrderMediaOverlay(true);
            surfaceView.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
            if (rootLayout != null) {
                rootLayout.addView(surfaceView);
                AMSLog.tracker("LiveMainStreamer", "mainstreamer", "addPeer_addSurfaceView_LiveMainStreamer", "uid:" + userId);
            }
        }
        streamWindowManager.addSubWindowModel(new StreamWindowManager.SubWindowModel(userId, index, isVideo, surfaceView));

        updateStreamInfos2Peer();

        // A split connection shrinks the stream to the PK width, and removePeer restores it.
        if (connectMode == 1) {
            doSwitchResolution(
                    getPKStreamVideoWidth(streamVideoWidth),
                    mixVideoWidth,
                    () -> performQosChecker(true)
            );
        }

        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "addPeer_onStreamerConnected_LiveMainStreamer", "uid=" + userId + ", isVideo=" + isVideo + ", index=" + index + ", objIsEmpty=" + (surfaceView == null));
        if (liveStreamerListener != null) {
            ConnectModel connectModel = new ConnectModel.Builder()
                    .userId(userId)
                    .isVideo(isVideo)
                    .slotIndex(index)
                    .connectMode(connectMode)
                    .surfaceView(surfaceView)
                    .build();
            liveStreamerListener.onStreamerConnected(connectModel);
        }
        // 更新RTS流类型上报
        updateConnectTypeStats(userId, isVideo, true);
    }

    /**
     * 统计连麦类型状态更新
     */
    private void updateConnectTypeStats(String userId, boolean isVideo, boolean isAdd) {
        // 检查是否有除主播和当前用户外的视频
        boolean hasOtherVideo = false;
        for (String s : streamWindowManager.getKeys()) {
            StreamWindowManager.SubWindowModel subWindowModel = streamWindowManager.getSubWindowByUID(s);
            if (!subWindowModel.uid.equals(streamerUid) && !subWindowModel.uid.equals(userId) && subWindowModel.isVideo) {
                hasOtherVideo = subWindowModel.isVideo;
                break;
            }
        }
        // Window sizes include the host. Example: adding the first guest with video gives size 2
        // and type 1, and adding an audio guest next to an existing video guest gives type 0. On
        // removal size 1 means the last guest left, giving 4 or 5, and otherwise 6 when no other
        // video remains.
        int connectType = 0;
        if (isAdd) {
            if (streamWindowManager.getSubWindowModelSize() == 2 && isVideo) {
                connectType = 1;

            } else if (streamWindowManager.getSubWindowModelSize() == 2 && !isVideo) {
                connectType = 2;

            } else if (!hasOtherVideo && isVideo) {
                connectType = 3;

            }
        } else {
            if (streamWindowManager.getSubWindowModelSize() == 1 && isVideo) {
                connectType = 4;

            } else if (streamWindowManager.getSubWindowModelSize() == 1 && !isVideo) {
                connectType = 5;
            } else {
                if (!hasOtherVideo && isVideo) {
                    connectType = 6;
                }

            }
        }
        StatisticsMainStreamer.INSTANCE.onConnectTypeChanged(basePeer, connectType, userId, isVideo, isAdd, streamWindowManager.getKeys().size());
    }

    /**
     * Stops the uid's playback first. Mode 0 returns before touching windows when no slot is
     * found. Mode 1 restores the host's full-screen rect. The view is then hidden, removed and
     * unregistered, the peer updated, and the listener told.
     */
    private void removePeer(String userId) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "removePeer_LiveMainStreamer", "uid=" + userId);
        if (basePeer != null) {
            basePeer.stopPlayStream(userId);
        }

        if (streamWindowManager != null) {

            int index = -1;
            if (connectMode == 0) {
                index = streamWindowManager.getStreamerSlot(userId, false);
                if (index < 0) return;

            } else if (connectMode == 1) {
                StreamWindowManager.SubWindowModel subWindowModel = streamWindowManager.getSubWindowByUID(streamerUid);
                if (subWindowModel != null) {
                    subWindowModel.index = -1;
                }
                StreamWindowManager.CRect rect = StreamWindowManager.mainStreamerGetRectByindex(-1);

                if (videoRecordingController != null) {
                    SurfaceView surfaceView = videoRecordingController.getPreviewView();
                    if (surfaceView != null) {
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
                        lp.width = rect.width;
                        lp.height = rect.height;
                        lp.topMargin = rect.top;
                        lp.setMarginStart(rect.left);
                        surfaceView.setLayoutParams(lp);
                    }
                }

                index = 11;

            }


            StreamWindowManager.SubWindowModel subWindowModel = streamWindowManager.getSubWindowByUID(userId);
            AMSLog.tracker("LiveMainStreamer", "mainstreamer", "removePeer_removeView_LiveMainStreamer", "uid:" + userId + " index=" + index + " objIsEmpty=" + (subWindowModel == null));
            if (subWindowModel != null) {
                if (rootLayout != null && subWindowModel != null && subWindowModel.surfaceView != null) {
                    subWindowModel.surfaceView.setVisibility(View.GONE);
                    rootLayout.removeView(subWindowModel.surfaceView);
                    AMSLog.tracker("LiveMainStreamer", "mainstreamer", "removePeer_removeSurfaceView_LiveMainStreamer", "uid:" + userId + " getIndex:" + subWindowModel.index);
                }

                streamWindowManager.removeSubWindowModel(userId);
                updateStreamInfos2Peer();

                // A split connection switches back to the full stream width once its guest leaves.
                if (connectMode == 1 && streamVideoWidth != streamerStreamEngineParameter.videoParameter.width) {
                    doSwitchResolution(
                            streamVideoWidth,
                            mixVideoWidth,
                            () -> performQosChecker(true)
                    );
                }

                AMSLog.tracker("LiveMainStreamer", "mainstreamer", "removePeer_onStreamerDisconnected_LiveMainStreamer", "uid=" + subWindowModel.uid + ", index=" + subWindowModel.index + ", objIsEmpty=" + (liveStreamerListener == null));
                if (liveStreamerListener != null && subWindowModel != null) {
                    ConnectModel connectModel = new ConnectModel.Builder()
                            .userId(subWindowModel.uid)
                            .slotIndex(subWindowModel.index)
                            .connectMode(connectMode)
                            .build();
                    liveStreamerListener.onStreamerDisconnected(connectModel);
                }
                // 更新RTS流类型上报
                updateConnectTypeStats(userId, subWindowModel.isVideo, false);
            }
        }
    }

    @Override
    public void onFirstRemoteAudioFrameReceived(String uid, long elapsed) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onFirstRemoteAudioFrameReceived_LiveMainStreamer", "uid=" + uid);
        StatisticsMainStreamer.INSTANCE.onFirstRemoteAudioRendered(uid);
        if (streamWindowManager != null && !TextUtils.isEmpty(uid)) {
            StreamWindowManager.SubWindowModel subWindowModel = streamWindowManager.getSubWindowByUID(uid);
            if (null != liveStreamerListener && subWindowModel != null && !subWindowModel.isVideo) {
                AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onFirstRemoteAudioFrameReceived_LiveMainStreamer", "uid=" + uid + ", isVideo=" + subWindowModel.isVideo + ", index=" + subWindowModel.index);
            }
        }
    }

    @Override
    public void onFirstRemoteVideoFrameRendered(String uid) {
        StatisticsMainStreamer.INSTANCE.onFirstRemoteVideoRendered(uid);
        if (isMultiPkStart && !TextUtils.isEmpty(uid)) {
            multiPkFirstFrameRenderedUids.add(uid);
        }

        long firstRemoteVideoDurationMs = isPkStart ?
                StatisticsMainStreamer.INSTANCE.onPkToFirstRemoteVideo("stop", uid) : StatisticsMainStreamer.INSTANCE.onConnectToFirstRemoteVideo(uid);

        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onFirstRemoteVideoFrameRender_LiveMainStreamer", "uid=" + uid + ", connectMode=" + connectMode + ", firstRemoteVideoDurationMs=" + firstRemoteVideoDurationMs);

        // place the remote view once its first frame is rendered
        StreamWindowManager.SubWindowModel subWindowModel = streamWindowManager.getSubWindowByUID(uid);
        if (subWindowModel != null && subWindowModel.surfaceView != null) {
            StreamWindowManager.CRect rect = StreamWindowManager.mainStreamerGetRectByindex(subWindowModel.index);
            if (rect != null && connectMode != 5) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(rect.width, rect.height);
                int marginLeft = rect.left;
                int marginRight = StreamWindowManager.getFullWindowWidth() - marginLeft - rect.width;
                int marginTop = rect.top;
                lp.setMargins(marginLeft, marginTop, marginRight, 0);
                // 设置大小和位置
                subWindowModel.surfaceView.setLayoutParams(lp);
            } else {
                AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onFirstRemoteVideoFrameRender_RectNull_LiveMainStreamer", "uid:" + subWindowModel.uid);
            }
        }

        if (liveStreamerListener != null) {
            liveStreamerListener.onFirstRemoteVideoFrameReceived(uid);
        }
    }

    /**
     * True during two-person PK or multi-PK.
     */
    private boolean isPking() {
        if (AMSLog.isDebug()) {
            AMSLog.i("LiveMainStreamer", "isPking isPkStart:" + isPkStart + " isMultiPkStart:" + isMultiPkStart);
        }
        return isPkStart || isMultiPkStart;
    }

    /**
     * More than one window means at least one guest besides the host.
     */
    private boolean isConnecting() {
        return streamWindowManager.getKeys().size() > 1;
    }

    private boolean canFallbackToSingleStreamerEngine() {
        // 1. StreamEngineType 正常 且
        // 2. 当前 StreamEngineType 不是 singleStreamEngine
        return !currentStreamEngineType.equals("unknown")
                && !currentStreamEngineType.equals(streamerStreamEngineParameter.singleStreamerEngineType);
    }

  @Override
  public void onError(int detailErrCode, String message) {
    AMSLog.tracker("LiveMainStreamer", 5, "mainstreamer", "onError_LiveMainStreamer",
        new HashMap<String, Object>() {
          {
            put("msg",
                "error=" + detailErrCode
                    + " switchingEngine:" + isSwitchingStreamEngine
                    + " currentStreamEngineType:" + currentStreamEngineType
                    + " publishAddressAdded:" + publishAddressAdded
                    + " isUserRetrying:" + isUserRetrying
                    + " objIsEmpty:" + (liveStreamerListener == null)
            );
            put("error", detailErrCode);
          }
        });
    StatisticsMainStreamer.INSTANCE.onError(basePeer, detailErrCode);
    switch (detailErrCode) {
      // failures while entering the room
      case 3002:
      case 1011:
      case 1012:
      case 1013:
      case 1014:
      case 2001:
      case 4001:
      case 4002:
      case 4003:
      case 4004:
      case 4005:
      case 4009:
      case 4010:
      case 4019:
        AMSLog.i("LiveMainStreamer", "onError_enterRoom isPking:" + isPking() + " isConnecting:" + isConnecting());
        if (!isPking() && !isConnecting()) {
          if (!isSwitchingStreamEngine) {
            AMSLog.i("LiveMainStreamer", "onError_enterRoom_no_switch currentStreamEngineType:" + currentStreamEngineType);
            // "unknown" means the room was never live, so the failure is final.
            if (currentStreamEngineType.equals("unknown")) {
              reportLiveInterrupt(101, detailErrCode, message);
            } else {
              AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onError_IllegalState_case2",
                  "detailErrCode=" + detailErrCode
                      + ", switchingEngine=" + false
                      + ", currentStreamEngineType=" + currentStreamEngineType);
            }
          } else {
            // A failed switch is abandoned and the engine switched back to the type in use before
            // it, unless a user retry was running.
            boolean userRetryLast = isUserRetrying;
            AMSLog.i("LiveMainStreamer", "onError_enterRoom_switching"
                + " currentStreamEngineType:" + currentStreamEngineType
                + " userRetrying:" + userRetryLast);
            if (streamEngineSwitchListener != null) {
              streamEngineSwitchListener.onStreamEngineSwitch(
                  false,
                  streamEngineTarget,
                  "switch_to_new_engine_fail");
              streamEngineSwitchListener = null;
            }
            isSwitchingStreamEngine = false;
            String streamEngineType = currentStreamEngineType;
            streamEngineTarget = streamEngineType;
            // switch back to the engine that was in use before the failed switch
            if (userRetryLast) {
              reportLiveInterrupt(101, detailErrCode, message);
            } else {
              switchStreamEngine(
                  streamEngineType,
                  (success, lastCurrentStreamEngineType, reason) -> {
                    AMSLog.i("LiveMainStreamer", "onError_enterRoom_switched:" + success
                        + " lastCurrentStreamEngineType:" + lastCurrentStreamEngineType);
                    if (!success) {
                      reportLiveInterrupt(101, detailErrCode, message);
                    }
                  });
            }
          }
        } else {
          AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onError_IllegalState_case1",
              "detailErrCode=" + detailErrCode
                  + ", isPking=" + isPking()
                  + ", isConnecting=" + isConnecting());
        }
        break;
      // disconnections after the room was entered
      case 1008:
      case 3005:
      case 3003:
      case 3009:
      case 1001:
      case 1002:
      case 1003:
      case 1004:
      case 1005:
      case 1010:
      case 1015:
      case 1016:
      case 2002:
      case 2004:
      case 2005:
      case 2006:
      case 4006:
      case 4011:
      case 4012:
      case 4013:
      case 4014:
      case 4015:
      case 4016:
      case 4017:
      case 4018:
        AMSLog.i("LiveMainStreamer", "onError_disconnect isPking:" + isPking() + " isConnecting:" + isConnecting());
        boolean isPkState = isPking();
        if (!isPkState && !isConnecting()) {
          if (!isSwitchingStreamEngine) {
            if (currentStreamEngineType.equals("unknown")) {
              AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onError_IllegalState_case4",
                  "detailErrCode=" + detailErrCode
                      + ", switchingEngine=" + false
                      + ", currentStreamEngineType=" + currentStreamEngineType);
            } else {
              AMSLog.i("LiveMainStreamer", "onError_disconnect_canFallbackToSingleStreamerEngine:" + canFallbackToSingleStreamerEngine());
              // A disconnect after addPublishAddress is kept as isPublishAddressAddedError, which
              // stops fallback here and retry support later.
              if (publishAddressAdded) {
                publishAddressAdded = false;
                isPublishAddressAddedError = true;
              }
              // fall back to the single streamer engine when possible
              if (canFallbackToSingleStreamerEngine() && !isPublishAddressAddedError) {
                String streamEngineType = streamerStreamEngineParameter.singleStreamerEngineType;
                streamEngineTarget = streamEngineType;
                switchStreamEngine(
                    streamEngineType,
                    (success, lastCurrentStreamEngineType, reason) -> {
                      AMSLog.i("LiveMainStreamer", "onError_disconnect_switched:" + success
                          + " canFallbackToSingleStreamerEngine:" + lastCurrentStreamEngineType);
                      if (!success) {
                        reportLiveInterrupt(102, detailErrCode, message);
                      }
                    });
              } else {
                reportLiveInterrupt(102, detailErrCode, streamerUid);
              }
            }
          } else {
            // A disconnect during a switch fails the switch without a fallback.
            if (streamEngineSwitchListener != null) {
              streamEngineSwitchListener.onStreamEngineSwitch(
                  false,
                  streamEngineTarget,
                  "switch_to_new_engine_fail");
              streamEngineSwitchListener = null;
            }
            isSwitchingStreamEngine = false;
            streamEngineTarget = "unknown";
            AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onError_IllegalState_case3",
                "detailErrCode=" + detailErrCode
                    + ", switchingEngine=" + false);
          }
        } else {
          // Marked so that stopPeer reports error 401 to the multi-PK listener.
          if (isMultiPkStart) {
            isMultiPkingError = true;
          }
          AMSLog.i("LiveMainStreamer", "onError_disconnect_pk_connect_canFallbackToSingleStreamerEngine:" + canFallbackToSingleStreamerEngine());
          // during pk or connection, fall back to the single streamer engine when possible
          if (canFallbackToSingleStreamerEngine()) {
            String streamEngineType = streamerStreamEngineParameter.singleStreamerEngineType;
            streamEngineTarget = streamEngineType;
            switchStreamEngine(
                streamEngineType,
                (success, lastCurrentStreamEngineType, reason) -> {
                  AMSLog.i("LiveMainStreamer", "onError_disconnect_pk_connect_switched:" + success
                      + " canFallbackToSingleStreamerEngine:" + lastCurrentStreamEngineType);
                  if (!success) {
                    reportLiveInterrupt(102, detailErrCode, message);
                  } else {
                    liveStreamerListener.onError(
                        isPkState ? 104 : 103,
                        detailErrCode, message
                    );
                  }
                });
          } else {
            reportLiveInterrupt(102, detailErrCode, streamerUid);
          }
        }
        break;
      case 3010:
        liveStreamerListener.onError(110, detailErrCode, message);
        break;
      case 2003:
        liveStreamerListener.onError(105, detailErrCode, message);
        break;
      case 5001:
      case 5002:
        if (isSwitchingStreamEngine) {
          streamEngineSwitchListener = null;
          isSwitchingStreamEngine = false;
        }
        reportLiveInterrupt(101, detailErrCode, message);
        break;
    }
  }

  @Override
  public void onAccompanyStop(int accompanyState) {
    AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onAccompanyStop_LiveMainStreamer", "state=" + accompanyState);
    onAccompanyCallback(accompanyState);
  }

  @Override
  public void onPeerAccompanyError(int code) {
    AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onPeerAccompanyError_LiveMainStreamer", "errorCode:" + code);
    onAccompanyCallback(7, code);
  }

  @Override
  public void onVideoEncodingParameterSet(int bitRate, int frameRate, int gopSize, int iFrameInterval) {
    try {
      int encodeMaxFrameRate = streamerStreamEngineParameter.videoParameter.encodeMaxFrameRate;
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("bitRate=").append(bitRate)
          .append(", fps=").append(frameRate)
          .append(", encodeMaxFrameRate=").append(encodeMaxFrameRate)
          .append(", gopSize=").append(gopSize)
          .append(", iframe=").append(iFrameInterval)
          .append(", useExternalVideoEncoding=").append(useExternalVideoEncoding)
          .append(", objIsEmpty=").append(videoRecordingController == null);
      if (!fastChecker.isFast(1000L)) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onVideoEncodingParameterSet_LiveMainStreamer",
            stringBuilder.toString());
      }
      if (videoRecordingController != null && useExternalVideoEncoding) {
        int expectFps = frameRate;
        // cap the fps at the configured encoder maximum, 0 means no limit
        if (encodeMaxFrameRate != 0) {
          // Example: the peer asks for 30 fps with encodeMaxFrameRate 24, so 24 is used. A max of
          // 0 means no cap.
          if (expectFps > encodeMaxFrameRate) {
            expectFps = encodeMaxFrameRate;
          }
        }
        videoExpectFps = expectFps;
        videoRecordingController.hotConfig(bitRate, expectFps, gopSize, iFrameInterval);
      }
    } catch (Exception e) {
      if (AMSLog.isDebug()) {
        AMSLog.e("LiveMainStreamer", "onVideoEncodingParameterSet_exception:" + e.getMessage());
      }
    }
  }

  @Override
  public void onVideoKeyFrameRequest() {
    AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onVideoKeyFrameRequest_LiveMainStreamer",
        "objIsEmpty=" + (videoRecordingController == null));
    if (videoRecordingController != null && useExternalVideoEncoding) {
      videoRecordingController.forceGenKeyFrame();
    }
  }

  @Override
  public void onUserSpeakingIndication(String speakers, boolean vad, int volume) {
    if (liveStreamerListener != null) {
      liveStreamerListener.onUserSpeakingIndication(speakers, vad, volume);
    }
    StatisticsMainStreamer.INSTANCE.onUserSpeakingIndication(speakers, vad, volume);
  }

  @Override
  public void onTokenPrivilegeWillExpire() {
    AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onTokenPrivilegeWillExpire_LiveMainStreamer",
        "objIsEmpty=" + (liveStreamerListener == null));
    if (liveStreamerListener != null) {
      liveStreamerListener.onTokenPrivilegeWillExpire();
    }
  }

  @Override
  public void onRemoteAudioQuality(String uid, int kbps, int totalLost, float lossRate, int delay, int jitter, int rtt, int codecType, int frequency, int samples) {
    StatisticsMainStreamer.INSTANCE.onRemoteAudioQuality(uid, kbps, totalLost, lossRate, delay, rtt,
        codecType, frequency, samples, role);
    if (liveStreamerListener != null) {
      liveStreamerListener.onRemoteAudioQuality(uid, kbps, totalLost, lossRate, delay, jitter, rtt, codecType, frequency, samples);
    }
  }

  @Override
  public void onLocalAudioQuality(int kbps, float lossRate, int score) {
    StatisticsMainStreamer.INSTANCE.onLocalAudioQuality(kbps, lossRate, score);
    if (liveStreamerListener != null) {
      liveStreamerListener.onLocalAudioQuality(kbps, lossRate, score);
    }
  }

  @Override
  public void onRemoteVideoQuality(String uid, int width, float lossRate, int kbps, int beBr, int reBr, int fps, int frameRate) {
    StatisticsMainStreamer.INSTANCE.onRemoteVideoQuality(uid, width, lossRate, kbps, beBr, reBr, fps, frameRate, getVideoQosScene());
    if (liveStreamerListener != null) {
      liveStreamerListener.onRemoteVideoQuality(uid, width, lossRate, kbps, beBr, reBr, fps, frameRate);
    }
  }

  @Override
  public void onLocalVideoQuality(int upWidth, int upHeight, int kbps, float lossRate, int fps, int beBr, int reBr, int reFps, int frameRate) {
    localVideoQos.width = upWidth;
    localVideoQos.height = upHeight;
    localVideoQos.dropRate = lossRate;
    localVideoQos.netBr = kbps;
    localVideoQos.fps = fps;
    localVideoQos.dataBr = beBr;
    localVideoQos.expectBr = reBr;
    localVideoQos.expectFps = reFps;
    localVideoQos.recordFps = 0;
    localVideoQos.renderFps = 0;
    localVideoQos.extr = 0;
    localVideoQos.encFps = videoEncFrameRate;
    localVideoQos.scene = getVideoQosScene();
    if (videoRecordingController != null) {
      localVideoQos.recordFps = videoRecordingController.getCameraFPS();
      localVideoQos.renderFps = videoRecordingController.getRenderFPS();
      localVideoQos.extr = videoRecordingController.getFaceNum();
      localVideoQos.encType = videoRecordingController.getVideoEncoderType();
      if (audioRecordingController != null) {
        audioRecordingController.setAccompanyPlayingFaceValid(videoRecordingController.getFaceNum() > 0);
      }
    }
    localVideoQos.quality = frameRate;
    StatisticsMainStreamer.INSTANCE.onLocalVideoQuality(upWidth, upHeight, kbps, lossRate, fps, beBr, reBr, reFps, frameRate,
        localVideoQos.recordFps, localVideoQos.renderFps, localVideoQos.extr, localVideoQos.encFps, localVideoQos.scene, localVideoQos.encType);
    if (liveStreamerListener != null) {
      liveStreamerListener.onLocalVideoQuality(kbps, lossRate, fps, beBr, reBr, reFps, frameRate, localVideoQos.recordFps);
    }
  }

  /**
   * The first match wins: PK, then mode 5 or a 1v1 call, then multi-PK, then any guest. It returns
   * null when none applies.
   */
  private String getVideoQosScene() {
    if (isPkStart) {
      return "pk";
    } else if (connectMode == 5
        || is1v1CallStarted) {
      return "video_call_1v1";
    } else if (isMultiPkStart) {
      return "pk-4";
    } else if (streamWindowManager != null && streamWindowManager.getKeys().size() > 1) {
      return "video_call";
    }
    return null;
  }

  private String getConnectFirstFrameRenderScene() {
    if (connectMode == 5) {
      return "video_call_1v1";
    } else {
      return "video_call";
    }
  }

  /**
   * Empty uids are ignored. Scenario 0 is sent when no parameter block exists.
   */
  private void startFirstFrameRenderStats(String uid, boolean local, String scene) {
    if (TextUtils.isEmpty(uid)) {
      return;
    }
    StatisticsMainStreamer.INSTANCE.onFirstFrameRenderStart(uid, local, scene, streamerStreamEngineParameter == null ? 0 : streamerStreamEngineParameter.scenario);
  }

  private void stopFirstFrameRenderStats(String uid) {
    StatisticsMainStreamer.INSTANCE.onFirstFrameRenderStop(uid);
  }

  @Override
  public void onPeerMultiPkStart(String currentUid, String remoteUid, SurfaceView surfaceView) {
    AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onPeerMultiPkStart_LiveMainStreamer",
        "uid=" + currentUid
            + ", remoteUid=" + remoteUid
            + ", surfaceView=" + AMS.HashCode(surfaceView));
    if (basePeer != null) {
      basePeer.muteRemoteAudio(remoteUid, true);
    }
    if (surfaceView != null && !remoteUserSurfaceMap.containsKey(remoteUid)) {
      remoteUserSurfaceMap.put(remoteUid, surfaceView);
      rootLayout.addView(surfaceView);
    }
    if (liveMultiPkListener != null) {
      liveMultiPkListener.onMultiPkStart(currentUid, remoteUid);
    }
  }

  @Override
  public void onPeerMultiPkStop(String remoteUid) {
    AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onPeerMultiPkStop_LiveMainStreamer",
        "remoteUid:" + remoteUid + " liveMultiPkListener=" + AMS.HashCode(liveMultiPkListener));
    if (rootLayout != null) {
      SurfaceView surfaceView = remoteUserSurfaceMap.get(remoteUid);
      if (surfaceView != null) {
        rootLayout.removeView(surfaceView);
        remoteUserSurfaceMap.remove(remoteUid);
      }
    }
    if (liveMultiPkListener != null) {
      liveMultiPkListener.onMultiPkStop(remoteUid);
    }
  }

  @Override
  public void onPeerMultiPkError(int errCode, String uid, String message) {
    AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onPeerMultiPkError_LiveMainStreamer",
        "error=" + errCode
            + ", uid=" + uid
            + ",objIsEmpty=" + (liveMultiPkListener == null));
    if (liveMultiPkListener != null) {
      liveMultiPkListener.onMultiPkError(errCode, uid, message);
    }
    AMSLog.i("LiveMainStreamer", "onMultiPkError callback complete");
    LinkedList<String> uidList = new LinkedList<>();
    uidList.add(uid);
    stopMultiPk(uidList, null);
  }

    @Override
    public void onPkStart(String uid, String remoteUid, SurfaceView objSurfaceView) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onPkStart_LiveMainStreamer", "uid=" + uid +
                ", remoteUid=" + remoteUid + ", objIsEmpty=" + (objSurfaceView == null));
        if (basePeer != null) {
            basePeer.muteRemoteAudio(remoteUid, true);
        }
        StatisticsMainStreamer.INSTANCE.onPK(basePeer, "ready", "");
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
        abortPk = true;
        if (rootLayout != null && remotePkSurfaceView != null) {
            rootLayout.removeView(remotePkSurfaceView);
            remotePkSurfaceView = null;
        }

        if (localPkSurfaceView != null) {
            FrameLayout.LayoutParams layoutParams =
                    (FrameLayout.LayoutParams) localPkSurfaceView.getLayoutParams();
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
     * Both engines start for streamEngineTarget, which is the requested engine before the first
     * live start.
     */
    private void startAVEngine() {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "startAVEngine_LiveMainStreamer", "streamType=" + streamEngineTarget);

        startAudioEngine(streamEngineTarget);
        startVideoEngine(streamEngineTarget);
    }

    /**
     * External capture creates the audio controller once and wires encoded audio to the peer. It
     * throws without audio info, sets the push stream type before startLive, and picks
     * communication routing for audio mode 0. Internal capture only pushes the stored volumes to
     * the peer.
     */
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
            if (audioRecordingController == null) {
                audioRecordingController = new SMLiveController(application, enableChatHandlerThread);
                audioRecordingController.enableAudioBufferQos(enableAudioBufferQos);
                audioRecordingController.setAudioEncodeParams(
                        streamerStreamEngineParameter.audioParameter.audioEncodeSamplerate,
                        streamerStreamEngineParameter.audioParameter.audioEncodeChannel,
                        streamerStreamEngineParameter.audioParameter.audioCodec);
                // 安全牧场开关
                audioRecordingController.safeReviewEnable = safeReviewEnable;
                if (videoRecordingController != null) {
                    audioRecordingController.setDetectorManager(videoRecordingController.getDetectorManager());
                }
                audioRecordingController.setAudioDataCallback(new IAudioEngine.AudioDataCallback() {
                    @Override
                    public void onData(byte[] buffer, int type, long pts, long utcPts, int length) {
                        // Encoded audio and codec config go to whichever peer is current at call
                        // time.
                        if (basePeer != null) {
                            basePeer.sendAudio(buffer, type, pts, length);
                        }
                    }

                    @Override
                    public void onCodecConfig(byte[] csd0) {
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
                        // Errors 1000, 2000 and 2200 are also reported as accompaniment error
                        // state 7.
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
                if (systemAudioInfo == null) {
                    throw new RuntimeException("smSystemAudioInfo is null!");
                }
                // The push stream type must be set before startLive.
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
                // Audio mode 0 routes through a connected bluetooth headset, or otherwise switches
                // to MODE_IN_COMMUNICATION. stopAudioEngine undoes this.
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
            if (basePeer != null) {
                basePeer.setAccompanyVolume(streamEngineContext.accompanyVolume);
                basePeer.setGuideVolume(streamEngineContext.guideVolume);
                basePeer.setVoiceVolume(applyVocalVolumeGain(streamEngineContext.voiceVolume));
            }
        }
    }

    /**
     * Maps the engine type to a push stream type: zego and zegoplus 5, "3T" 3, kax 2, zorro 4,
     * bigo 6. Any other type sends −1.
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
     * State 5 means finished. Outside a switch the context is set to 4, so a later resume does not
     * replay the track. State 7 reports the error code. Other states are only logged.
     */
    private void onAccompanyCallback(int state, int internelCode) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onAccompanyCallback_LiveMainStreamer", "state:" + state
                + " detailErrCode:" + internelCode + " switchingEngine=" + isSwitchingStreamEngine
                + " objIsEmpty=" + (audioRecordingController == null));
        switch (state) {
            case 5: {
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
        // Uses the current engine's video parameters, or the target's while none is live. It needs
        // external capture and a controller.
        if (this.useExternalVideoCapture) {
            if (this.videoRecordingController != null) {
                String target = currentStreamEngineType.equals("unknown") ? streamEngineTarget : currentStreamEngineType;
                VideoParameter videoParameter = loadVideoParameter(target, streamerStreamEngineParameter.videoParameter);
                setLiveEncodeType(videoParameter);
            }
        }
    }

    /**
     * External encoding: the hardware strategy uses type 1 when its data source is 0 and YUV
     * hardware encoding is supported, otherwise 0, and software uses 1 when its source is 0,
     * otherwise 0. Internal encoding uses 2 (texture) or 1 (YUV), each with its frame listener.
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

    /**
     * External encoding starts the controller's encoder with the loaded parameters. Internal YUV
     * encoding first sets up an encoder config. Both internal paths then start live output.
     */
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

                boolean bitRateMode = videoParameter.encBitrateMode == 0;

                boolean forceGenKeyFrame = isHw ? videoParameter.forceGenKeyFrame : false;

                if (videoRecordingController != null) {
                    boolean rollbackHardwareEncoder = false;
                    // Hardware encoder rollback is allowed only in scenario 1.
                    if (streamerStreamEngineParameter.scenario == 1)
                        rollbackHardwareEncoder = true;
                    videoRecordingController.setRollbackHardwareEncoder(rollbackHardwareEncoder);
                    // Bitrates are kept in kbps and converted here. Example: 1200 kbps becomes
                    // 1200000 bps.
                    videoRecordingController.startEncoding(encWidth, encHeight,
                            encodeBitrate * 1000, frameRate, 1, forceGenKeyFrame,
                            isHw, bitRateMode, encodeMode, videoParameter.supportedControlBitrate, this);
                    videoRecordingController.hotConfig(-1, -1, -1, 1);
                }
            } else {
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
                    // The key frame interval is always 1 here, with a floor of 1.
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
     * Stops audio before video.
     */
    private void stopAVEngine() {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "stopAVEngine_LiveMainStreamer", "peer:" + AMS.HashCode(basePeer));

        stopAudioEngine();
        stopVideoEngine();
    }

    /**
     * Always stops encoding. The controller itself is released only outside the room without a
     * kept preview, and, on a zego-type current engine, only when onLiveStop asked for cleanup.
     */
    private void stopVideoEngine() {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "stopVideoEngine_LiveMainStreamer", new StringBuilder().append("isEnterRoom:").append(isEnterRoom).append(" isCurrentStreamEngineZego:").append(isCurrentStreamEngineZego()).append(" cleanupVideoEngineOnExit:").append(cleanupVideoEngineOnExit).append(" keepCameraPreviewOnExit:").append(keepCameraPreviewOnExit).append(" peer:").append(AMS.HashCode(basePeer)).append(" videoEngineEmpty=").append(videoRecordingController == null).toString());
        if (videoRecordingController != null) {
            videoRecordingController.stopEncoding();
            this.videoEncFrameRate = 0F;

            if(!keepCameraPreviewOnExit && !isEnterRoom) {
                if (!isCurrentStreamEngineZego() || cleanupVideoEngineOnExit) {
                    cleanupVideoEngineOnExit = false;
                    videoRecordingController.stop();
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

    /**
     * Restores normal audio routing, or re-opens bluetooth if a headset is connecting, before
     * stopping the controller and dropping it.
     */
    private void stopAudioEngine() {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "stopAudioEngine_LiveMainStreamer", new StringBuilder().append("objIsEmpty=").append(audioRecordingController == null).toString());
        if (audioRecordingController != null) {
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

    /**
     * Audio mode 0 selects communication-style routing in startAudioEngine.
     */
    private boolean audioCommunicationMode() {
        return this.streamerStreamEngineParameter.audioMode == 0;
    }

    /**
     * Forwards the codec header to the peer when one exists.
     */
    @Override
    public void setVideoSeqHeader(byte[] bytes) {
        BasePeerInterface basePeerInterface = this.basePeer;
        if (basePeerInterface != null) {
            basePeerInterface.setH264SpsPps(bytes);
        }
    }

    @Override
    public void sendVideoFrame(ByteBuffer buffer, int type, long pts, long dts, int flag) {
        MediaCodecProfile.inst().hitVideoFrame(pts, type == 42, buffer.limit());
        BasePeerInterface basePeerInterface = this.basePeer;
        if (basePeerInterface != null && useExternalVideoEncoding) {
            basePeerInterface.sendVideoFrame(buffer, type, pts, dts, flag);
        }
    }

    @Override
    public void createEncoderSuccess(boolean success) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "createEncoderSuccess_LiveMainStreamer", new StringBuilder().append("success=").append(success).append(", objIsEmpty=").append(audioRecordingController == null).toString());
        if (!success) {
            reportLiveInterrupt(108, 7001, streamerUid);
        }
    }

    @Override
    public void onSetupEncoder(int type, int dataSource, MediaFormat format){
        if (dataSource != 0) {
            return;
        }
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
    public void onFrameAvailable(int textureId, int width, int height) {
        if (eglContext == null && videoRecordingController != null) {
            //首次可用时获取共享 EGLContext
            eglContext = videoRecordingController.getSharedEGLContext();
        }
        BasePeerInterface basePeerInterface = this.basePeer;
        if (basePeerInterface != null) {
            basePeerInterface.onVideoFrameAvailable(textureId, width, height, eglContext);
        }
    }

    @Override
    public void onVideoEvent(VideoEvent videoEvent) {
        int videoEventCode = videoEvent.eventWhat;
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onVideoEvent_LiveMainStreamer", new StringBuilder().append("videoEventCode=").append(videoEventCode).append(", liveEncodeType=").append(videoEvent.eventArg1).append(", isSwitchingStreamEngine=").append(isSwitchingStreamEngine).append(" isUserRetrying:").append(isUserRetrying).append(", currentStreamEngineType=").append(currentStreamEngineType).append(", peerStreamEngineType=").append(this.basePeer == null ? "" : this.basePeer.getStreamEngineType()).append(", objIsEmpty=").append(this.basePeer == null).toString());
        if (VideoEventCode.VE_LIVE_ENCODER_RELEASE_IN_GL == videoEventCode && isCurrentStreamEngineZego() && videoEvent.eventArg1 == 2) {
            if (this.basePeer != null) {
                this.basePeer.onExternalVideoEGLRelease();
            }
            handler.post(() -> {
                if (isSwitchingStreamEngine) {
                    releasePeer();
                    init(application, streamerUid);
                    startPeer(0, roomId);
                    if (streamEngineTarget.equals("zego") || streamEngineTarget.equals("zegoplus")) {
                        startVideoEngine(streamEngineTarget);
                    }
                }
            });
        }
    }

    @Override
    public void onFrameAvailable(int frameWidth, int frameHeight, ByteBuffer buffer, int faceNum, long timestampMs) {
        BasePeerInterface basePeerInterface = this.basePeer;
        if (basePeerInterface != null) {
            basePeerInterface.onVideoRawDataAvailable(buffer, this.streamerStreamEngineParameter.videoParameter.width, this.streamerStreamEngineParameter.videoParameter.height);
        }
    }

    /**
     * Checks the confirmed engine type, while the two helpers below check the peer's own type.
     */
    private boolean isCurrentStreamEngineZego() {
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

    /**
     * Always returns an empty list. The token is masked in the log.
     */
    public static List<Map.Entry<String, String>> getStreamCreatePara(String userId, String userToken) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "getStreamCreatePara_LiveMainStreamer", new StringBuilder().append("userId:").append(userId).append(" oauthToken:").append(TextUtils.isEmpty(userToken) ? "" : "***").append(" enableStari:").append(false).toString());
        return Collections.emptyList();
    }

    /**
     * Returns an empty string when no proxy exists.
     */
    private String generatePushUrl(String streamUrl, String streamEngineType) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "generatePushUrl_LiveMainStreamer", new StringBuilder().append("singleStreamerEngineType=").append(streamEngineType).append(" stariProxy:").append(AMS.HashCode(this.stariProxy)).toString());
        StariProxyInterface stariProxyInterface = this.stariProxy;
        return stariProxyInterface != null ? stariProxyInterface.generatePushUrl(streamUrl, streamEngineType) : "";
    }

    /**
     * Mode 5 with transcode 1 passes the block through unchanged. Otherwise a clone gets the
     * generated push URL, a wsPRI-marked CNC URL and video parameters loaded for the target. Role
     * 0 without a generated URL yields null.
     */
    private StreamerStreamEngineParameter streamer2PeerStreamEngineParameter(StreamerStreamEngineParameter parameter) {
        if(parameter == null) {
            return null;
        }

        int transcodeMode = parameter.transcodeMode;
        AMSLog.i("LiveMainStreamer", "streamer2PeerStreamEngineParameter connectMode:" + this.connectMode + " transcodeMode:" + transcodeMode + " pushUrl:" + parameter.pushUrl);
        if (this.connectMode == 5 && transcodeMode == 1) {
            return parameter;
        }
        StreamerStreamEngineParameter clone = parameter.clone();

        String singleStreamerEngineType = this.streamEngineTarget;
        String generatedPushUrl = generatePushUrl(parameter.pushUrl, singleStreamerEngineType);
        if(!TextUtils.isEmpty(generatedPushUrl)) {
            clone.pushUrl = generatedPushUrl;
        } else {
            AMSLog.tracker("LiveMainStreamer", "mainstreamer", "generatePushUrl_exception_LiveMainStreamer", null);
            if (this.role == 0) {
                return null;
            }
        }

        if(!TextUtils.isEmpty(parameter.cncPushUrl)) {
            String currentTime = "" + System.nanoTime()/1000000;
            clone.cncPushUrl = parameter.cncPushUrl + "&wsPRI=" + currentTime;
        }

        clone.videoParameter = loadVideoParameter(singleStreamerEngineType, clone.videoParameter);
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "streamer2PeerStreamEngineParameter_LiveMainStreamer", null);
        return clone;
    }

    /**
     * Works on a clone. zorro on both sides turns off forced key frames and kax on both sides sets
     * bitrate mode 0 before the config manager adjusts it.
     */
    private VideoParameter loadVideoParameter(String singleStreamerEngineType, VideoParameter videoParameter) {
        VideoParameter clone = videoParameter.clone();
        if (this.streamerStreamEngineParameter.singleStreamerEngineType.equals("zorro")
            && singleStreamerEngineType.equals("zorro")) {
            clone.forceGenKeyFrame = false; //两端均为 zorro 时不强制生成关键帧
        } else if(this.streamerStreamEngineParameter.singleStreamerEngineType.equals("kax")
            && singleStreamerEngineType.equals("kax")) {
            clone.encBitrateMode = 0;
        }
        return ConfigManager.INSTANCE.loadVideoParameter(singleStreamerEngineType, clone, 0);
    }

    /**
     * Uses the query's synchronous result to override audio mode, audio info, NS, sample rate,
     * buffer size, encoder data sources and 3A settings. The async callback only triggers a log
     * upload. Any exception, including missing config sections, is logged and the rest skipped.
     */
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
            ConfigManagerQueryEntry.MainStreamer config = managerQueryEntry.engineParameter.live.mainStreamer;
            // StreamerStreamEngineParameter Start
            int audioMode = config.audioMode;
            if (audioMode != ConfigManagerQueryEntry.INVALID_VALUE) {
                streamerStreamEngineParameter.audioMode = audioMode;
            }
            int audioAdaptationType = config.audioAdaptationType;
            if (audioAdaptationType != ConfigManagerQueryEntry.INVALID_VALUE
                && this.systemAudioInfo != null) {
                // Adaptation types 101 and 102 are expanded into separate recorder and player
                // values, and other values are applied as they are.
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
                for(VideoParameter optionalVideoParameter : streamerStreamEngineParameter.optionalVideoParameters) {
                    optionalVideoParameter.videoHwEncodeDataSource = streamerStreamEngineParameter.videoParameter.videoHwEncodeDataSource;
                    optionalVideoParameter.videoSoftEncodeDataSource = streamerStreamEngineParameter.videoParameter.videoSoftEncodeDataSource;
                    optionalVideoParameter.supportedControlBitrate = streamerStreamEngineParameter.videoParameter.supportedControlBitrate;
                }
            }
            // Differing encode data sources make resolution switches recompute the encode type.
            this.switchResolutionResetEncType = streamerStreamEngineParameter.videoParameter.videoHwEncodeDataSource != streamerStreamEngineParameter.videoParameter.videoSoftEncodeDataSource;
            // VideoParameter END
            if (this.msConfigInfo.solo.audEnableAEC == ConfigManagerQueryEntry.INVALID_VALUE) {
                this.enableAEC = config.enableAEC;
            }
            this.enableAGC = config.enableAGC;
            this.audioAECModeConfig = config.audioAECMode;
            streamerStreamEngineParameter.audioParameter.global3AEnabled = config.global3AEnabled;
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



    /**
     * Tries to open bluetooth for play and record. On success it resets audio IO and routes the
     * peer to 1. Otherwise it retries once a second, so tryCount 3 gives at most four attempts.
     */
    private void trySetBluetoothPlayRecord(int tryCount) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "trySetBluetoothPlayRecord_LiveMainStreamer", "retries:" + tryCount + " peerIsEmpty:" + (basePeer == null));
        BluetoothUtils.closeBluetooth();
        int state = BluetoothUtils.openBluetooth(2, true);
        if (state == 0) {
            tryResetIO(3);
            if (basePeer != null) {
                basePeer.setAudioRoute(1);
            }
        }
        if (tryCount == 0 || state == 0) {
            AMSLog.tracker("LiveMainStreamer", "mainstreamer", "trySetBluetoothPlayRecord_complete_LiveMainStreamer", "state:" + state);
            return;
        }
        if (handler != null) {
            handler.postDelayed(() -> trySetBluetoothPlayRecord(tryCount - 1), 1000L);
        }
    }

    /**
     * Retries the IO reset once a second until it succeeds or tryCount reaches 0, so 3 gives four
     * attempts. Without a controller it stops at once.
     */
    private void tryResetIO(int tryCount) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "tryResetIO_LiveMainStreamer", "retries:" + tryCount + " recordIsEmpty:" + (audioRecordingController == null));
        if (audioRecordingController != null) {
            boolean result = audioRecordingController.waitForResetIO(0L);
            if (result || tryCount == 0) {
                AMSLog.tracker("LiveMainStreamer", "mainstreamer", "tryResetIO_complete_LiveMainStreamer", "state:" + result);
                return;
            }
            if (handler != null) {
                handler.postDelayed(() -> tryResetIO(tryCount - 1), 1000L);
            }
        }
    }

    /**
     * Every value except 0 counts as enabled.
     */
    private boolean enableNativeAccompanyPos() {
        return enableNativeAccompanyPos != 0;
    }

    /**
     * Needs the application. The sticky plug intent and the bluetooth and wired checks seed
     * mHasHeadphones, and the peer's audio route follows it.
     */
    private void registerHeadsetPlugReceiver() {
        if (application != null) {
            mHeadphoneReceiver = new HeadphoneBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
            intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            intentFilter.setPriority(Integer.MAX_VALUE);
            boolean hasHeadphones = false;
            try {
                Intent intent = application.registerReceiver(mHeadphoneReceiver, intentFilter);
                if (intent != null) {
                    // The sticky intent reports the last plug state, and a state above 0 means
                    // plugged.
                    hasHeadphones = intent.hasExtra("state") && intent.getIntExtra("state", 0) > 0;
                }

            } catch (Exception e) {
                AMSLog.e("LiveMainStreamer", "registerHeadsetPlugReceiver_exception:" + e.getMessage());
                hasHeadphones = false;
            }

            boolean apiBluetoothConnected = SystemUtils.isBluetoothHeadphonesConnected();
            boolean sdkBluetoothConnecting = BluetoothUtils.isBluetoothConnecting();
            boolean isWiredHeadsetOn = SystemUtils.isWiredHeadsetOn();
            headsetStats.setBluetoothHeadset(sdkBluetoothConnecting || apiBluetoothConnected)
                    .setWiredHeadset(isWiredHeadsetOn)
                    .printInfo();

            // A sticky plug intent, a connected bluetooth headset or a wired headset counts as headphones
            mHasHeadphones = hasHeadphones || apiBluetoothConnected || isWiredHeadsetOn;
            AMSLog.tracker("LiveMainStreamer", "party", "registerHeadsetPlugReceiver_LiveMainStreamer",
                    "hasHeadphones:" + hasHeadphones + " sdkBluetoothConnected:" + sdkBluetoothConnecting + " apiBluetoothConnected:" + apiBluetoothConnected
                            + " isWiredHeadsetOn:" + isWiredHeadsetOn
                            + " mHasHeadphones:" + mHasHeadphones);
            if (basePeer != null) {
                basePeer.setAudioRoute(mHasHeadphones ? 1 : 0);
            }
            mHeadphoneRegistered = true;
        }
    }

    /**
     * Unregisters only a receiver that was registered. Errors are printed, and the receiver
     * reference is dropped either way.
     */
    private void unregisterHeadsetPlugReceiver() {
        if (application != null && mHeadphoneRegistered) {
            try {
                application.unregisterReceiver(mHeadphoneReceiver);
                mHeadphoneRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
            mHeadphoneReceiver = null;
        }
    }

    /**
     * Without headphones, AEC and AGC follow config with unset meaning on, and the mode defaults
     * to 2. With headphones during a connection or PK, AEC still defaults on but the mode defaults
     * to 0 and AGC needs config 1. With headphones alone, AEC and AGC both need config 1.
     */
    private void checkStreamer3A() {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "checkStreamer3A_LiveMainStreamer",
                "hasHeadphones:" + mHasHeadphones + " audioAECModeConfig:" + audioAECModeConfig + " enableAECConfig:" + enableAEC
                        + " isPkStart:" + isPkStart
                        + " isMultiPkStart:" + isMultiPkStart
                        + " streamWindowSize:" + (streamWindowManager != null ? streamWindowManager.getKeys().size() : 0)
                        + " enableAGCConfig:" + enableAGC
                        + " peerIsEmpty:" + (basePeer == null)
        );
        if (basePeer == null) return;
        if (!mHasHeadphones) {
            basePeer.enableAEC(getAudioAECEnabled());
            basePeer.setAudioAECMode(audioAECModeConfig != ConfigManagerQueryEntry.INVALID_VALUE ? audioAECModeConfig : 2);
            basePeer.enableAGC(getAudioAGCEnabled());
            return;
        }

        if ((streamWindowManager != null && streamWindowManager.getKeys().size() > 1) || isPkStart || isMultiPkStart) {
            basePeer.enableAEC(getAudioAECEnabled());
            basePeer.setAudioAECMode(audioAECModeConfig == ConfigManagerQueryEntry.INVALID_VALUE ? 0 : audioAECModeConfig);
            basePeer.enableAGC(enableAGC != ConfigManagerQueryEntry.INVALID_VALUE && enableAGC == 1);
            return;
        }
        basePeer.enableAEC(enableAEC != ConfigManagerQueryEntry.INVALID_VALUE && enableAEC == 1);
        basePeer.setAudioAECMode(audioAECModeConfig != ConfigManagerQueryEntry.INVALID_VALUE ? audioAECModeConfig : 2);
        basePeer.enableAGC(enableAGC != ConfigManagerQueryEntry.INVALID_VALUE && enableAGC == 1);
    }

    /**
     * Toasts only when the parameters enable them, posted to the handler.
     */
    private void showToast(String text) {
        if (streamerStreamEngineParameter != null && streamerStreamEngineParameter.enableToast) {
            handler.post(() -> ToastUtils.showToastLong(text));
        }
    }

    /**
     * The focus listener only logs changes. Nothing is paused or ducked.
     */
    private boolean requestAudioFocus() {
        if (amsAudioManager == null) return false;
        return amsAudioManager.requestAudioFocus(focusChange -> {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    AMSLog.tracker("LiveMainStreamer", "mainstreamer", "requestAudioFocus_OnAudioFocusChangeListener_LiveMainStreamer", "AUDIOFOCUS_GAIN");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    AMSLog.tracker("LiveMainStreamer", "mainstreamer", "requestAudioFocus_OnAudioFocusChangeListener_LiveMainStreamer",
                            "AUDIOFOCUS_LOSS");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    AMSLog.tracker("LiveMainStreamer", "mainstreamer", "requestAudioFocus_OnAudioFocusChangeListener_LiveMainStreamer",
                            "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    AMSLog.tracker("LiveMainStreamer", "mainstreamer", "requestAudioFocus_OnAudioFocusChangeListener_LiveMainStreamer",
                            "AUDIOFOCUS_LOSS_TRANSIENT");
                    break;
            }
        }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    private boolean releaseAudioFocus() {
        if (amsAudioManager == null) return false;
        return amsAudioManager.releaseAudioFocus();
    }

    /**
     * Clears the retry flag before reporting, so a new retry can start.
     */
    private void reportLiveInterrupt(int errCode, int detailError, String errMsg) {
        AMSLog.e("LiveMainStreamer", "reportLiveInterrupt errCode:" + errCode + " detailError:" + detailError);
        isUserRetrying = false;
        if (liveStreamerListener != null) {
            liveStreamerListener.onError(errCode, detailError, errMsg);
        }
        StatisticsMainStreamer.INSTANCE.onLiveInterrupt(basePeer, detailError);
    }

    /**
     * Starts only for a zegoplus peer with headphones, upload enabled, no running session and less
     * than 120 s dumped so far. A stop is scheduled 2 minutes later.
     */
    private void startAudioDumpWithUpload() {
        AMSLog.i("LiveMainStreamer", "startAudioDumpWithUpload_LiveMainStreamer enableAudioDumpUpload:" + enableAudioDumpUpload
                + " audioDumpStarted:" + audioDumpStarted
                + " audioDumpFinished:" + audioDumpFinished
                + " mHasHeadphones:" + mHasHeadphones
                + " peerEmpty:" + (basePeer == null)
        );
        if (!enableAudioDumpUpload || basePeer == null || !basePeer.getStreamEngineType().equals(
                "zegoplus") || audioDumpStarted || !mHasHeadphones || audioDumpFinished) {
            return;
        }
        audioDumpStarted = true;
        basePeer.startAudioDumpWithUpload();
        startAudioDumpTimeMs = System.currentTimeMillis();
        handler.postDelayed(runnableStopDumpAudio, 2 * 60 * 1000L);
    }

    /**
     * Always cancels the scheduled stop. Example: sessions of 70 s and then 50 s total 120 s,
     * which marks the dump finished so it never starts again.
     */
    private void stopAudioDumpWithUpload() {
        AMSLog.i("LiveMainStreamer", "stopAudioDumpWithUpload_LiveMainStreamer enableAudioDumpUpload:" + enableAudioDumpUpload
                + " audioDumpStarted:" + audioDumpStarted
                + " audioDumpFinished:" + audioDumpFinished
                + " mHasHeadphones:" + mHasHeadphones
                + " peerEmpty:" + (basePeer == null)
        );
        handler.removeCallbacks(runnableStopDumpAudio);
        if (!enableAudioDumpUpload || basePeer == null || !audioDumpStarted || audioDumpFinished) {
            return;
        }
        audioDumpStarted = false;
        long durationMs = System.currentTimeMillis() - startAudioDumpTimeMs;
        audioDumpDuration += durationMs;
        audioDumpFinished = audioDumpDuration >= 120000;
        basePeer.stopAudioDumpWithUpload(durationMs);
    }

    //接口回调通知
    @Override
    public void onNotifyBadPushQuality(boolean isFull) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onNotifyBadPushQuality_LiveMainStreamer", "hdVideo:" + isFull + " objIsEmpty:" + (liveStreamerListener == null));
        if (null != liveStreamerListener) {
            liveStreamerListener.onNotifyBadPushQuality(isFull);
        }
    }

    @Override
    public void onWarnBadPushQuality() {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onWarnBadPushQuality_LiveMainStreamer", "objIsEmpty:" + (liveStreamerListener == null));
        if (null != liveStreamerListener) {
            liveStreamerListener.onWarnBadPushQuality();
        }
    }

    @Override
    public void onMediaCodecProfileCallback(int kbps, float frameRateNow) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                float cameraFPS = 0;
                if (videoRecordingController != null) {
                    cameraFPS = videoRecordingController.getCameraFPS();
                }
                videoEncFrameRate = frameRateNow;
                videoEncKbps = kbps * 1f;
                recordVideoFrameRate = cameraFPS;
                if (liveStreamerListener != null) {
                    liveStreamerListener.onVideoEncProfileCallback(kbps, frameRateNow, cameraFPS);
                }
            }
        });
    }

    /**
     * Business type 1 allows four engines and 5 allows two. Other types get an empty list.
     */
    public static List<String> getSupportedStreamEngine(int businessType) {
        List<String> engines = new ArrayList<String>();
        switch (businessType) {
            case 1:
                engines.add("kax");
                engines.add("zego");
                engines.add("zegoplus");
                engines.add("zorro");
                break;
            case 5:
                engines.add("zegoplus");
                engines.add("zorro");
                break;
            default:
                break;
        }

        return engines;
    }

    /**
     * The session histories are cleared, but the short sliding window is kept.
     */
    private void stopFrameRateMonitorRunnable() {
        handler.removeCallbacks(frameRateMonitorRunnable);
        videoEncFrameRateList.clear();
        recordFrameRateList.clear();
        videoEncBitrateKbpsList.clear();
    }

    /**
     * Idles until encoder fps, camera fps and expected fps are all positive. The first valid tick
     * writes the encoder description. Each tick records the samples and may trigger the one-time
     * mid-session summary.
     */
    private void frameRateMonitor() {
        if (!enableFrameRateMonitor || videoEncFrameRate <= 0 || recordVideoFrameRate <= 0 || videoExpectFps <= 0) {
            return;
        }
        if (!isFrameRateMonitorStart) {
            isFrameRateMonitorStart = true;
            startFrameRateMonitorTime = System.currentTimeMillis();
            framerateLogger.i("LiveMainStreamer", "============== Start FrameRate Monitor ==============");
            int width = 0;
            int height = 0;
            if (basePeer != null) {
                Rect rect = basePeer.getStreamResolution();
                width = rect.width();
                height = rect.height();
            }
            String encodeType = "", encodeManufacturer = "", encodeSource = "";
            if (videoRecordingController != null) {
                // Data source 1 is reported as Surface and every other value as YUV.
                encodeSource = videoRecordingController.getEncodeDataSource() == 1 ? "Surface" : "YUV";
                int manu = videoRecordingController.getEncodeManufacturer();
                // Manufacturer 0 is hardware MediaCodec, 2 is ten264 software, and any other value
                // is default software.
                if (manu == 0) {
                    encodeManufacturer = "mediacodec";
                    encodeType = "HW";
                } else {
                    encodeType = "SW";
                    if (manu == 2) {
                        encodeManufacturer = "ten264";
                    } else {
                        encodeManufacturer = "default";
                    }
                }
            }
            String log = "Encode:" + encodeType + " EncManufacturer:" + encodeManufacturer + " " + width + "x" + height + " DataSource:" + encodeSource
                    + " cpuName:" + AMSDeviceMonitor.cpuName() + " manufacturer:" + Build.MANUFACTURER + " model:" + Build.MODEL;
            Log.d("LiveMainStreamer", log);
            framerateLogger.i("LiveMainStreamer", log);
        }

        // Sliding window of recent encoder frame rates; averaged once it overflows
        if (videoEncFrameRateList2min.size() <= 12) {
            // The window grows to 13 samples before the oldest is dropped, so the first average
            // appears on the 14th sample.
            videoEncFrameRateList2min.addLast(videoEncFrameRate);
        } else {
            videoEncFrameRateList2min.removeFirst();
            videoEncFrameRateList2min.addLast(videoEncFrameRate);
            Log.d("LiveMainStreamer", "frameRateMonitor List2min size:" + videoEncFrameRateList2min.size());
            if (videoEncFrameRateList2min.size() > 2) {
                List<Float> trimmedList = new ArrayList<>(videoEncFrameRateList2min);
                Float fpsMax = Collections.max(trimmedList);
                Float fpsMin = Collections.min(trimmedList);
                trimmedList.remove(fpsMax);
                trimmedList.remove(fpsMin);
                Float fpsAvg = 0f;
                for (Float fps : trimmedList) {
                    fpsAvg += fps;
                }
                fpsAvg = fpsAvg / trimmedList.size();
                Log.d("LiveMainStreamer", "frameRateMonitor 2 min avg value:" + fpsAvg);
                // Example: the remaining 11 samples sum to 275, giving an average of 25. With 30
                // expected the gap of 5 is above 2, so low fps is logged. An average of 28.5 would
                // not be.
                boolean lowEncFps = fpsAvg < videoExpectFps && videoExpectFps - fpsAvg > 2f;
                if (lowEncFps) {
                    String tip = "frameRateMonitor The encoder output frame rate is too low";
                    Log.d("LiveMainStreamer", tip);
                }
            }
        }

        videoEncFrameRateList.add(videoEncFrameRate);
        recordFrameRateList.add(recordVideoFrameRate);
        videoEncBitrateKbpsList.add(videoEncKbps);

        String frameRateInfo = "videoEncFrameRate:" + videoEncFrameRate + " recordVideoFrameRate:" + recordVideoFrameRate + " videoEncKbps:" + videoEncKbps
                + " videoExpectFps:" + videoExpectFps;
        framerateLogger.i("LiveMainStreamer", frameRateInfo);

        // 帧率统计上报
        long nowTime = System.currentTimeMillis();
        // Fires once when the configured delay has passed since the monitor started.
        if (frameRateStatisticsTime >= 1 && nowTime - startFrameRateMonitorTime >= frameRateStatisticsTime) {
            frameRateStatisticsTime = -1;
            frameRateStatistics(false);
        }
    }


    @Override
    public void setSafetyReviewDetectorCallback(ISafetyReviewDetectorCallback callback) {
        AMSLog.i("LiveMainStreamer", "setSafetyReviewDetectorCallback objIsEmpty=" + (callback == null));
        this.safetyReviewDetectorCallback = callback;
    }

    /**
     * Needs more than two samples in each list. The max and min are removed in place before
     * averaging. Example: 20, 25, 30 and 24 lose 30 and 20, giving 24.5.
     */
    private void frameRateStatistics(boolean isExit) {
        if (recordFrameRateList.size() > 2 && videoEncFrameRateList.size() > 2 && videoEncBitrateKbpsList.size() > 2) {
            String summary = "Summary";
            Float maxEncoderFrame = Collections.max(videoEncFrameRateList);
            Float minEncoderFrame = Collections.min(videoEncFrameRateList);
            videoEncFrameRateList.remove(maxEncoderFrame);
            videoEncFrameRateList.remove(minEncoderFrame);
            Float sumVideoEncoder = 0f;

            for (Float frameRate : videoEncFrameRateList) {
                sumVideoEncoder += frameRate;
            }
            summary += " videoEncFrameRateAvg:" + (sumVideoEncoder / videoEncFrameRateList.size());

            Float maxRecordFrame = Collections.max(recordFrameRateList);
            Float minRecordFrame = Collections.min(recordFrameRateList);
            recordFrameRateList.remove(maxRecordFrame);
            recordFrameRateList.remove(minRecordFrame);
            Float sumRecordFrame = 0f;
            for (Float frameRate : recordFrameRateList) {
                sumRecordFrame += frameRate;
            }
            summary += " recordFrameRateAvg:" + sumRecordFrame / recordFrameRateList.size();

            Float max = Collections.max(videoEncBitrateKbpsList);
            Float min = Collections.min(videoEncBitrateKbpsList);
            videoEncBitrateKbpsList.remove(max);
            videoEncBitrateKbpsList.remove(min);
            Float sumVideoEncBitrate = 0f;
            for (Float bitrateKbps : videoEncBitrateKbpsList) {
                sumVideoEncBitrate += bitrateKbps;
            }
            summary += " videoEncBitrateKbpsAvg:" + (sumVideoEncBitrate / videoEncBitrateKbpsList.size())
                    + " duration:" + (System.currentTimeMillis() - startFrameRateMonitorTime)
                    + " isExitRoom:" + isExit;
            framerateLogger.i("LiveMainStreamer", summary);
        }
    }

    /**
     * Values of videoEngineSwitch. The names give the encoding path before and after a switch, and
     * decideAvEngineSwitchState derives them.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface VideoEngineSwitch {
        int VIDEO_ENCODE_KEEP_UNCHANGED = 0;
        int VIDEO_ENCODE_SWITCH_EXTERNAL_TO_INTERNAL_TEXTURE = 1;
        int VIDEO_ENCODE_SWITCH_EXTERNAL_TO_INTERNAL_SOFTWARE = 2;
        int VIDEO_ENCODE_SWITCH_INTERNAL_TEXTURE_TO_EXTERNAL = 3;
        int VIDEO_ENCODE_SWITCH_INTERNAL_SOFTWARE_TO_EXTERNAL = 4;
        int VIDEO_ENCODE_INTERNAL_SWITCH_SOFTWARE_TO_TEXTURE = 5;
        int VIDEO_ENCODE_INTERNAL_SWITCH_TEXTURE_TO_SOFTWARE = 6;
    }

    /**
     * Values of audioEngineSwitch. Each names the capture side before and after a switch.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface AudioEngineSwitch {
        int AUDIO_CAPTURE_KEEP_UNCHANGED = 0;
        int AUDIO_CAPTURE_SWITCH_EXTERNAL_TO_INTERNAL = 1;
        int AUDIO_CAPTURE_SWITCH_INTERNAL_TO_EXTERNAL = 2;
        int AUDIO_CAPTURE_SWITCH_INTERNAL_TO_INTERNAL = 3;
    }


    @Override
    public void onCameraStatusChanged(int cameraStatus) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onCameraStatusChanged_LiveMainStreamer", "objIsEmpty:" + (this.cameraPreviewCallback == null) + " cameraStatus=" + cameraStatus);
        if (cameraStatus == 0) {
            isCameraOpened = true;
            if (videoRecordingController != null) {
                schedulerFinishResult = videoRecordingController.getSchedulerFinishResult();
            }
            updateStatisticsCameraInfo();
        }
        ICameraPreviewCallback callback = this.cameraPreviewCallback;
        if (callback != null) {
            callback.onCameraStatusChanged(cameraStatus);
        }
    }

    @Override
    public void onResourcePrepareComplete() {
        ICameraPreviewCallback callback = this.cameraPreviewCallback;
        if (callback != null) {
            callback.onResourcePrepareComplete();
        }
    }

    @Override
    public void onOpenCameraFailed(STCameraException exception) {
        ICameraPreviewCallback callback = this.cameraPreviewCallback;
        if (callback != null) {
            callback.onOpenCameraFailed(exception);
        }
    }

    @Override
    public void onSwitchCameraFailed(STCameraException exception) {
        ICameraPreviewCallback callback = this.cameraPreviewCallback;
        if (callback != null) {
            callback.onSwitchCameraFailed(exception);
        }
    }

    @Override
    public void onSetPreviewTextureCallback(STCameraException exception) {
        ICameraPreviewCallback callback = this.cameraPreviewCallback;
        if (callback != null) {
            callback.onSetPreviewTextureCallback(exception);
        }
    }

    @Override
    public void onToggleFlashlightFailed(STCameraException exception) {
        ICameraPreviewCallback callback = this.cameraPreviewCallback;
        if (callback != null) {
            callback.onToggleFlashlightFailed(exception);
        }
    }

    @Override
    public void setOnFaceDetectListener(OnFaceDetectListener listener) {
        AMSLog.i("LiveMainStreamer", "setOnFaceDetectListener listener=" + AMS.HashCode(listener) + " videoRecordingController:" + AMS.HashCode(videoRecordingController));
        if (videoRecordingController != null) {
            videoRecordingController.setOnFaceDetectListener(listener);
        }
    }

    @Override
    public LinkedList<String> getMultiPkRemoteUsers() {
        if (basePeer != null) {
            return new LinkedList<>(basePeer.getMultiPkRemoteUsers());
        }
        return new LinkedList<String>();
    }

    @Override
    public void onTimeSynced(MediaSideInfoTimeSync.TimeSyncInfo timeSyncInfo) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onTimeSynced_LiveMainStreamer", "offsetMs:" + timeSyncInfo.timeOffsetMs + " source:" + timeSyncInfo.timeSource + " peerEmpty:" + (basePeer == null));
        if (basePeer != null) {
            basePeer.enableTimeSync(timeSyncInfo);
        }
    }

    /**
     * Scales by the multiplier only while gain is enabled, rounds, and floors at 0. Example: 80
     * with 1.5 gives 120, 33 with 1.5 gives 50, and −5 gives 0.
     */
    private int applyVocalVolumeGain(int volumeLevel) {
        float gain = volumeLevel;
        if (vocalVolumeGainEnabled) {
            gain = gain * vocalVolumeGainMultiplier;
        }
        return Math.max(0, Math.round(gain));
    }

    @Override
    public void onStreamerStatus(boolean isOnline, long timeStamp) {

    }

    @Override
    public void onStreamerInfoReceivedFromMainStreamer(List<StreamerInfo> list) {

    }

    @Override
    public void onBadQos() {

    }

    @Override
    public void kick(String userId, String content) {

    }

    @Override
    public void onStreamEngineStop() {

    }

    @Override
    public void onBroadcastMessageReceived(String message) {

    }

    @Override
    public void onUserRoleChanged(String userId, int type) {

    }

    @Override
    public void onRecvMediaSideInfo(String uid, String content) {

    }

    @Override
    public void onPeerStreamerAccompanyPause(String uid, Long srcUid, Long timestamp, String musicId, Long currentProgress) {

    }

    @Override
    public void onPeerStreamerAccompanyStop(String uid, Long srcUid, Long timestamp, String musicId, Long currentProgress) {

    }

    @Override
    public void onPeerStreamerAccompanyPlaying(String uid, Long srcUid, Long timestamp, String musicId, Long currentProgress, Long duration) {

    }

    @Override
    public void onAudioPitchUpdate(int sliceId, boolean isLastFrame, double currentPitch) {

    }

    @Override
    public void onAudioScore(int score, int timeStart, int timeEnd) {

    }

    @Override
    public void onAudioRouteChange(int route) {

    }

    @Override
    public void onMultiRoomStreamerConnected(String roomId, String userId, String streamId) {

    }

    @Override
    public void onMultiRoomStreamerDisconnected(String roomId, String userId) {

    }

    @Override
    public long getAccompanyDuration() {
        return 0;
    }

    @Override
    public StreamerStats getStreamerStats() {
        return null;
    }

    @Override
    public void startDumpAudio() {

    }

    @Override
    public void stopDumpAudio() {
    }

    @Override
    public void setAudioDumpFilenamePrefix(String filenamePrefix) {

    }

    @Override
    public void setAudioDataDumpPath(String audioDataDumpPath) {

    }

    @Override
    public void enableAudioDataDump(boolean enable) {
    }

    @Override
    public int getStreamEngineState() {
        return 0;
    }

    @Override
    public boolean setRemoteAudioVolume(String auxId, int volume) {
        return false;
    }

    /**
     * After a live start on an engine other than the single-streamer one, this polls every 5 s and
     * switches back once the host has stayed without PK or guests for the configured timeout. It
     * shares the outer handler, so exitRoom's purge also stops it.
     */
    class SingleStreamerEngineSwitchTimer {
        private long lastSingleStreamerStateTime = 0;
        private Runnable checkRunnable = () -> {
            check();
        };

        void updateStreamEngine(String streamType) {
            AMSLog.tracker("LiveMainStreamer", "mainstreamer", "updateStreamEngine_SingleStreamerEngineSwitchTimer", "streamType=" + streamType);
            restart(streamType);
        }

        /**
         * Resetting to 0 restarts the quiet-time measurement on the next check.
         */
        void resetLastSingleStreamerStateTime() {
            AMSLog.tracker("LiveMainStreamer", "mainstreamer", "resetLastSingleStreamerStateTime_SingleStreamerEngineSwitchTimer", null);
            lastSingleStreamerStateTime = 0;
        }

        /**
         * Nothing is scheduled on the single-streamer engine itself or in connectMode 5.
         */
        void restart(String streamType) {
            AMSLog.tracker("LiveMainStreamer", "mainstreamer", "restart_SingleStreamerEngineSwitchTimer", "streamType:" + streamType + " singleStreamerEngineType:" + streamerStreamEngineParameter.singleStreamerEngineType + " connectMode:" + connectMode);
            lastSingleStreamerStateTime = 0;
            handler.removeCallbacks(checkRunnable);
            if (streamerStreamEngineParameter.singleStreamerEngineType.equals(streamType) || connectMode == 5
            ) {
                return;
            }
            handler.postDelayed(checkRunnable, 5000);
        }

        void stop() {
            AMSLog.tracker("LiveMainStreamer", "mainstreamer", "stop_SingleStreamerEngineSwitchTimer", null);
            lastSingleStreamerStateTime = 0;
            handler.removeCallbacks(checkRunnable);
        }

        /**
         * Example: with a 20000 ms timeout, the check at 5 s stamps the time, and the check at 25
         * s sees 20 s elapsed and switches, ending the polling. A PK or guest in between resets
         * the stamp.
         */
        void check() {
            if (!isSingleStreamerState()) {
                lastSingleStreamerStateTime = 0;
            } else if (lastSingleStreamerStateTime <= 0) {
                lastSingleStreamerStateTime = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - lastSingleStreamerStateTime >= streamerStreamEngineParameter.toSingleStreamerEngineTimeoutMs) {
                AMSLog.tracker("LiveMainStreamer", "mainstreamer", "switchStreamEngine_SingleStreamerEngineSwitchTimer", "streamType=" + streamerStreamEngineParameter.singleStreamerEngineType);
                switchStreamEngine(streamerStreamEngineParameter.singleStreamerEngineType, (successful, fromStreamEngineType, toStreamEngineType) -> {
                });
                return;
            }
            handler.postDelayed(checkRunnable, 5000);
        }
    }

    /**
     * Handles wired plug and bluetooth connection broadcasts only while in the room. Routing, IO
     * resets and 3A follow the new headphone state.
     */
    private class HeadphoneBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = null;
            try {
                action = intent.getAction();
            } catch (Exception e) {
                AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onHeadphoneBroadcastReceiver_exception_LiveMainStreamer", "intent error");
            }
            AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onHeadphoneBroadcastReceiver_LiveMainStreamer", "isEnterRoom:" + isEnterRoom + " useExternalAudioCapture:" + useExternalAudioCapture + " currentStreamEngineType:" + currentStreamEngineType + " streamEngineTarget:" + streamEngineTarget + " mHasHeadphones:" + mHasHeadphones + " action:" + action + " enableANS:" + enableANS + " peerIsEmpty:" + (basePeer == null) + " recordIsEmpty:" + (audioRecordingController == null));
            if (context != null && isEnterRoom) {
                if ("android.intent.action.HEADSET_PLUG".equals(action)) {
                    int state = intent.getIntExtra("state", 0);
                    boolean headphones = state > 0;
                    // With external capture, routing goes to bluetooth if it is connecting, or the
                    // speaker is turned off when headphones are plugged. The IO is reset only when
                    // the headphone state really changed.
                    if (useExternalAudioCapture) {
                        boolean sdkBluetoothConnected = BluetoothUtils.isBluetoothConnecting();
                        boolean apiBluetoothConnected = SystemUtils.isBluetoothHeadphonesConnected();
                        boolean bluetoothConnected = sdkBluetoothConnected || apiBluetoothConnected;
                        headsetStats.setBluetoothHeadset(bluetoothConnected)
                                .setWiredHeadset(SystemUtils.isWiredHeadsetOn())
                                .printInfo();
                        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onHeadphoneBroadcastReceiver_ACTION_HEADSET_PLUG_LiveMainStreamer", "state:" + state + " headphones:" + headphones + " apiBluetoothConnected:" + apiBluetoothConnected + " sdkBluetoothConnected:" + sdkBluetoothConnected);
                        if (sdkBluetoothConnected) {
                            BluetoothUtils.openBluetooth(2, true);
                        } else {
                            AudioDeviceUtils.setSpeakerphoneOn(context, !headphones);
                        }
                        if (mHasHeadphones != headphones) {
                            tryResetIO(3);
                        }
                    }
                    onHeadphonePlugIn(headphones);
                    mHasHeadphones = headphones;
                    if (basePeer != null) {
                        // The peer routes to 1 for wired or bluetooth headphones and to 0
                        // otherwise, then 3A is recomputed.
                        basePeer.setAudioRoute(headphones || isBluetoothHeadsetPlugin() ? 1 : 0);
                        checkStreamer3A();
                    }
                } else if ("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED".equals(action) && useExternalAudioCapture) {
                    // The bluetooth state settles with a delay after the broadcast
                    handler.postDelayed(() -> {
                        // State 2 is treated as connected and starts the bluetooth retries. State
                        // 0 closes bluetooth, resets IO and routes the peer to 0. Other states
                        // change only the stats.
                        int bluetoothHeadphonesState = SystemUtils.getBluetoothHeadphonesState();
                        boolean apiBluetoothConnected = 2 == bluetoothHeadphonesState;
                        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onHeadphoneBroadcastReceiver_ACTION_CONNECTION_STATE_CHANGED_LiveMainStreamer", "bluetoothHeadphonesState:" + bluetoothHeadphonesState + " apiBluetoothConnected:" + apiBluetoothConnected + " sdkBluetoothConnected:" + BluetoothUtils.isBluetoothConnecting());
                        headsetStats.setBluetoothHeadset(apiBluetoothConnected).printInfo();
                        if (2 == bluetoothHeadphonesState) {
                            trySetBluetoothPlayRecord(3);
                        } else if (bluetoothHeadphonesState == 0) {
                            BluetoothUtils.closeBluetooth();
                            tryResetIO(3);
                            if (basePeer != null) {
                                basePeer.setAudioRoute(0);
                            }
                        }
                    }, 1500);
                }
            }
        }
    }

}
