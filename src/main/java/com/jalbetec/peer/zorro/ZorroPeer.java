/*
 * Adapts the shared peer interface to the Zorro RtcEngine, covering joining a channel, publishing
 * external audio and H.264 video, building mixed-stream layouts and forwarding engine events to
 * listeners. setStreamerStreamEngineParameter copies the stream configuration into fields. init
 * creates the engine with the appId field and a ZorroObserver, so the parameter call has to come
 * first for the engine to get an appId. enterRoom then pushes scenario, audio, video, 3A and role
 * settings into the engine before joining or preloading a channel. Engine callbacks land in the
 * inner ZorroObserver, which mostly passes them through runOnUi to the listener fields inherited
 * from BasePeer. The streamersInfo list, the multi-PK uid lists, the retry timer and the
 * first-rendered map are shared between the public PK and layout methods and those callbacks.
 */
package com.jalbetec.peer.zorro;

import android.app.Application;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.EGLContext;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.jalbetec.StreamWindowManager;
import com.jalbetec.controller.ConfigManagerQueryEntry;
import com.jalbetec.listener.AMSGameCommonListener;
import com.jalbetec.log.AMSLog;
import com.jalbetec.model.AMSDebugOnlineInfo;
import com.jalbetec.model.AMSGameUserInfo;
import com.jalbetec.model.AuxStreamInfo;
import com.jalbetec.model.RtnPublishInfo;
import com.jalbetec.model.StreamerInfo;
import com.jalbetec.model.StreamerStats;
import com.jalbetec.model.StreamerStreamEngineParameter;
import com.jalbetec.model.VideoParameter;
import com.jalbetec.peer.BasePeer;
import com.jalbetec.peer.BasePeerInterface;
import com.jalbetec.sei.AudioSideInfoHelper;
import com.jalbetec.sei.MediaSideInfoAccompany;
import com.jalbetec.sei.MediaSideInfoBackground;
import com.jalbetec.sei.MediaSideInfoTimeSync;
import com.jalbetec.sei.VideoSideInfoHelper;
import com.jalbetec.utils.AMS;
import com.jalbetec.utils.AMSDnsResolver;
import com.jalbetec.utils.AMSRtnUtils;
import com.jalbetec.utils.JSONExtObject;
import com.jalbetec.utils.StreamContext;
import com.jalbetec.utils.SystemUtils;
import com.jalbetec.utils.ToastUtils;
import com.jalbetec.utils.VideoDumpManager;
import com.lorrenia.starmaker.audio.SMLyricSentBean;
import com.lorrenia.starmaker.audio.SMMidiNote;
import com.lorrenia.starmaker.audio.SMNoteInfo;
import com.lorrenia.starmaker.audio.basic.AudioEffects;
import com.lorrenia.starmaker.audio.parms.effect.AEParam;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import media.ushow.zorro.ChannelMediaInfo;
import media.ushow.zorro.IRtcEngineObserver;
import media.ushow.zorro.LiveTranscoding;
import media.ushow.zorro.RtcEngine;
import media.ushow.zorro.RtcEngineConfig;
import media.ushow.zorro.VideoCanvas;
import media.ushow.zorro.VideoEncoderConfiguration;
import media.ushow.zorro.ZorroVideoFrame;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields such as userId, roomId, handler, isSoft3A, the side-info helpers, multiPkRemoteUids,
 * remoteUserSurfaceMap and every peer*Listener are not declared in this class, so they come from
 * BasePeer. This class mostly maps the app's integer codes for role, scenario, audio mode and
 * codec onto the engine's own codes, and it throws RuntimeException for values it has no mapping
 * for.
 */
public class ZorroPeer extends BasePeer implements BasePeerInterface {
  /**
   * Fixed prefix for every log tag. setExtTag builds TAG from it, so an added suffix never stacks
   * on an earlier one.
   */
  private static final String BASE_TAG = "ZorroPeer";
  // mix background images
  private static final String ZORRO_LIVE_GRID_12_BACKGROUND_IMAGE_URL = "https://static.media.example/production/statics/grid/GRID_12_720_BACKGROUND_IMAGE_URL_v2.png";
  /**
   * Grid images that setStreamerInfoList picks when a slot 1200, 900 or 600 streamer is present.
   * Variants without BACKGROUND in the name are chosen when part-mix streaming is enabled, and the
   * BACKGROUND variants are chosen otherwise.
   */
  private static final String ZORRO_LIVE_GRID_12_IMAGE_URL = "https://static.media.example/production/statics/grid/GRID_12_720.png";
  private static final String ZORRO_LIVE_GRID_6_BACKGROUND_IMAGE_URL = "https://static.media.example/production/statics/grid/GRID_6_544_BACKGROUND_IMAGE_URL_v2.png";
  private static final String ZORRO_LIVE_GRID_6_IMAGE_URL = "https://static.media.example/production/statics/grid/GRID_6_544.png";
  private static final String ZORRO_LIVE_GRID_9_BACKGROUND_IMAGE_URL = "https://static.media.example/production/statics/grid/GRID_9_544_BACKGROUND_IMAGE_URL_v2.png";
  private static final String ZORRO_LIVE_GRID_9_IMAGE_URL = "https://static.media.example/production/statics/grid/GRID_9_544.png";
  /**
   * Background shared by setPkStreamerInfoList and setMultiPkStreamerInfoList, and also logged in
   * their JSON summaries.
   */
  private static final String ZORRO_PK_BACKGROUND_IMAGE_URL = "https://static.media.example/production/statics/live_pk_bg_v6.jpg";
  /**
   * Used by setPrivateCallStreamerInfoList only when enableAudioMixStream is false; with
   * audio-only mixing the background is null.
   */
  private static final String ZORRO_PRIVATE_CALL_IMAGE_URL = "https://static.media.example/production/statics/private_call_bg_v2.jpg";
  /**
   * Split-screen backgrounds are chosen once any streamer sits in slot 10 or 11; the part-mix
   * variant wins when enableVideoPartMixStream is set.
   */
  private static final String ZORRO_SPLIT_BACKGROUND_IMAGE_URL = "https://static.media.example/split_screen_connect_bg.png";
  private static final String ZORRO_SPLIT_PART_MIX_STREAM_IMAGE_URL = "https://static.media.example/production/statics/split_screen_connect_bg_part_mix_stream.png";
  /**
   * Length of the measuring window for the outgoing video data rate in sendVideoFrame; a window
   * closes on the first frame that arrives more than this many milliseconds after it opened.
   */
  private final long INTERNAL_MS = 1000;
  /**
   * Mutable so that setExtTag can give each instance its own log tag; the observer and timer
   * callbacks read the current value, not a copy.
   */
  private String TAG = BASE_TAG;
  private Application application;
  private ZorroObserver zorroObserver;
  /**
   * The local user's slot. It is sent to remote peers inside the join extra info, picks the grid
   * scale and streamScope in setStreamerInfoList, and becomes the single entry built by
   * resetLiveTranscodingConfig.
   */
  private int slotIndex;
  /**
   * Set by preparePk and startPk and cleared by stopPk. While true, onUserJoined and onUserOffline
   * are not forwarded, and setMixResolution and setPkMuteRemoteAudio rebuild the two-party PK
   * layout.
   */
  private boolean isPkStart = false;
  private boolean isChatPkStart;
  /**
   * Remote anchor of the current one-to-one PK, reported back in the onPkError callbacks for
   * engine errors 14 and 15.
   */
  private String remotePkUid;
  /**
   * Chat-room PK channel. stopChatRoomPk returns it, and chat PK start and error callbacks report
   * it.
   */
  private String pkChatRoomId;
  /**
   * Copied from the parameter's rtn flag. Together with role 0 and a non-empty rtnPushUrlList it
   * makes onJoinChannelSuccess register extra publish URLs.
   */
  private boolean rtnEnable = false;
  // stream layout
  private int streamWidth = 640, streamHeight = 480, streamVideoBitrateKbps = 800;
  /**
   * Created on first use and then reused, so every getStreamResolution call returns this same
   * instance.
   */
  private Rect resolution;
  // mix audio config
  private int audioSampleRate, audioBitrateKbps, audioCodec, audioChannel;
  // mix layout
  private int mixWidth = 640, mixHeight = 480, mixVideoBitrateKbps = 800;
  /**
   * Nominal encoder frame rate. It is also the upper clamp applied to engine frame-rate requests
   * in onVideoEncodingRateSet.
   */
  private int videoFrameRate;
  /**
   * Percentage of streamVideoBitrateKbps used as the encoder's minimum bitrate in configVideo.
   */
  private int videoBitrateMinPercent;
  /**
   * Percentage of videoFrameRate that configVideo uses as the minimum frame rate and
   * onVideoEncodingRateSet uses as the lower clamp.
   */
  private int frameRateMinPercent;
  /**
   * Last bitrate the engine asked for through onVideoEncodingRateSet. It is reported with local
   * video quality and when a video dump finishes.
   */
  private int videoExpectBitrateKbps;
  /**
   * Last clamped frame rate requested by the engine. Callers fall back to 15 while it is still 0.
   */
  private int videoExpectFps;
  // other
  private int videoDec = ConfigManagerQueryEntry.INVALID_VALUE;
  private String location;
  /**
   * App audio mode; configAudioMode turns it into the engine's audio.mode value. switchRole
   * re-applies it when it is 3, because that mode's mapping depends on the role.
   */
  private int audioMode = 0;
  /**
   * Passed unchanged to the engine's audio.engine parameter in configAudio.
   */
  private int audio3AEngine = -1;
  /**
   * The value -99 means no noise-suppression mode was configured; config3A then falls back to mode
   * 3.
   */
  private int audioNSMode = -99;
  /**
   * Bitmask from configuration with 0x01 for AEC, 0x02 for AGC and 0x04 for ANS. INVALID_VALUE
   * means no mask, which lets every enable call through and leaves initGlobal3AByMSConfig idle.
   */
  public int global3AEnabled = ConfigManagerQueryEntry.INVALID_VALUE;
  /**
   * When true, the private-call mix gets no background image.
   */
  private boolean enableAudioMixStream;
  /**
   * Part-mix mode changes the canvas, per-user heights, bitrate and background choice in the PK
   * and split-screen layouts.
   */
  private boolean enableVideoPartMixStream;
  private boolean enableVideo;
  /**
   * Stays null until RtcEngine.create succeeds in init. Most public methods check it and turn into
   * no-ops while it is null.
   */
  private RtcEngine zorroEngine = null;
  /**
   * H.264 sequence header given through setH264SpsPps and prepended to every frame of format 42 in
   * sendVideoFrame.
   */
  private byte[] videoSeqHeader;
  /**
   * Direct buffers sized in configVideo. sendVideoFrame returns early while either is still null,
   * so no video goes out before configVideo has run.
   */
  private ByteBuffer keyFrameData, videoSideInfoFrameData;
  /**
   * Scenarios 1 and 5 are the live scenarios (see isScenarioLive); 0, 2, 4 and 6 use the
   * communication profile; enterRoom throws on any other value.
   */
  private int scenario;
  // RTC config
  private String appId;
  /**
   * Passed as the external-capture flag to setAudioSource.
   */
  private boolean useExternalPcmCapture = true;
  /**
   * Passed as the external-capture flag to setVideoSource each time configVideo runs.
   */
  private boolean useExternalH264Capture = true;
  /**
   * App role code, where 0 is the anchor. It changes only when setClientRole succeeds.
   */
  private int role = 3;
  private boolean videoEnhance = false;
  /**
   * Seconds. enterRoom multiplies it by 1000 for the connect.timeout parameter.
   */
  private int reconnectTimeoutSec;
  /**
   * Created by initSeiFilter only for non-live scenarios. sendAudioSideInfo needs it, so accompany
   * side info is only sent outside live.
   */
  private AudioSideInfoHelper audioSideInfoHelper;
  private AudioSideInfoSender audioSideInfoSender;
  /**
   * isEnterRoomSuccess picks the error code on connection failure: 3003 once joined, 3002 before.
   * isLiveStarted makes onLiveStart fire at most once per instance.
   */
  private boolean isEnterRoomSuccess = false, isLiveStarted = false;
  /**
   * Mixed stream id from the parameter, sent as qos.extra_info when entering a live room.
   */
  private String liveId;
  /**
   * Stored from the parameter only; the setAudioMixSelect override does not change it.
   */
  private int audioMixSelect = -1;
  /**
   * JSON string of test options read by setOpaqueOption when soft 3A is on.
   */
  private String opaque_option;
  /**
   * Primary and secondary publish URLs registered for the live anchor in enterRoom; updatePushUrl
   * swaps them one by one.
   */
  private String pushURL, cncPushURL;
  /**
   * transcode is passed with every addPublishStreamUrl call.
   */
  private boolean transcode, forceVideoSei;
  private boolean videoEncPDTest = false;
  // leave channel
  private boolean hasLeftChannel = false;
  /**
   * The last layout input. Each layout builder stores it, and setMixResolution and
   * setPkMuteRemoteAudio rebuild from it.
   */
  private List<StreamerInfo> streamersInfo = null;
  /**
   * URLs that onJoinChannelSuccess converts into rtnPushInfoList for an anchor when rtn is
   * enabled.
   */
  public ArrayList<String> rtnPushUrlList = new ArrayList<>();
  /**
   * Publish infos registered on join; exitRoom removes them from the engine before leaving.
   */
  public ArrayList<RtnPublishInfo> rtnPushInfoList = new ArrayList<>();

  // VideoDump
  private long lastVideoFrameMs;
  /**
   * Byte count for the current measuring window in sendVideoFrame; it is reset each time a window
   * closes.
   */
  private int videoFrameTotalBytes;
  /**
   * Latest measured outgoing video data rate, reported as one value of onLocalVideoQuality.
   */
  private int videoDataBitrateBps;
  /**
   * Set when a video dump forces the target bitrate, and cleared when the dump finishes. While
   * set, onVideoEncodingRateSet stops telling the listener about engine bitrate requests.
   */
  private boolean startForceTargetVideoBitrateOnce = false;
  /**
   * Connect mode 5 turns engine video on in enterRoom even when enableVideo is false.
   */
  private int connectMode = -1;

  /**
   * Prefix for PCM dump files; configAudio applies it on every room entry and
   * setAudioDumpFilenamePrefix changes it at once.
   */
  private String audioDumpFilenamePrefix = "zorro";
  /**
   * Atomic because onUserJoined sets it on the engine's callback thread while the join check reads
   * it on a Timer thread.
   */
  private AtomicBoolean hasUserJoined = new AtomicBoolean(false);
  // preload
  private boolean isPreload = false;

  // multi pk retry
  private static final int ZORRO_MULTI_PK_MAX_RETRY_COUNT = 3600;
  /**
   * Remote uids whose multi-PK start failed. While the set is not empty the retry timer keeps
   * resending the full uid list.
   */
  private final HashSet<String> multiPkFailedUids = new HashSet<>();
  /**
   * Counts retry ticks. It is reset when a uid fails for the first time, when the failed set
   * empties and when the limit is reached.
   */
  private int multiPkRetryCount = 0;
  /**
   * Null whenever no retry is scheduled. A cancelled java.util.Timer cannot be reused, so
   * stopMultiPkRetryTimer drops the reference and a new Timer is created next time.
   */
  private Timer multiPkRetryTimer = null;

  // 记录 Zorro firstRemoteVideoFrameRendered 事件，解决在 multi pk prepare remote surface 事件早于 onStartMultiPkSuccess的问题
  private final Map<String, String> firstRemoteVideoFrameRenderedMap = new HashMap<>();
  /**
   * Bitrate for the multi-PK canvas, replaced on every setMultiPkStreamerInfoList call and reused
   * when setMixResolution or a mute change rebuilds that layout.
   */
  private int multiPkMixBitrateKbps = 1200;

  /**
   * Builds a fresh engine and observer and clears any multi-PK retry state left from an earlier
   * session. The SDK log goes into a zorro folder under the app log directory, with a size limit
   * derived from free disk space. It also installs an external DNS hook and sets the app domain,
   * app name and test environment parameters. appId must already be set by
   * setStreamerStreamEngineParameter.
   */
  @Override
  public void init(Application application, String userId) {
    // Multi-PK state is reset first, and the timer is cancelled, so a re-initialised peer does not
    // keep retrying uids from a previous room.
    isMultiPkStart = false;
    multiPkRetryCount = 0;
    multiPkFailedUids.clear();
    stopMultiPkRetryTimer();
    this.application = application;
    this.userId = userId;
    zorroObserver = new ZorroObserver();
    AMSLog.tracker(TAG, "peer", isPreload ? "preloadInit_ZorroPeer" : "init_ZorroPeer", "userId=" + userId
            + " testEnv=" + StreamContext.getInstance().getZorroTestEnv()
            + " appName:" + StreamContext.getInstance().getAppName()
            + " buildStari:false buildScenario:live"
            + " hash:" + hashCode());
    SystemUtils.SDKLogInfo sdkLogInfo = SystemUtils.getSDKLogInfo(this.application);
    RtcEngineConfig.LogConfig logConfig = new RtcEngineConfig.LogConfig();
    String dirPath = "";
    long freeSpaceByte = -1L;
    // With no app log directory the path stays empty and freeSpaceByte stays -1. Integer division
    // then gives 0 MB (-1 / 1024 / 1024 truncates to 0).
    if (!TextUtils.isEmpty(sdkLogInfo.appLogDirPath)) {
      dirPath = sdkLogInfo.appLogDirPath + "/" + "zorro";
    }

    if (!TextUtils.isEmpty(dirPath)) {
      freeSpaceByte = sdkLogInfo.freeSpaceByte;
    }
    logConfig.filePath = dirPath;
    // Bytes to megabytes by integer division, for example 2,147,483,648 bytes becomes 2048 MB.
    logConfig.maxFileSizeInMB = (int) (freeSpaceByte / 1024 / 1024);
    // If creation throws, the stack trace is printed and zorroEngine keeps its previous value.
    try {
      RtcEngineConfig engineConfig = new RtcEngineConfig(this.application, zorroObserver, appId, "", logConfig);
      zorroEngine = RtcEngine.create(engineConfig);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // The SDK asks this hook for host lookups. It answers with the resolver's addresses, or an
    // empty array when the resolver returns null or nothing.
    RtcEngine.setExternalDNS(lookupBySDK -> {
      List<String> lookupBySDKList = AMSDnsResolver.INSTANCE.lookupBySDK(lookupBySDK);
      if (lookupBySDKList != null && !lookupBySDKList.isEmpty()) {
        return lookupBySDKList.toArray(new String[0]);
      }
      return new String[0];
    });

    // app.domain is set only when a domain is configured. A failure is only logged, under an
    // enterRoom event name.
    if (!TextUtils.isEmpty(StreamContext.getInstance().getAppDomain())) {
      int errorCode = setParameter("app.domain", StreamContext.getInstance().getAppDomain());
      if (errorCode != 0) {
        AMSLog.tracker(TAG, "peer", "enterRoom_ZorroPeer", "setParameter error: appDomain");
      }
    }
    if (!TextUtils.isEmpty(StreamContext.getInstance().getAppName())) {
      int errorCode = setParameter("qos.app_name", StreamContext.getInstance().getAppName());
      if (errorCode != 0) {
        AMSLog.tracker(TAG, "peer", "init_ZorroPeer", "setParameter error: qos.app_name");
      }
    }

    // test.env is always sent, either true or false, so the engine never keeps a value from an
    // earlier session.
    if (StreamContext.getInstance().getZorroTestEnv()) {
      setParameter("test.env", true);
    } else {
      setParameter("test.env", false);
    }
  }

  /**
   * Only logs and stops the multi-PK retry timer. The channel is left by exitRoom.
   */
  @Override
  public void deinit() {
    AMSLog.i(TAG, "deinit objIsEmpty=" + (zorroEngine == null));
    stopMultiPkRetryTimer();
  }

  /**
   * Locale.US keeps %f output using a dot as decimal separator and %d free of locale digits,
   * whatever the device language, so the JSON stays parseable.
   */
  private static String formatString(String format, Object... args) {
    return String.format(Locale.US, format, args);
  }

  /**
   * Each overload wraps one key and value in a JSON object for setParameters, for example
   * ("test.env", true) gives {"test.env":true}. The return value is the engine's error code, where
   * 0 means success.
   */
  private int setParameter(String parameter, boolean value) {
    return zorroEngine.setParameters(formatString("{\"%s\":%b}", parameter, value));
  }

  private int setParameter(String parameter, int value) {
    return zorroEngine.setParameters(formatString("{\"%s\":%d}", parameter, value));
  }

  private int setParameter(String parameter, long value) {
    return zorroEngine.setParameters(formatString("{\"%s\":%d}", parameter, value));
  }

  /**
   * %f always prints six decimals, so 0.5 is sent as 0.500000.
   */
  private int setParameter(String parameter, double value) {
    return zorroEngine.setParameters(formatString("{\"%s\":%f}", parameter, value));
  }

  /**
   * The value goes inside quotes as it is, for example ("qos.app_name", "x") gives
   * {"qos.app_name":"x"}.
   */
  private int setParameter(String parameter, String value) {
    return zorroEngine.setParameters(formatString("{\"%s\":\"%s\"}", parameter, value));
  }

  /**
   * The object string is inserted without quotes, so it must already be valid JSON such as
   * {"type":5}.
   */
  private int setParameterObject(String parameter, String object) {
    return zorroEngine.setParameters(formatString("{\"%s\":%s}", parameter, object));
  }

  /**
   * Stores the new mode before applying it. The private overload checks the field for mode 4, so
   * the order matters.
   */
  public void configAudioMode(int audioMode) {
    AMSLog.tracker(TAG, "peer", "configAudioMode_zorroPeer", "audioMode:" + audioMode + " lastAudioMode:" + this.audioMode + " role:" + role);
    this.audioMode = audioMode;
    configAudioMode(audioMode, role);
  }

  /**
   * Sets the audio mix count to 9 for the chat PK; stopChatRoomPk returns it to -1. The flag and
   * room id are recorded even when no engine exists.
   */
  public void startChatRoomPk(String pkRoomId, String pkId, int state) {
    AMSLog.tracker(TAG, "peer", "startChatRoomPk_zorroPeer", "pkRoomId:" + pkRoomId + " pkId:" + pkId + " isChatPkStart:" + isChatPkStart);
    this.isChatPkStart = true;
    this.pkChatRoomId = pkRoomId;
    if (zorroEngine != null) {
      setParameter("amix.count", 9);
      zorroEngine.startChannelPk(pkRoomId, pkId, state);
    }
  }

  /**
   * Chat PK needs no preparation here; startChatRoomPk does the work.
   */
  public void prepareChatRoomPk() {
  }

  /**
   * Undoes startChatRoomPk. It resets the mix count, restores engine audio bitrate index 2 (48
   * kbps in setAudioBitrate's mapping) after onStartChannelPkSuccess had lowered it to index 1,
   * and stops the PK. The listener is told even when no engine exists.
   */
  public String stopChatRoomPk() {
    AMSLog.tracker(TAG, "peer", "stopChatRoomPk_zorroPeer", "pkRoomId:" + pkChatRoomId + " isChatPkStart:" + isChatPkStart);
    isChatPkStart = false;
    if (zorroEngine != null) {
      setParameter("amix.count", -1);
      zorroEngine.setAudioBitrate(2);
      zorroEngine.stopChannelPk();
    }
    if (peerChatPkStateListener != null) {
      peerChatPkStateListener.onPkStop();
    }
    return pkChatRoomId;
  }

  /**
   * The request reaches the engine only if the global mask allows ANS (bit 0x04) or no mask is
   * set. With the mask 3, for example, both enable and disable calls are dropped and the engine
   * keeps what initGlobal3AByMSConfig set.
   */
  public void enableANS(boolean enable) {
    boolean globalANSEnabled = globalANSEnabled();
    AMSLog.tracker(TAG, "peer", "enableANS_ZorroPeer",
            "enable:" + enable
                    + " global3AEnabled:" + global3AEnabled
                    + " globalANS:" + globalANSEnabled
                    + " objIsEmpty:" + (zorroEngine == null));

    if (zorroEngine != null && globalANSEnabled) {
      zorroEngine.enableANS(enable);
    }
  }

  /**
   * Gated the same way as enableANS, using mask bit 0x01.
   */
  public void enableAEC(boolean enable) {
    boolean globalAECEnabled = globalAECEnabled();
    AMSLog.tracker(TAG, "peer", "enableAEC_ZorroPeer",
            "enable:" + enable
                    + " global3AEnabled:" + global3AEnabled
                    + " globalAEC:" + globalAECEnabled
                    + " objIsEmpty:" + (zorroEngine == null));

    if (zorroEngine != null && globalAECEnabled) {
      zorroEngine.enableAEC(enable);
    }
  }

  /**
   * Gated by mask bit 0x02; config3A calls it for every scenario except 2, so a cleared bit also
   * blocks those AGC changes.
   */
  public void enableAGC(boolean enable) {
    boolean globalAGCEnabled = globalAGCEnabled();
    AMSLog.tracker(TAG, "peer", "enableAGC_ZorroPeer",
            "enable:" + enable
                    + " global3AEnabled:" + global3AEnabled
                    + " globalAGC:" + globalAGCEnabled
                    + " objIsEmpty:" + (zorroEngine == null));

    if (zorroEngine != null && globalAGCEnabled) {
      zorroEngine.enableAGC(enable);
    }
  }

  @Override
  public void enableAudioAudit(boolean enable) {
    AMSLog.tracker(TAG, "peer", "enableAudioAudit", "enable:" + enable + " objIsEmpty:" + (zorroEngine == null));
    if (zorroEngine != null) {
      zorroEngine.enableAudioAudit(enable);
    }
  }

  /**
   * Sets audio.audience_aec. enterRoom writes false after setRole on every join, so a value set
   * before the join is overwritten.
   */
  public void setAudioViewerAEC(boolean enableAEC) {
    AMSLog.tracker(TAG, "peer", "setAudioViewerAEC_ZorroPeer", "enable:" + enableAEC + " objIsEmpty:" + (zorroEngine == null));
    setParameter("audio.audience_aec", enableAEC);
  }

  /**
   * Maps kbps to the engine's bitrate index: 16 to 0, 32 to 1 and 48 to 2. Any other value, such
   * as 64, leaves bitrate at -1 and nothing is sent.
   */
  public void setAudioBitrate(int bitrateKbps) {
    AMSLog.tracker(TAG, "peer", "setAudioBitrate_ZorroPeer", "bitrateKbps:" + bitrateKbps + " objIsEmpty:" + (zorroEngine == null));

    int bitrate = -1;
    if (bitrateKbps == 16) {
      bitrate = 0;
    } else if (bitrateKbps == 32) {
      bitrate = 1;
    } else if (bitrateKbps == 48) {
      bitrate = 2;
    }

    if (zorroEngine != null && bitrate != -1) {
      zorroEngine.setAudioBitrate(bitrate);
    }
  }

  /**
   * Must be set before enterRoom. A preloading peer calls preloadChannel instead of joinChannel
   * and uses preload event names in its logs.
   */
  public void setPreload(boolean isPreload) {
    this.isPreload = isPreload;
  }

  public boolean isPreload() {
    return isPreload;
  }

  /**
   * Only modes 0, 1 and 2 reach setAECMode, unchanged; any other mode is silently ignored.
   */
  public void setAudioAECMode(int mode) {
    AMSLog.tracker(TAG, "peer", "setAudioAECMode_ZorroPeer", "mode:" + mode + " objIsEmpty:" + (zorroEngine == null));
    if (zorroEngine != null) {
      switch (mode) {
        case 0:
          zorroEngine.setAECMode(0);
          break;
        case 1:
          zorroEngine.setAECMode(1);
          break;
        case 2:
          zorroEngine.setAECMode(2);
          break;
      }
    }
  }

  @Override
  public void setConnectMode(int connectMode) {
    this.connectMode = connectMode;
  }

  /**
   * Mini games are not supported by this engine: the callback gets result 9004 with null data and
   * nothing else happens.
   */
  @Override
  public void initMiniGameEngine(String appId, AMSGameUserInfo amsGameUserInfo, AMSGameCommonListener<String> streamGameCommonInterface) {
    if (streamGameCommonInterface != null) {
      streamGameCommonInterface.onResult(9004, null);
    }
  }

  /**
   * The time-sync filter is created once and added to the video SEI helper. Without that helper
   * (non-live scenarios, or before initSeiFilter) the call does nothing, not even creating the
   * filter.
   */
  @Override
  public void enableTimeSync(MediaSideInfoTimeSync.TimeSyncInfo syncInfo) {
    AMSLog.tracker(TAG, "peer", "enableTimeSync_ZorroPeer", "info:" + syncInfo
            + " sideInfoTimeSync:" + AMS.HashCode(sideInfoTimeSync)
            + " videoSeiHelper:" + AMS.HashCode(videoSideInfoHelper));
    if (videoSideInfoHelper != null) {
      if (sideInfoTimeSync == null) {
        sideInfoTimeSync = new MediaSideInfoTimeSync();
        videoSideInfoHelper.add(sideInfoTimeSync);
      }
      sideInfoTimeSync.enableTimeSync(syncInfo);
    }
  }

  /**
   * Maps app audio modes to the engine's audio.mode: 0 to 1, 1 to 2, a stored mode 4 to 2, 2 to 3,
   * and 3 to 2 for role 3 or 1 for other roles. Any other mode throws. A failed setParameter is
   * only logged.
   */
  private void configAudioMode(int audioMode, int role) {
    int zorroAudioMode;
    switch (audioMode) {
      case 0:
        zorroAudioMode = 1;
        break;
      case 1:
        zorroAudioMode = 2;
        break;
      default:
        // The field is checked before the argument, so mode 4 never reaches the throw. Both
        // callers pass a value equal to the field.
        if (this.audioMode == 4) {
          zorroAudioMode = 2;
        } else if (audioMode == 2) {
          zorroAudioMode = 3;
        } else if (audioMode == 3) {
          zorroAudioMode = (role == 3) ? 2 : 1;
        } else {
          throw new RuntimeException("Invalid audio mode!");
        }
        break;
    }
    int errorCode = setParameter("audio.mode", zorroAudioMode);
    if (errorCode != 0) {
      AMSLog.tracker(TAG, "peer", "configAudio_Mode_ZorroPeer", "setParameter error: audio.mode");
    }
    AMSLog.i(TAG, "configAudioMode:" + audioMode + " zorroAudioMode:" + zorroAudioMode + " role:" + role);
  }

  /**
   * Runs during enterRoom, in this order: audio mode, dump prefix, codec, 3A engine, then the
   * capture source. An audio codec other than 0, 2 or 3 throws here, midway through entering the
   * room.
   */
  private void configAudio(boolean isExternalPcmCapture, int role) {
    configAudioMode(audioMode, role);

    int errorCode = setParameter("debug.dump_pcm_filename_prefix", audioDumpFilenamePrefix);
    if (errorCode != 0) {
      AMSLog.tracker(TAG, "peer", "configAudio_ZorroPeer", "setParameter error: debug.dump_pcm_filename_prefix");
    }

    int zorroAudioCodec = 0;

    // App codec 3 becomes engine codec 2, 2 becomes 1, and 0 stays 0. Codec 1, for example,
    // throws.
    switch (audioCodec) {
      case 3:
        zorroAudioCodec = 2;
        break;
      case 2:
        zorroAudioCodec = 1;
        break;
      case 0:
        zorroAudioCodec = 0;
        break;
      default:
        throw new RuntimeException("Invalid audio codec!");
    }
    errorCode = setParameter("audio.codec", zorroAudioCodec);
    if (errorCode != 0) {
      AMSLog.tracker(TAG, "peer", "configAudio_ZorroPeer", "setParameter error: audio.codec");
    }

    errorCode = setParameter("audio.engine", audio3AEngine);
    if (errorCode != 0) {
      AMSLog.tracker(TAG, "peer", "configAudio_ZorroPeer", "setParameter error: audio.engine");
    }
    // Sample rate and channel count are the encode values, or the capture values when the encode
    // value was 0 (see setStreamerStreamEngineParameter).
    errorCode = zorroEngine.setAudioSource(isExternalPcmCapture, audioSampleRate, audioChannel);
    if (errorCode != 0) {
      AMSLog.tracker(TAG, "peer", "configAudio_ZorroPeer", "setAudioSource error");
    }
  }

  /**
   * Sets the encoder limits and external video source, then reallocates both frame buffers for the
   * current stream size. For example, 800 kbps with a 50 percent floor gives 400 kbps minimum, and
   * 15 fps with 60 percent gives 9 fps, both by integer math.
   */
  private void configVideo(boolean isExternalCapture) {
    AMSLog.tracker(TAG, "peer", "configVideo_ZorroPeer", "streamVideoBitrateKbps=" + streamVideoBitrateKbps);
    VideoDumpManager.getInstance().setTargetVideoBitrateKbps(streamVideoBitrateKbps);

    int minBitrateKbps = streamVideoBitrateKbps * videoBitrateMinPercent / 100;
    int minFrameRate = videoFrameRate * frameRateMinPercent / 100;

    VideoEncoderConfiguration encoderConfiguration = new VideoEncoderConfiguration(streamVideoBitrateKbps,
            minBitrateKbps,
            videoFrameRate,
            minFrameRate);

    int errorCode = zorroEngine.setVideoEncoderConfiguration(encoderConfiguration);
    if (errorCode != 0) {
      AMSLog.tracker(TAG, "peer", "configVideo_ZorroPeer", "setVideoEncoderConfiguration error");
    }

    errorCode = zorroEngine.setVideoSource(isExternalCapture, streamWidth, streamHeight);
    if (errorCode != 0) {
      AMSLog.tracker(TAG, "peer", "configVideo_ZorroPeer", "setVideoSource error");
    }

    // Room for one YUV 4:2:0 frame plus 2048 bytes, for example 640x480 gives 307200 * 3 / 2 +
    // 2048 = 462848 bytes. It holds a key frame with its sequence header prepended.
    keyFrameData = ByteBuffer.allocateDirect(streamWidth * streamHeight * 3 / 2 + 2048);
    videoSideInfoFrameData = ByteBuffer.allocateDirect(streamWidth * streamHeight * 3 / 2 + 2048);
    VideoDumpManager.getInstance().encodeWidth = streamWidth;
    VideoDumpManager.getInstance().encodeHeight = streamHeight;
  }

  /**
   * Maps app role 3 to engine role 0 and roles 0 and 1 to engine role 1; other roles throw. It
   * returns 0 and stores the role only when setClientRole succeeds, and -1 when it fails or no
   * engine exists.
   */
  public int setRole(int role) {
    if (!isPreload) {
      AMSLog.tracker(TAG, "peer", "setRole_ZorroPeer", "roomId: " + roomId + " role:" + role + " objIsEmpty=" + (zorroEngine == null));
    }
    if (zorroEngine != null) {
      int zorroRole = 0;

      switch (role) {
        case 3:
          zorroRole = 0;
          break;
        case 0:
        case 1:
          zorroRole = 1;
          break;
        default:
          throw new RuntimeException("Invalid role!");
      }
      int error = zorroEngine.setClientRole(zorroRole);
      if (error == 0) {
        this.role = role;
        return 0;
      } else {
        AMSLog.tracker(TAG, "peer", "setRole_ZorroPeer", "setClientRole error");
      }
    }
    return -1;
  }

  /**
   * Builds the join extra info from this peer's slot and video flag. Remote peers read the same
   * two keys in onUserJoined and onExtraInfoUpdated.
   */
  private String genExtraInfo() {
    return genExtraInfo(userId, slotIndex, enableVideo);
  }

  /**
   * Returns compact JSON such as {"slotIndex":2,"isVideo":true}, or an empty string if building it
   * throws.
   */
  private String genExtraInfo(String userId, int slotIndex, boolean isVideo) {
    String extraInfo = "";
    try {
      JSONExtObject jsonObject = new JSONExtObject();
      jsonObject.put("slotIndex", slotIndex);
      jsonObject.put("isVideo", isVideo);
      extraInfo = jsonObject.toString();
      AMSLog.tracker(TAG, "peer", "genExtraInfo_ZorroPeer", "extraInfo=" + extraInfo);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return extraInfo;
  }

  /**
   * Configures and joins or preloads a channel. It throws at once without an engine, and during
   * the switch for a scenario outside 0, 1, 2, 4, 5 and 6. All settings come from fields set
   * earlier, so setStreamerStreamEngineParameter, enableSoft3A and setPreload must run before it.
   * It also installs the video dump listener.
   */
  public void enterRoom(int role, String roomId) {
    if (zorroEngine == null) {
      throw new IllegalStateException("zorroEngine is null!");
    }
    AMSLog.tracker(TAG, "peer", isPreload ? "preloadEnterRoom_ZorroPeer" : "enterRoom_ZorroPeer", "roomId: "
            + roomId
            + " role:" + role
            + " location:" + location
            + " isSoft3A:" + isSoft3A
            + " connectMode:" + connectMode
            + " isPreload:" + isPreload
            + " hash:" + hashCode()
    );

    // Join state is reset first, so a re-entry does not report the previous session as joined and
    // exitRoom will leave again.
    isEnterRoomSuccess = false;
    hasLeftChannel = false;
    this.roomId = roomId;
    int profile;
    String extraInfo = "";
    switch (scenario) {
      case 1:
      case 5:
        // Only live scenarios send extra info and use channel profile 1. For the anchor (role 0),
        // each non-empty push URL is registered on its own, and the mix is reset to a single-user
        // layout of this peer.
        setParameter("qos.extra_info", liveId);
        if (role == 0) {
          if (!TextUtils.isEmpty(pushURL)) {
            ArrayList<String> urls = new ArrayList<>();
            urls.add(pushURL);
            zorroEngine.addPublishStreamUrl(urls, this.transcode);
          }
          if (!TextUtils.isEmpty(cncPushURL)) {
            ArrayList<String> cncurls = new ArrayList<>();
            cncurls.add(cncPushURL);
            zorroEngine.addPublishStreamUrl(cncurls, this.transcode);
          }

          resetLiveTranscodingConfig();
        }
        extraInfo = genExtraInfo();
        profile = 1;
        break;
      // Non-live scenarios join with an empty extra info string, so remote onUserJoined falls back
      // to slot -2 and no video.
      case 0:
      case 2:
      case 4:
      case 6:
        profile = 0;
        break;
      default:
        throw new RuntimeException("Invalid scenario!");
    }

    if (zorroEngine.setChannelProfile(profile) != 0) {
      AMSLog.tracker(TAG, "peer", "enterRoom_ZorroPeer", "setChannelProfile error");
    }
    // KTV
    if (streamerStreamEngineParameter != null && streamerStreamEngineParameter.chatRoomSubMode == 1) {
      zorroEngine.setKtvType(0);
    } else {
      zorroEngine.setKtvType(-1);
    }
    // Scenarios 4 and 6 get audio profile 1 and all others 0. Volume reports come every 600 ms in
    // scenario 1 and every 300 ms otherwise.
    int audioProfile = (scenario == 4 || scenario == 6) ? 1 : 0;
    // 房间音质设置
    zorroEngine.setAudioProfile(audioProfile);
    int intervalMs = (scenario == 1) ? 600 : 300;
    zorroEngine.enableAudioVolumeIndication(intervalMs);

    configAudio(useExternalPcmCapture, role);
    // The video encoder and frame buffers are set up only for live scenarios; elsewhere the
    // buffers stay null and sendVideoFrame drops every frame.
    if (scenario == 1 || scenario == 5) {
      configVideo(useExternalH264Capture);
    }

    // Scenario 5 and connect mode 5 turn engine video on even when the local video flag is false.
    if (enableVideo || scenario == 5 || connectMode == 5) {
      zorroEngine.enableVideo();
    } else {
      zorroEngine.disableVideo();
    }

    if (scenario == 5) {
      setParameter("amix.count", 9);
    } else {
      setParameter("amix.count", -1);
    }

    // Seconds to milliseconds, for example a 10 s reconnect timeout is sent as 10000.
    int errorCode = setParameter("connect.timeout", reconnectTimeoutSec * 1000);
    if (errorCode != 0) {
      AMSLog.tracker(TAG, "peer", "enterRoom_ZorroPeer", "setParameter error: connect.timeout");
    }

    if (this.videoDec != ConfigManagerQueryEntry.INVALID_VALUE) {
      if (videoDec == 2) {
        setParameter("video.dec", 2);
      } else if (videoDec == 1) {
        setParameter("video.dec", 1);
      } else if (videoDec == 0) {
        setParameter("video.dec", 0);
      }
    }

    // The configured mask is applied first. The soft-3A calls after it only change features whose
    // mask bit is set. For example, mask 5 with soft 3A on leaves AEC and ANS on, and the AGC
    // enable in config3A is dropped because bit 0x02 is clear.
    initGlobal3AByMSConfig();

    if (isSoft3A) {
      enableAEC(true);
      enableANS(true);
      config3A(scenario);
    } else {
      enableAEC(false);
      enableAGC(false);
      enableANS(false);
    }
    // The order is test options, then role, then audience AEC off, and the join comes last, so the
    // engine has every setting before the channel is opened.
    setOpaqueOption();
    setRole(role);
    setParameter("audio.audience_aec", false);
    if (isPreload) {
      zorroEngine.preloadChannel(this.roomId, extraInfo, userId);
    } else {
      // The first argument, presumably a token, is always an empty string. A non-zero result is
      // only logged; the join outcome arrives later through the observer.
      int result = zorroEngine.joinChannel("", this.roomId, extraInfo, userId);
      if (result != 0) {
        AMSLog.tracker(TAG, "peer", "enterRoom_ZorroPeer", "joinChannel error");
      }
    }
    // When a dump finishes, the forced-bitrate flag is cleared and the listener is told the
    // engine's expected bitrate and fps (15 while none has arrived). The directory is then sent
    // for upload, labelled hw for encoder type 0, oh for type 1 and unknown otherwise.
    VideoDumpManager.getInstance().setVideoFilesDumpFinishListener(
            new VideoDumpManager.VideoFilesDumpFinishListener() {
              @Override
              public void videoFilesDumpFinish(String dirPath) {
                AMSLog.tracker(TAG, "peer", "videoFilesDumpFinish_ZorroPeer", "filePath=" + dirPath);
                startForceTargetVideoBitrateOnce = false;
                String zorroSdkVersion = "3.3.90-3.0";
                if (peerLiveStreamerListener != null) {
                  peerLiveStreamerListener.onVideoEncodingParameterSet(
                          videoExpectBitrateKbps * 1000,
                          videoExpectFps > 0 ? videoExpectFps : 15, -1, -1);
                }
                String encoderType = "unknown";
                if (VideoDumpManager.getInstance().getEncType() == 0) {
                  encoderType = "hw";
                } else if (VideoDumpManager.getInstance().getEncType() == 1) {
                  encoderType = "oh";
                }
                uploadDirectory(dirPath, zorroSdkVersion, encoderType, UPLOAD_DIR_FILE_VIDEO);
              }

              private void showDumpFinishToast() {
                ToastUtils.showToastLong("完成视频数据Dump");
              }
            });
  }

  /**
   * Applies scenario-specific 3A. Scenarios 0, 4, 5 and 6 get AEC mode 0, the configured NS mode
   * (or 3 when unset) and AGC on. Scenario 1 gets AEC and ANS mode 2 with AGC on, and scenario 3
   * the same modes with AGC off. Scenario 2 is left unchanged. AGC calls still pass the global
   * mask check.
   */
  public void config3A(int scenario) {
    AMSLog.tracker(TAG, "peer", "config3A_ZorroPeer", "role:" + role + " global3AEnabled:" + global3AEnabled
            + " peer:" + AMS.HashCode(zorroEngine));
    if (zorroEngine == null) {
      return;
    }
    if (scenario == 0
            || scenario == 4
            || scenario == 5
            || scenario == 6) {
        zorroEngine.setAECMode(0);
        if (audioNSMode != -99) {
          setAudioNSMode(audioNSMode);
        } else {
          setAudioNSMode(3);
        }
        enableAGC(true);
    } else if (scenario == 1) {
      zorroEngine.setAECMode(2);
      zorroEngine.setANSMode(2);
      enableAGC(true);
    } else if (scenario == 3) {
      zorroEngine.setAECMode(2);
      zorroEngine.setANSMode(2);
      enableAGC(false);
    }
  }

  /**
   * Returns the same list object that startMultiPk and stopMultiPk change, not a copy.
   */
  public LinkedList<String> getMultiPkRemoteUsers() {
    return multiPkRemoteUids;
  }

  /**
   * Tears down the session. It clears multi-PK retry state, removes RTN publish URLs while still
   * in the channel, leaves once and detaches the observer so no more callbacks arrive. It then
   * sends onLiveStop and drops the listener, and cancels any pending audio side-info sender.
   */
  public void exitRoom() {
    AMSLog.tracker(TAG, "peer", isPreload ? "preloadExitRoom_ZorroPeer" : "exitRoom_ZorroPeer",
            "roomId=" + roomId
                    + " isEnterRoomSuccess=" + isEnterRoomSuccess
                    + " hasLeftChannel:" + hasLeftChannel
                    + " isPreload:" + isPreload
                    + " hash:" + hashCode()
                    + " objIsEmpty=" + (zorroEngine == null));
    isEnterRoomSuccess = false;
    multiPkFailedUids.clear();
    multiPkRetryCount = 0;
    stopMultiPkRetryTimer();
    if (rtnPushInfoList != null && !rtnPushInfoList.isEmpty()) {
      removePublishInfo(rtnPushInfoList);
    }
    if (zorroEngine != null && !hasLeftChannel) {
      int error = zorroEngine.leaveChannel();
      if (error != 0) {
        AMSLog.i(TAG, "leaveChannel error");
      }
      zorroEngine.setObserver(null);
      hasLeftChannel = true;
    }
    if (peerLiveStreamerListener != null) {
      peerLiveStreamerListener.onLiveStop();
      peerLiveStreamerListener = null;
    }
    if (audioSideInfoSender != null) {
      handler.removeCallbacks(audioSideInfoSender);
      audioSideInfoSender = null;
    }
  }

  /**
   * Only acts for a live anchor (scenario 1 or 5, role 0). Each non-empty URL that differs from
   * the stored one replaces it: the old URL is removed and the new one added. An empty argument
   * leaves that URL untouched.
   */
  public void updatePushUrl(String pushUrl, String cncPushUrl) {
    AMSLog.tracker(TAG, "peer", "updatePushUrl_ZorroPeer", "pushUrl=" + pushUrl + " cncPushUrl=" + cncPushUrl + " objIsEmpty=" + (zorroEngine == null));
    if ((!TextUtils.isEmpty(pushUrl) || !TextUtils.isEmpty(cncPushUrl)) &&
            (scenario == 1 || scenario == 5) &&
            role == 0) {
      if (!TextUtils.isEmpty(pushUrl)) {
        if (!pushUrl.equals(this.pushURL)) {
          ArrayList<String> oldUrls = new ArrayList<>();
          ArrayList<String> newUrls = new ArrayList<>();
          oldUrls.add(this.pushURL);
          newUrls.add(pushUrl);
          this.pushURL = pushUrl;
          zorroEngine.removePublishStreamUrl(oldUrls);
          zorroEngine.addPublishStreamUrl(newUrls, this.transcode);
        }
      }
      if (!TextUtils.isEmpty(cncPushUrl)) {
        if (!cncPushUrl.equals(this.cncPushURL)) {
          ArrayList<String> oldUrls = new ArrayList<>();
          ArrayList<String> newUrls = new ArrayList<>();
          oldUrls.add(this.cncPushURL);
          newUrls.add(cncPushUrl);
          this.cncPushURL = cncPushUrl;
          zorroEngine.removePublishStreamUrl(oldUrls);
          zorroEngine.addPublishStreamUrl(newUrls, this.transcode);
        }
      }
    }
  }

  /**
   * Replaces the tag suffix; for example "_a" gives ZorroPeer_a. Log calls made afterwards,
   * including observer callbacks, use the new tag.
   */
  @Override
  public void setExtTag(String tag) {
    TAG = BASE_TAG + tag;
  }

  /**
   * Creates a renderer view and binds it as the local canvas, or as the canvas for the remote uid.
   * Returns null without an engine.
   */
  protected SurfaceView prepareRtcVideo(String uid, boolean local) {
    if (zorroEngine != null) {
      SurfaceView surface = RtcEngine.createRendererView(application);
      if (local) {
        zorroEngine.setupLocalVideo(new VideoCanvas(surface));
      } else {
        zorroEngine.setupRemoteVideo(new VideoCanvas(surface, uid));
      }
      return surface;
    }

    return null;
  }

  /**
   * Returns a remote surface only when video is requested or the scenario is 5; audio-only
   * playback needs no view, so the result is null.
   */
  public SurfaceView startPlayStream(String userId, boolean isVideo) {
    AMSLog.tracker(TAG, "peer", "startPlayStream_ZorroPeer",
            "roomId=" + roomId
                    + ", userId=" + userId
                    + ", isVideo=" + isVideo);
    if (isVideo || scenario == 5) {
      return prepareRtcVideo(userId, false);
    }

    return null;
  }

  /**
   * Playback by room and user is not used by this engine; remote streams play as soon as the
   * channel is joined.
   */
  @Override
  public void startPlayStream(String roomId, String userId) {
  }

  /**
   * Sends amix.count; startChatRoomPk, stopChatRoomPk and enterRoom overwrite it with 9 or -1.
   */
  public void setAudioMixCount(int count) {
    AMSLog.tracker(TAG, "peer", "setAudioMixCount_ZorroPeer", "count:" + count + " objIsEmpty:" + (zorroEngine == null));
    if (zorroEngine != null) {
      int errorCode = setParameter("amix.count", count);
      if (errorCode != 0) {
        AMSLog.tracker(TAG, "peer", "setAudioMixCount_ZorroPeer", "error: amix.count");
      }
    }
  }

  /**
   * Changes the role, and only after setRole succeeds notifies the listener and, in audio mode 3,
   * re-sends audio.mode. Roles 0 and 1 then get mode 1 and role 3 gets mode 2, the same mapping
   * configAudioMode uses.
   */
  @Override
  public void switchRole(int role) {
    AMSLog.tracker(TAG, "peer", "switchRole_ZorroPeer", "roomId: " + roomId + " role:" + role + "objIsEmpty=" + (zorroEngine == null));
    if (setRole(role) == 0) {
      if (peerLiveStreamerListener != null) {
        peerLiveStreamerListener.onUserRoleChanged(userId, role);
      }
      if (audioMode == 3) {
        int zorroAudioMode = (role == 0 || role == 1) ? 1 : 2;
        int errorCode = setParameter("audio.mode", zorroAudioMode);
        AMSLog.i(TAG, "switchRole_configAudioMode_COMMUNICATION2 zorroAudioMode:" + zorroAudioMode + " role:" + role);
        if (errorCode != 0) {
          AMSLog.tracker(TAG, "peer", "switchRole_ZorroPeer", "setParameter error: audio.mode");
        }
      }
    }
  }

  @Override
  public int getRole() {
    return role;
  }

  @Override
  public String getUserId() {
    return userId;
  }

  /**
   * Copies every stream setting into fields and resolves the appId. Audio sample rate and channels
   * fall back to the capture values when the encode value is 0, for example encode rate 0 and
   * capture rate 44100 gives 44100. A missing app id record throws NullPointerException, and an
   * empty appId throws RuntimeException.
   */
  @Override
  public void setStreamerStreamEngineParameter(StreamerStreamEngineParameter streamerStreamEngineParameter) {
    this.streamerStreamEngineParameter = streamerStreamEngineParameter;
    int audioEncodeSamplerate = streamerStreamEngineParameter.audioParameter.audioEncodeSamplerate;
    int audioEncodeChannel = streamerStreamEngineParameter.audioParameter.audioEncodeChannel;
    pushURL = streamerStreamEngineParameter.pushUrl;
    cncPushURL = streamerStreamEngineParameter.cncPushUrl;
    transcode = streamerStreamEngineParameter.transcode;
    forceVideoSei = streamerStreamEngineParameter.forceVideoSei;
    streamWidth = streamerStreamEngineParameter.videoParameter.width;
    streamHeight = streamerStreamEngineParameter.videoParameter.height;
    streamVideoBitrateKbps = streamerStreamEngineParameter.videoParameter.bitrateKbps;
    mixWidth = streamerStreamEngineParameter.mixVideoParameter.width;
    mixHeight = streamerStreamEngineParameter.mixVideoParameter.height;
    mixVideoBitrateKbps = streamerStreamEngineParameter.mixVideoParameter.bitrateKbps;
    enableAudioMixStream = streamerStreamEngineParameter.mixVideoParameter.enableAudioMixStream;
    enableVideoPartMixStream = streamerStreamEngineParameter.mixVideoParameter.enableVideoPartMixStream;
    videoFrameRate = streamerStreamEngineParameter.videoParameter.frameRate;
    videoBitrateMinPercent = streamerStreamEngineParameter.videoParameter.bitrateMinPercent;
    frameRateMinPercent = streamerStreamEngineParameter.videoParameter.frameRateMinPercent;
    videoDec = streamerStreamEngineParameter.videoParameter.dec;
    location = streamerStreamEngineParameter.location;
    enableVideo = streamerStreamEngineParameter.enableVideo;
    slotIndex = streamerStreamEngineParameter.slotIndex;
    reconnectTimeoutSec = streamerStreamEngineParameter.reconnectTimeoutSec;
    liveId = streamerStreamEngineParameter.mixedStreamId;
    audioBitrateKbps = streamerStreamEngineParameter.audioParameter.audioBitrateKbps;
    audioSampleRate = (audioEncodeSamplerate == 0) ? streamerStreamEngineParameter.audioParameter.audioSamplerate : audioEncodeSamplerate;
    audioChannel = (audioEncodeChannel == 0) ? streamerStreamEngineParameter.audioParameter.audioChannelCount : audioEncodeChannel;
    audioCodec = streamerStreamEngineParameter.audioParameter.audioCodec;
    audioMode = streamerStreamEngineParameter.audioMode;
    audio3AEngine = streamerStreamEngineParameter.audioParameter.zorroAudio3AEngine;
    audioNSMode = streamerStreamEngineParameter.audioParameter.audioNSMode;
    global3AEnabled = streamerStreamEngineParameter.audioParameter.global3AEnabled;
    scenario = streamerStreamEngineParameter.scenario;
    audioMixSelect = streamerStreamEngineParameter.audioMixSelect;
    opaque_option = streamerStreamEngineParameter.opaque_option;
    videoEncPDTest = streamerStreamEngineParameter.videoEncPDTest;
    rtnEnable = streamerStreamEngineParameter.rtn;
    rtnPushUrlList = streamerStreamEngineParameter.rtnPushUrlList;
    // Live scenarios (1 and 5) read the live app id record and the others read the chat record.
    // scenario must be assigned first, which is why it is copied above.
    if (isScenarioLive()) {
      appId = Objects.requireNonNull(StreamContext.getInstance().getDecryptedAppIdInfo("zorro_live")).appId;
    } else {
      appId = Objects.requireNonNull(StreamContext.getInstance().getDecryptedAppIdInfo("zorro_chat")).appId;
    }
    if (TextUtils.isEmpty(appId)) {
      throw new RuntimeException("Zorro appId is empty and scenario is " + scenario);
    }
    // Only the value 1 turns video enhancement on for the mix layouts.
    videoEnhance = streamerStreamEngineParameter.videoEnhance == 1;
    if (!isPreload) {
      AMSLog.tracker(TAG, "peer", "setStreamerStreamEngineParameter_ZorroPeer",
              "info=" + streamerStreamEngineParameter.printPushUrl(TAG).printCncPushUrl(TAG).toJsonObject().toString());
    }
  }

  @Override
  public String getStreamEngineType() {
    return "zorro";
  }

  /**
   * Returns an empty string while no engine has been created.
   */
  @Override
  public String getStreamEngineSDKVersion() {
    if (zorroEngine != null) {
      return RtcEngine.getSdkVersion();
    }
    return "";
  }

  /**
   * Forwards once and durationSec to the engine's block call unchanged.
   */
  @Override
  public void kick(String roomId, String userId, boolean once, int durationSec) {
    AMSLog.tracker(TAG, "peer", "kick_ZorroPeer", "roomId:" + roomId + " userId:" + userId + " once:" + once
            + " durationSec:" + durationSec + " objIsEmpty:" + (zorroEngine == null));
    if (zorroEngine != null) {
      zorroEngine.blockUser(userId, once, durationSec);
    }
  }

  @Override
  public void muteLocalAudio(boolean mute) {
    AMSLog.tracker(TAG, "peer", "muteLocalAudio_ZorroPeer", "roomId=" + roomId + " userId=" + userId + " mute=" + mute
            + " objIsEmpty=" + (zorroEngine == null));
    if (zorroEngine != null) {
      zorroEngine.muteLocalAudioStream(mute);
    }
  }

  @Override
  public void muteRemoteAudio(String userId, boolean mute) {
    AMSLog.tracker(TAG, "peer", "muteRemoteAudio_ZorroPeer", "userId:" + userId + " mute:" + mute
            + " objIsEmpty=" + (zorroEngine == null));
    if (zorroEngine != null) {
      zorroEngine.muteRemoteAudioStream(userId, mute);
    }
  }

  /**
   * Returns the engine's result, or false without an engine.
   */
  @Override
  public boolean setRemoteAudioVolume(int volume) {
    AMSLog.tracker(TAG, "peer", "setRemoteAudioVolume_ZorroPeer", "roomId: " + roomId + " volume:" + volume
            + " objIsEmpty=" + (zorroEngine == null));
    if (zorroEngine != null) {
      return zorroEngine.setAudioPlayVolume(volume);
    }
    return false;
  }

  /**
   * Always returns true, even when no engine exists and nothing is set.
   */
  @Override
  public boolean setRemoteAudioVolume(String userId, int volume) {
    if (zorroEngine != null) {
      zorroEngine.setRemoteAudioStreamVolume(userId, volume);
    }
    return true;
  }

  /**
   * Reconfigures the encoder and reallocates the frame buffers at once for the new size.
   */
  @Override
  public void setStreamResolution(int streamWidth, int streamHeight, int streamVideoBitrateKbps) {
    this.streamWidth = streamWidth;
    this.streamHeight = streamHeight;
    this.streamVideoBitrateKbps = streamVideoBitrateKbps;
    configVideo(useExternalH264Capture);
  }

  /**
   * The returned Rect is shared and is overwritten on each call, so callers should copy it if they
   * keep it.
   */
  @Override
  public Rect getStreamResolution() {
    if (resolution == null) {
      resolution = new Rect();
    }
    resolution.set(0, 0, streamWidth, streamHeight);
    return resolution;
  }

  /**
   * Stores the new canvas and rebuilds the current layout from streamersInfo: the PK or multi-PK
   * builder when that mode is active with more than one streamer, and the normal builder
   * otherwise. Nothing is sent until a layout list has been set.
   */
  @Override
  public void setMixResolution(int mixWidth, int mixHeight, int mixVideoBitrateKbps) {
    this.mixWidth = mixWidth;
    this.mixHeight = mixHeight;
    this.mixVideoBitrateKbps = mixVideoBitrateKbps;
    if (streamersInfo != null) {
      if (isPkStart && streamersInfo.size() > 1) {
        setPkStreamerInfoList(streamersInfo);
      } else if (isMultiPkStart && streamersInfo.size() > 1) {
        setMultiPkStreamerInfoList(streamersInfo, multiPkMixBitrateKbps);
      } else {
        setStreamerInfoList(streamersInfo);
      }
    }
  }

  /**
   * Adds one remote uid to the multi-PK session; a duplicate or empty uid is ignored. A 0x0
   * renderer view is made for the uid and stored, to be bound in onStartMultiPkSuccess. The engine
   * always gets the complete list, so with [a] present, starting b sends [a, b].
   */
  @Override
  public void startMultiPk(String uid, String pkId) {
    boolean videoFrameRendered = firstRemoteVideoFrameRenderedMap.containsKey(uid);
    AMSLog.tracker(TAG, "peer", "startMultiPk_ZorroPeer",
            "remoteUid=" + uid
                    + " videoFrameRendered=" + videoFrameRendered
                    + " pkId=" + pkId
                    + " multiPkRemoteUids:" + multiPkRemoteUids);
    if (!multiPkRemoteUids.contains(uid) && !TextUtils.isEmpty(uid)) {
      multiPkRemoteUids.add(uid);
      multiPkId = pkId;
      isMultiPkStart = true;
      SurfaceView remoteSurfaceView = RtcEngine.createRendererView(application);
      if (remoteSurfaceView != null) {
        remoteSurfaceView.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        remoteUserSurfaceMap.put(uid, remoteSurfaceView);
      }
      AMSLog.i(TAG, "startMultiPk multiPkRemoteUids=" + multiPkRemoteUids);

      List<ChannelMediaInfo> channelMediaInfoList = new ArrayList<>();
      for (String it : multiPkRemoteUids) {
        channelMediaInfoList.add(new ChannelMediaInfo(it, it));
      }
      zorroEngine.startOrUpdateMultiPk(channelMediaInfoList, pkId);
      if (peerLiveMultiPkStateListener != null) {
        peerLiveMultiPkStateListener.onPeerMultiPkStart(userId, uid, remoteSurfaceView);
      }
      // Replays a first-rendered event that arrived before this uid joined the multi-PK.
      if (firstRemoteVideoFrameRenderedMap.containsKey(uid)) {
        if (peerLiveStreamerListener != null) {
          peerLiveStreamerListener.onFirstRemoteVideoFrameRendered(uid);
        }
      }
    }
  }

  /**
   * Removes one remote uid. When none are left, all retry state is cleared, the mix goes back to a
   * single-user layout and the engine PK stops, with a null pkId sent as an empty string.
   * Otherwise the remaining uids are resent under the stored multiPkId, not the argument.
   */
  @Override
  public void stopMultiPk(String uid, String pkId) {
    AMSLog.tracker(TAG, "peer", "stopMultiPk_ZorroPeer",
            "uid=" + userId
                    + ", remotePkUid=" + uid
                    + ", pkId=" + pkId
                    + ", peerLiveMultiPkStateListener=" + AMS.HashCode(peerLiveMultiPkStateListener));
    if (isMultiPkStart && multiPkRemoteUids.contains(uid)) {
      multiPkRemoteUids.remove(uid);
      // Retry state is reset only when the removed uid was the last failing one, so other failing
      // uids keep their count.
      if (multiPkFailedUids.remove(uid) && multiPkFailedUids.isEmpty()) {
        multiPkRetryCount = 0;
        stopMultiPkRetryTimer();
      }
      if (multiPkRemoteUids.isEmpty()) {
        multiPkId = "";
        isMultiPkStart = false;
        multiPkFailedUids.clear();
        multiPkRetryCount = 0;
        stopMultiPkRetryTimer();
        resetLiveTranscodingConfig();
        if (zorroEngine != null) {
          pkId = TextUtils.isEmpty(pkId) ? "" : pkId;
          zorroEngine.stopMultiPk(pkId);
        }
      } else {
        List<ChannelMediaInfo> channelMediaInfoList = new ArrayList<>();
        for (String it : multiPkRemoteUids) {
          channelMediaInfoList.add(new ChannelMediaInfo(it, it));
        }
        zorroEngine.startOrUpdateMultiPk(channelMediaInfoList, multiPkId);
      }
      remoteUserSurfaceMap.remove(uid);
      if (peerLiveMultiPkStateListener != null) {
        peerLiveMultiPkStateListener.onPeerMultiPkStop(uid);
      }
    }
  }

  /**
   * Starts a one-second repeating retry only if none is running and some uid has failed. The
   * TimerTask runs on the Timer's own thread and passes the work to runOnUi.
   */
  private void startMultiPkRetryTimerIfNeeded() {
    if (multiPkRetryTimer == null && !multiPkFailedUids.isEmpty()) {
      AMSLog.i(TAG, "startMultiPkRetryTimer failedUids=" + multiPkFailedUids);
      multiPkRetryTimer = new Timer("zorro-multipk-retry");
      multiPkRetryTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          runOnUi(ZorroPeer.this::handleMultiPkRetryTimerFired);
        }
      }, 1000L, 1000L);
    }
  }

  /**
   * Each tick counts one retry and resends the whole uid list, not only the failing uids. On
   * reaching the limit it reports error 107 per failed uid, iterating over a copy of the set, and
   * clears the retry state.
   */
  private void handleMultiPkRetryTimerFired() {
    if (multiPkFailedUids.isEmpty()) {
      stopMultiPkRetryTimer();
      return;
    }
    multiPkRetryCount++;
    AMSLog.i(TAG, "multiPkRetryTimer fired, count:" + multiPkRetryCount +
                "/" + ZORRO_MULTI_PK_MAX_RETRY_COUNT + ", failedUids=" + multiPkFailedUids);
    if (multiPkRetryCount >= ZORRO_MULTI_PK_MAX_RETRY_COUNT) {
      AMSLog.i(TAG, "multiPkRetry failed after " + ZORRO_MULTI_PK_MAX_RETRY_COUNT + " attempts, failedUids=" + multiPkFailedUids);
      if (peerLiveMultiPkStateListener != null) {
        List<String> failedUids = new ArrayList<>(multiPkFailedUids);
        for (String failedUid : failedUids) {
          peerLiveMultiPkStateListener.onPeerMultiPkError(107, failedUid, "onLiveMultiPkError");
        }
      }
      multiPkFailedUids.clear();
      multiPkRetryCount = 0;
      stopMultiPkRetryTimer();
      return;
    }
    List<ChannelMediaInfo> channelMediaInfoList = new ArrayList<>();
    for (String it : multiPkRemoteUids) {
      channelMediaInfoList.add(new ChannelMediaInfo(it, it));
    }
    // Skips the resend when no remote uids are left or no PK id was recorded, but the tick still
    // counts toward the limit.
    if (channelMediaInfoList.isEmpty() || multiPkId == null) {
      return;
    }
    if (zorroEngine != null) {
      zorroEngine.startOrUpdateMultiPk(channelMediaInfoList, multiPkId);
    }
  }

  /**
   * Cancels and drops the timer; a new one is created by the next startMultiPkRetryTimerIfNeeded
   * call.
   */
  private void stopMultiPkRetryTimer() {
    if (multiPkRetryTimer != null) {
      AMSLog.i(TAG, "stopMultiPkRetryTimer");
      multiPkRetryTimer.cancel();
      multiPkRetryTimer = null;
    }
  }

  /**
   * The remote uid is passed twice, as both arguments before pkId. The remote view is created
   * later, in onStartLivePkSuccess.
   */
  public void startPk(String remotePkUid, String pkId) {
    this.remotePkUid = remotePkUid;
    isPkStart = true;
    if (zorroEngine != null) {
      zorroEngine.startLivePk(remotePkUid, remotePkUid, pkId);
    }
  }

  /**
   * The listener is told even without an engine. The mix goes back to a single-user layout only if
   * some layout was set before.
   */
  public void stopPk(String pkId) {
    isPkStart = false;

    if (zorroEngine != null) {
      zorroEngine.stopLivePk();
    }
    if (peerLivePkStateListener != null) {
      peerLivePkStateListener.onPkStop();
    }
    if (streamersInfo != null) {
      resetLiveTranscodingConfig();
    }
  }

  /**
   * Lays out a two-party PK mix. Slot rectangles come in a 352x640 reference space and are scaled
   * to the canvas; for example on 720x1280 a 176-wide rect becomes 360 wide. Muted streamers get
   * volume 0. Part-mix forces a 720x1280 canvas at 1700 kbps and then replaces the output height.
   */
  public void setPkStreamerInfoList(List<StreamerInfo> streamersInfo) {
    AMSLog.tracker(TAG, "peer", "setPkStreamerInfoList_zorroPeer", null);
    this.streamersInfo = streamersInfo;
    int mixWidth = this.mixWidth;
    int mixHeight = this.mixHeight;
    int mixVideoBitrateKbps = this.mixVideoBitrateKbps;
    if (enableVideoPartMixStream) {
      mixWidth = 720;
      mixHeight = 1280;
      mixVideoBitrateKbps = 1700;
    }
    LiveTranscoding liveTranscoding = new LiveTranscoding(
            1,
            48000,
            48,
            mixWidth,
            mixHeight,
            videoFrameRate,
            mixVideoBitrateKbps,
            videoFrameRate,
            new Rect(0, 0, 0, 0)
    );
    liveTranscoding.videoEnhance = videoEnhance;
    liveTranscoding.withLayout = true;
    liveTranscoding.videoBackgroundUrl = ZORRO_PK_BACKGROUND_IMAGE_URL;
    // Scale factors from the 352x640 reference, for example 720x1280 gives 2.045 horizontally and
    // 2.0 vertically.
    float scaleWidth = mixWidth * 1f / 352;
    float scaleHeight = mixHeight * 1f / 640;
    JSONExtObject jsonInfo = new JSONExtObject();
    JSONExtObject jsonUserData;
    JSONArray jsonInputArray = new JSONArray();

    // Part-mix height, rounded up to an even value: 720 / 1.3913044 truncates to 517, which is
    // odd, so 518. Every user's height becomes 518 and the output is 720x518.
    if (enableVideoPartMixStream) {
      mixHeight = (int) (mixWidth / 1.3913044f);
      mixHeight = (mixHeight % 2 == 0) ? mixHeight : mixHeight + 1;
    }

    for (StreamerInfo streamerInfo : streamersInfo) {
      StreamWindowManager.CRect rectInfo = StreamWindowManager.getPkStreamRectByIndex(streamerInfo.slotIndex, enableVideoPartMixStream);
      int width = (int) (rectInfo.width * scaleWidth);
      int height = enableVideoPartMixStream ? mixHeight : (int) (rectInfo.height * scaleHeight);
      int left = (int) (rectInfo.left * scaleWidth);
      int top = (int) (rectInfo.top * scaleHeight);
      int zOrder = 0;
      liveTranscoding.addUser(new LiveTranscoding.TranscodingUser(
              streamerInfo.userId,
              streamerInfo.isVideo,
              left,
              top,
              width,
              height,
              zOrder,
              streamerInfo.slotIndex,
              streamerInfo.mute ? 0 : 100
      ));
      JSONExtObject jsonUser = new JSONExtObject();
      try {
        jsonUser.put("userId", streamerInfo.userId);
        jsonUser.put("slotIndex", streamerInfo.slotIndex);
        jsonUser.put("isVideo", streamerInfo.isVideo);
        jsonUser.put("left", left);
        jsonUser.put("top", top);
        jsonUser.put("width", width);
        jsonUser.put("height", height);
        jsonUser.put("zOrder", zOrder);
        jsonUser.put("mute", streamerInfo.mute);
        jsonInputArray.put(jsonUser);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    liveTranscoding.height = (enableVideoPartMixStream) ? mixHeight : mixHeight;
    liveTranscoding.width = mixWidth;
    // Part-mix sends 60 percent of the bitrate, for example 1700 * 0.6 = 1020 kbps.
    liveTranscoding.videoBitrateKbps = (enableVideoPartMixStream) ? (int) (mixVideoBitrateKbps * 0.6f) : mixVideoBitrateKbps;
    jsonInfo.put("audioChannels", 1);
    jsonInfo.put("audioSampleRate", 48000);
    jsonInfo.put("audioBitrateKbps", 48);
    jsonInfo.put("videoWidth", liveTranscoding.width);
    jsonInfo.put("videoHeight", liveTranscoding.height);
    jsonInfo.put("videoFrameRate", videoFrameRate);
    jsonInfo.put("videoBitrateKbps", liveTranscoding.videoBitrateKbps);
    jsonInfo.put("videoBackgroundUrl", ZORRO_PK_BACKGROUND_IMAGE_URL);
    jsonInfo.put("enableVideoPartMixStream", enableVideoPartMixStream);
    jsonInfo.put("videoEnhance", this.videoEnhance);

    jsonUserData = new JSONExtObject();
    // userdata scenario 2 marks this as the PK layout. Part-mix adds a margin entry of 0.148,
    // since Math.round(148.4375f) is 148 and dividing by 1000.0 gives 0.148.
    jsonUserData.put("scenario", 2);
    if (enableVideoPartMixStream) {
      liveTranscoding.streamScope = new Rect(0, 0, liveTranscoding.width, liveTranscoding.height);
      jsonInfo.put("streamScope", liveTranscoding.streamScope);
      JSONArray paramsArray = new JSONArray();
      try {
        double marginRatio = Math.round(148.4375f) / 1000.0;
        paramsArray.put(marginRatio);
        jsonUserData.put("margin", paramsArray);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    liveTranscoding.userdata = jsonUserData.toString();
    jsonInfo.put("userdata", jsonUserData);

    // The input list is attached only when an engine exists, because the JSON serves only for the
    // log line.
    if (zorroEngine != null) {
      jsonInfo.put("input", jsonInputArray);
      AMSLog.tracker(TAG, "peer", "setPkStreamerInfoList_ZorroPeer", "info=" + jsonInfo.toString());
      zorroEngine.setLiveTranscoding(liveTranscoding);
    }
  }

  /**
   * Lays out a multi-PK mix on a fixed 720x640 canvas. Fewer than two streamers returns early
   * without storing the list, but the bitrate is stored anyway. The rectangles are taken as pixel
   * values with no scaling. userdata scenario 6, the full-canvas streamScope and the 0.148 margin
   * are always set.
   */
  @Override
  public void setMultiPkStreamerInfoList(List<StreamerInfo> streamersInfo, int mixBitrateKbps) {
    AMSLog.tracker(TAG, "peer", "setMultiPkStreamerInfoList_zorroPeer", null);
    this.multiPkMixBitrateKbps = mixBitrateKbps;
    int layout_size = (streamersInfo == null) ? 0 : streamersInfo.size();
    if (layout_size < 2) {
      return;
    }
    this.streamersInfo = streamersInfo;
    int mixWidth = 720;
    int mixHeight = 640;
    int mixVideoBitrateKbps = this.multiPkMixBitrateKbps;
    LiveTranscoding liveTranscoding = new LiveTranscoding(
            1,
            48000,
            48,
            mixWidth,
            mixHeight,
            videoFrameRate,
            mixVideoBitrateKbps,
            videoFrameRate,
            new Rect(0, 0, 0, 0)
    );
    liveTranscoding.videoEnhance = videoEnhance;
    liveTranscoding.withLayout = true;
    liveTranscoding.videoBackgroundUrl = ZORRO_PK_BACKGROUND_IMAGE_URL;
    JSONExtObject jsonInfo = new JSONExtObject();
    JSONExtObject jsonUserData;
    JSONArray jsonInputArray = new JSONArray();
    for (StreamerInfo streamerInfo : streamersInfo) {
      StreamWindowManager.CRectFloat rectInfo = StreamWindowManager.getMultiPkMcuRectByIndex(streamerInfo.slotIndex, layout_size);
      int width = (int) rectInfo.width;
      int height = (int) rectInfo.height;
      int left = (int) rectInfo.left;
      int top = (int) rectInfo.top;
      int zOrder = 0;
      liveTranscoding.addUser(new LiveTranscoding.TranscodingUser(
              streamerInfo.userId,
              streamerInfo.isVideo,
              left,
              top,
              width,
              height,
              zOrder,
              streamerInfo.slotIndex,
              streamerInfo.mute ? 0 : 100
      ));
      JSONExtObject jsonUser = new JSONExtObject();
      try {
        jsonUser.put("userId", streamerInfo.userId);
        jsonUser.put("slotIndex", streamerInfo.slotIndex);
        jsonUser.put("isVideo", streamerInfo.isVideo);
        jsonUser.put("left", left);
        jsonUser.put("top", top);
        jsonUser.put("width", width);
        jsonUser.put("height", height);
        jsonUser.put("zOrder", zOrder);
        jsonUser.put("mute", streamerInfo.mute);
        jsonInputArray.put(jsonUser);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    jsonInfo.put("audioChannels", 1);
    jsonInfo.put("audioSampleRate", 48000);
    jsonInfo.put("audioBitrateKbps", 48);
    jsonInfo.put("videoWidth", liveTranscoding.width);
    jsonInfo.put("videoHeight", liveTranscoding.height);
    jsonInfo.put("videoFrameRate", videoFrameRate);
    jsonInfo.put("videoBitrateKbps", liveTranscoding.videoBitrateKbps);
    jsonInfo.put("videoBackgroundUrl", ZORRO_PK_BACKGROUND_IMAGE_URL);
    jsonInfo.put("enableVideoPartMixStream", enableVideoPartMixStream);
    jsonInfo.put("videoEnhance", this.videoEnhance);

    jsonUserData = new JSONExtObject();
    jsonUserData.put("scenario", 6);
    liveTranscoding.streamScope = new Rect(0, 0, liveTranscoding.width, liveTranscoding.height);
    jsonInfo.put("streamScope", liveTranscoding.streamScope);
    JSONArray paramsArray = new JSONArray();
    try {
      double marginRatio = Math.round(148.4375f) / 1000.0;
      paramsArray.put(marginRatio);
      jsonUserData.put("margin", paramsArray);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    liveTranscoding.userdata = jsonUserData.toString();
    jsonInfo.put("userdata", jsonUserData);

    if (zorroEngine != null) {
      jsonInfo.put("input", jsonInputArray);
      AMSLog.tracker(TAG, "peer", "setMultiPkStreamerInfoList_ZorroPeer", "info=" + jsonInfo.toString());
      zorroEngine.setLiveTranscoding(liveTranscoding);
    }
  }

  /**
   * Lays out a private call on the stored mix canvas with a full-canvas streamScope. Rectangles
   * are used without scaling. Every user gets volume 100, so mute flags do not apply here. A null
   * list makes the loop throw.
   */
  public void setPrivateCallStreamerInfoList(List<StreamerInfo> streamersInfo) {
    AMSLog.tracker(TAG, "peer", "setPrivateCallStreamerInfoList_zorroPeer", "objIsEmpty:" + (streamersInfo == null));
    this.streamersInfo = streamersInfo;
    LiveTranscoding liveTranscoding = new LiveTranscoding(
            1,
            48000,
            48,
            mixWidth,
            mixHeight,
            videoFrameRate,
            mixVideoBitrateKbps,
            videoFrameRate,
            new Rect(0, 0, 0, 0)
    );
    // The constructor got an empty scope; right and bottom are stretched to the canvas size, so
    // the scope covers the whole mix.
    liveTranscoding.streamScope.right = liveTranscoding.width;
    liveTranscoding.streamScope.bottom = liveTranscoding.height;
    liveTranscoding.withLayout = true;
    liveTranscoding.videoBackgroundUrl = enableAudioMixStream ? null : ZORRO_PRIVATE_CALL_IMAGE_URL;
    JSONExtObject jsonInfo = new JSONExtObject();
    JSONArray jsonInputArray = new JSONArray();
    jsonInfo.put("audioChannels", liveTranscoding.audioChannels);
    jsonInfo.put("audioSampleRate", liveTranscoding.audioSampleRate);
    jsonInfo.put("audioBitrateKbps", liveTranscoding.audioBitrateKbps);
    jsonInfo.put("videoWidth", liveTranscoding.width);
    jsonInfo.put("videoHeight", liveTranscoding.height);
    jsonInfo.put("videoFrameRate", liveTranscoding.videoFramerate);
    jsonInfo.put("videoBitrateKbps", liveTranscoding.videoBitrateKbps);
    jsonInfo.put("videoBackgroundUrl", liveTranscoding.videoBackgroundUrl);

    for (StreamerInfo streamerInfo : streamersInfo) {
      StreamWindowManager.CRect rectInfo = StreamWindowManager.getPrivateCallStreamRectByIndex(streamerInfo.slotIndex);
      int width = rectInfo.width;
      int height = rectInfo.height;
      int left = rectInfo.left;
      int top = rectInfo.top;
      int zOrder = 0;

      liveTranscoding.addUser(new LiveTranscoding.TranscodingUser(
              streamerInfo.userId,
              streamerInfo.isVideo,
              left,
              top,
              width,
              height,
              zOrder,
              streamerInfo.slotIndex,
              100
      ));

      JSONExtObject jsonUser = new JSONExtObject();
      try {
        jsonUser.put("userId", streamerInfo.userId);
        jsonUser.put("slotIndex", streamerInfo.slotIndex);
        jsonUser.put("isVideo", streamerInfo.isVideo);
        jsonUser.put("left", left);
        jsonUser.put("top", top);
        jsonUser.put("width", width);
        jsonUser.put("height", height);
        jsonUser.put("zOrder", zOrder);
        jsonInputArray.put(jsonUser);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // Logged as text, for example "[0 0 640 480]", and not sent to the engine.
    jsonInfo.put("streamScopeTop", "[" + liveTranscoding.streamScope.left
            + " " + liveTranscoding.streamScope.top + " " + liveTranscoding.streamScope.right + " " + liveTranscoding.streamScope.bottom + "]");

    if (zorroEngine != null) {
      jsonInfo.put("input", jsonInputArray);
      AMSLog.tracker(TAG, "peer", "setPrivateCallStreamerInfoList_ZorroPeer", "info:" + jsonInfo);
      zorroEngine.setLiveTranscoding(liveTranscoding);
    }
  }

  /**
   * Sets the mute flag on the stored StreamerInfo objects for uid, then rebuilds only the PK or
   * multi-PK layout, which turn muted users to volume 0. In normal mode the flag is kept but no
   * rebuild happens.
   */
  public void setPkMuteRemoteAudio(String uid, boolean mute) {
    if (this.streamersInfo != null) {
      for (StreamerInfo streamerInfo : this.streamersInfo) {
        if (streamerInfo.userId.equals(uid)) {
          streamerInfo.mute = mute;
        }
      }

      if (isPkStart) {
        setPkStreamerInfoList(this.streamersInfo);
      } else if (isMultiPkStart) {
        setMultiPkStreamerInfoList(this.streamersInfo, multiPkMixBitrateKbps);
      }
    }
  }

  /**
   * File type code sent with debug.upload_dir for video dumps.
   */
  private static final int UPLOAD_DIR_FILE_VIDEO = 0;

  /**
   * Pushes one encoded H.264 frame to the engine. Format 42 is handled as a key frame: the SEI
   * helper can insert side info, the sequence header is prepended, and a dump may save the frame.
   * The outgoing data rate is measured before the engine check, so it still updates without an
   * engine.
   */
  @Override
  public void sendVideoFrame(ByteBuffer data, int format, long timestamp100ns, long extraTimeStamp100ns, int encType) {
    AMSLog.vi(TAG, "sendVideoFrame frameType:" + format + " timestamp100Ns:" + timestamp100ns + "extraTs:" + extraTimeStamp100ns + " data:" + data + " zorroEngine:" + zorroEngine + " data.remaining:" + data.remaining());
    if (keyFrameData == null) return;
    if (videoSideInfoFrameData == null) return;
    // A window opens on the first frame after each reset. Once more than 1000 ms have passed,
    // bytes * 8 is divided by the elapsed milliseconds, for example 150,000 bytes over 1,200 ms
    // gives 1000.
    if (lastVideoFrameMs == 0) {
      lastVideoFrameMs = System.currentTimeMillis();
    }
    long intervalMs = System.currentTimeMillis() - lastVideoFrameMs;
    videoFrameTotalBytes += data.remaining();
    if (intervalMs > INTERNAL_MS) {
      int bitrateBps = (int) ((videoFrameTotalBytes * 8) / intervalMs);
      lastVideoFrameMs = 0;
      videoFrameTotalBytes = 0;
      videoDataBitrateBps = bitrateBps;
    }

    if (zorroEngine == null) return;

    int size = data.remaining();
    // An empty frame is logged and dropped before any buffer work.
    if (size == 0) {
      Log.e(TAG, "sendVideoFrame_ZorroPeer size: 0, limit: " + data.limit());
      return;
    }
    // For key frames the helper is told how many bytes the sequence header will need.
    // setH264SpsPps must have been called before the first format 42 frame, because its length is
    // read here.
    int extra_size = (format == 42) ? videoSeqHeader.length : 0;
    if (videoSideInfoHelper != null) {
      // The helper may return a different buffer, built in videoSideInfoFrameData, that carries
      // the side info.
      data = videoSideInfoHelper.onVideoFrameV2(extra_size, data, videoSideInfoFrameData, format == 42, timestamp100ns);
    }
    // Encoder type 0 or 1 passes through unchanged; anything else becomes -1.
    int encTypeZoo = 0;
    switch (encType) {
      case 0:
        encTypeZoo = 0;
        break;
      case 1:
        encTypeZoo = 1;
        break;
      default:
        encTypeZoo = -1;
        break;
    }
    if (format == 42) {
      // If the size is unchanged, the header and frame are copied into keyFrameData. Otherwise the
      // header is written at the helper buffer's current position, into the room requested through
      // extra_size, and the buffer is rewound to 0.
      if (data.remaining() == size) {
        keyFrameData.clear();
        keyFrameData.put(videoSeqHeader);
        keyFrameData.put(data);
        keyFrameData.flip();
        data = keyFrameData;
      } else {
        data.put(videoSeqHeader);
        data.position(0);
      }

      // During a dump the target bitrate is forced once per session: the listener gets target kbps
      // * 1000, and forcing is enabled 1500 ms later. The once flag also stops engine rate
      // requests from being forwarded until the dump finishes.
      if (VideoDumpManager.getInstance().getEnableDump()
              && !startForceTargetVideoBitrateOnce
              && VideoDumpManager.getInstance().getTargetVideoBitrateKbps() > 0) {
        startForceTargetVideoBitrateOnce = true;
        int targetKbps = VideoDumpManager.getInstance().getTargetVideoBitrateKbps();
        AMSLog.vi(TAG, "Dump video targetBitrate:" + targetKbps
                + " videoExpectFps:" + videoExpectFps);
        if (peerLiveStreamerListener != null) {
          peerLiveStreamerListener.onVideoEncodingParameterSet(targetKbps * 1000, videoExpectFps > 0 ? videoExpectFps : 15, -1, -1);
        }
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            VideoDumpManager.getInstance().enableForceTargetVideoBitrate(true);
          }
        }, 1500);
      }
      // Saves one key frame for an encode dump. Timestamps are in 100 ns units, so dividing by
      // 10000 gives milliseconds: 123450000 becomes 12345, for a file such as
      // 640_480_12345_encode.h264.
      if (VideoDumpManager.getInstance().isStartDump()
              && VideoDumpManager.getInstance().getLiveEncodeType() == 1
              && VideoDumpManager.getInstance().isNeedDumpEncodeFile()) {
        String dirPath = VideoDumpManager.getVideoDirPath();
        String fileName = dirPath + File.separator + streamWidth + "_" + streamHeight + "_" + timestamp100ns / 10000 + "_encode" + ".h264";
        File encodeFile = new File(fileName);
        try (FileOutputStream outputStream = new FileOutputStream(encodeFile)) {
          // copy the readable bytes, the frame buffer may be direct and have no backing array
          ByteBuffer dumpData = data.duplicate();
          byte[] dumpBytes = new byte[dumpData.remaining()];
          dumpData.get(dumpBytes);
          outputStream.write(dumpBytes);
        } catch (Exception e) {
          e.printStackTrace();
        }
        VideoDumpManager.getInstance().encodeFileName = fileName;
        VideoDumpManager.getInstance().encodeImageTimestamp = timestamp100ns / 10000;
        VideoDumpManager.getInstance().setNeedDumpEncodeFile(false);
        VideoDumpManager.getInstance().setEncType(encType);
        VideoDumpManager.getInstance().updateDumpFinishStatus();
      }

      // Third argument 0 marks a key frame and 1 any other frame; the timestamp goes in
      // milliseconds.
      zorroEngine.pushExternalVideoFrame(new ZorroVideoFrame(data, 0, 0, timestamp100ns / 10000, encTypeZoo));
    } else {
      zorroEngine.pushExternalVideoFrame(new ZorroVideoFrame(data, 0, 1, timestamp100ns / 10000, encTypeZoo));
    }
  }

  /**
   * Stores the reference; callers must not change the array while frames are being sent.
   */
  public void setH264SpsPps(byte[] sps) {
    videoSeqHeader = sps;
  }

  @Override
  public String getPushUrl() {
    return pushURL;
  }

  /**
   * Builds the normal live mix. Each streamer's slot rectangle is scaled from a reference space
   * (352x640, or grid references in scenario 5). Slot 10 or 11 switches to split-screen, and
   * part-mix split-screen fixes a 720x1280 canvas at 1700 kbps. Backgrounds follow the grid or
   * split slots. userdata and streamScope are then set by scenario and the local slot.
   */
  public void setStreamerInfoList(List<StreamerInfo> streamersInfo) {
    this.streamersInfo = streamersInfo;
    AMSLog.i(TAG, "setStreamerInfoList size:" + streamersInfo.size());
    int mixWidth = this.mixWidth;
    int mixHeight = this.mixHeight;

    int mixVideoBitrateKbps = this.mixVideoBitrateKbps;
    LiveTranscoding liveTranscoding = new LiveTranscoding(1,
            48000,
            48,
            mixWidth,
            mixHeight,
            videoFrameRate,
            mixVideoBitrateKbps,
            videoFrameRate,
            new Rect(0, 0, 0, 0));
    liveTranscoding.videoEnhance = videoEnhance;
    liveTranscoding.withLayout = true;
    // Sound levels are mixed in when there is more than one streamer, or always in scenario 5.
    liveTranscoding.withSoundLevel = (streamersInfo.size() > 1 || scenario == 5);
    JSONExtObject jsonInfo = new JSONExtObject();
    JSONArray jsonInputArray = new JSONArray();
    float scaleWidth = mixWidth * 1f / 352;
    float scaleHeight = mixHeight * 1f / 640;
    boolean splitScreenConnect = false;
    int connectHeight = 0;

    int linkType = -1;

    // The local slot, not each streamer's, chooses the reference for every user: 544 wide for
    // slots 900-908 and 600-605, 720 wide for 1200-1211, with heights from StreamWindowManager.
    if (scenario == 5) {
      if ((slotIndex >= 900 && slotIndex <= 908) || (slotIndex >= 600 && slotIndex <= 605)) {
        scaleWidth = mixWidth * 1f / 544;
        scaleHeight = mixHeight * 1f / StreamWindowManager.getMcuGridHeight(enableVideoPartMixStream);
      } else if (slotIndex >= 1200 && slotIndex <= 1211) {
        scaleWidth = mixWidth * 1f / 720;
        scaleHeight = mixHeight * 1f / StreamWindowManager.getMcuGrid12Height(enableVideoPartMixStream);
      }
    }

    boolean leftHasExist = false;
    for (int i = 0; i < streamersInfo.size(); i += 1) {
      StreamerInfo streamerInfo = streamersInfo.get(i);
      StreamWindowManager.CRect rectInfo = StreamWindowManager.getStreamRectByIndex(streamerInfo.slotIndex, enableVideoPartMixStream);
      // Once a slot 10 or 11 is seen, split mode stays on for the rest of the loop, while
      // streamers before it keep the scale used so far. Slots 0 or 1 only mark that the left
      // position is occupied.
      if ((streamerInfo.slotIndex == 10 || streamerInfo.slotIndex == 11)) {
        liveTranscoding.videoBackgroundUrl = (enableVideoPartMixStream) ? ZORRO_SPLIT_PART_MIX_STREAM_IMAGE_URL : ZORRO_SPLIT_BACKGROUND_IMAGE_URL;
        splitScreenConnect = true;
      } else if (streamerInfo.slotIndex == 0 || streamerInfo.slotIndex == 1) {
        leftHasExist = true;
      } else if (streamerInfo.slotIndex == 900) {
        liveTranscoding.videoBackgroundUrl = enableVideoPartMixStream ? ZORRO_LIVE_GRID_9_IMAGE_URL : ZORRO_LIVE_GRID_9_BACKGROUND_IMAGE_URL;
      } else if (streamerInfo.slotIndex == 600) {
        liveTranscoding.videoBackgroundUrl = enableVideoPartMixStream ? ZORRO_LIVE_GRID_6_IMAGE_URL : ZORRO_LIVE_GRID_6_BACKGROUND_IMAGE_URL;
      } else if (streamerInfo.slotIndex == 1200) {
        liveTranscoding.videoBackgroundUrl = enableVideoPartMixStream ? ZORRO_LIVE_GRID_12_IMAGE_URL : ZORRO_LIVE_GRID_12_BACKGROUND_IMAGE_URL;
      }
      // A slot of -1 is drawn at z-order 0 and any other slot at 1.
      int zOrder = streamerInfo.slotIndex == -1 ? 0 : 1;
      // Part-mix split mode rescales from 352x640 to 720x1280. The height is fixed at 518 (720 /
      // 1.3913044 gives 517, rounded up to even), and that height is also kept as connectHeight
      // for the output.
      if (enableVideoPartMixStream && splitScreenConnect) {
        scaleWidth = (720 * 1f) / (352);
        scaleHeight = (1280 * 1f) / (640);
        rectInfo.height = (int) (720 / 1.3913044f);
        rectInfo.height = (rectInfo.height % 2 == 0) ? rectInfo.height : rectInfo.height + 1;
        mixHeight = 1280;
        mixVideoBitrateKbps = 1700;
        mixWidth = 720;
      } else {
        rectInfo.height = (int) (rectInfo.height * scaleHeight);
      }

      if (splitScreenConnect) {
        connectHeight = rectInfo.height;
      }
      // The rectangle from StreamWindowManager is scaled in place. For example, with a 720 canvas
      // and the 352 reference, a width of 176 becomes 360.
      rectInfo.width = (int) (rectInfo.width * scaleWidth);
      rectInfo.left = (int) (rectInfo.left * scaleWidth);
      rectInfo.top = (int) (rectInfo.top * scaleHeight);

      liveTranscoding.addUser(new LiveTranscoding.TranscodingUser(
              streamerInfo.userId,
              streamerInfo.isVideo,
              rectInfo.left,
              rectInfo.top,
              rectInfo.width,
              rectInfo.height,
              zOrder,
              streamerInfo.slotIndex,
              100
      ));

      JSONExtObject jsonUser = new JSONExtObject();
      try {
        jsonUser.put("userId", streamerInfo.userId);
        jsonUser.put("slotIndex", streamerInfo.slotIndex);
        jsonUser.put("isVideo", streamerInfo.isVideo);
        jsonUser.put("left", rectInfo.left);
        jsonUser.put("top", rectInfo.top);
        jsonUser.put("width", rectInfo.width);
        jsonUser.put("height", rectInfo.height);
        jsonUser.put("zOrder", zOrder);
        jsonInputArray.put(jsonUser);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // Part-mix split-screen uses the connected height, for example 518, at 60 percent bitrate
    // (1700 becomes 1020). Everything else uses the canvas height and the full bitrate.
    liveTranscoding.height = ((enableVideoPartMixStream && splitScreenConnect) ? connectHeight : mixHeight);
    liveTranscoding.width = mixWidth;
    liveTranscoding.videoBitrateKbps = ((enableVideoPartMixStream && splitScreenConnect) ? (int) (mixVideoBitrateKbps * 0.6f) : mixVideoBitrateKbps);
    jsonInfo.put("audioChannels", 1);
    jsonInfo.put("audioSampleRate", 48000);
    jsonInfo.put("audioBitrateKbps", 48);
    jsonInfo.put("videoWidth", liveTranscoding.width);
    jsonInfo.put("videoHeight", liveTranscoding.height);
    jsonInfo.put("videoFrameRate", videoFrameRate);
    jsonInfo.put("videoBitrateKbps", liveTranscoding.videoBitrateKbps);
    jsonInfo.put("videoBackgroundUrl", liveTranscoding.videoBackgroundUrl);
    jsonInfo.put("enableVideoPartMixStream", enableVideoPartMixStream);
    jsonInfo.put("isSplitConnect", splitScreenConnect);
    jsonInfo.put("withSoundLevel", liveTranscoding.withSoundLevel);
    jsonInfo.put("videoEnhance", liveTranscoding.videoEnhance);

    JSONExtObject jsonUserData = new JSONExtObject();
    // In scenario 1 the link type is 4 for split-screen, 3 when slot 0 or 1 is present, and 1
    // otherwise. Scenario 5 always sends 5, and other scenarios send no scenario key.
    if (scenario == 1) {
      int chatLinkType = -1;
      if (splitScreenConnect) {
        chatLinkType = 4;
      } else if (leftHasExist) {
        chatLinkType = 3;
      } else {
        chatLinkType = 1;
      }
      jsonUserData.put("scenario", chatLinkType);
    } else if (scenario == 5) {
      linkType = 5;
      jsonUserData.put("scenario", linkType);
    }

    // A streamScope and margin are set only for scenario 5 or part-mix split-screen. 9 and 6 grids
    // use height equal to the width plus the top margin (no margin in part-mix). 12 grids use
    // three quarters of the width, for example 720 gives 540. Split-screen uses the full height
    // with a 0.148 margin.
    if (scenario == 5 ||
            (enableVideoPartMixStream && splitScreenConnect)) {
      int margin = 0;
      int height = 0;
      double mcuTop = -1;
      try {
        JSONArray jsonArray = new JSONArray();
        if ((slotIndex >= 900 && slotIndex <= 908) || (slotIndex >= 600 && slotIndex <= 605)) {
          margin = (int) (enableVideoPartMixStream ? 0 : StreamWindowManager.MCU_GRID_TOP);
          height = enableVideoPartMixStream ? mixWidth : mixWidth + margin;
          // The ratio is rounded to three decimals; 0.12345 would become 0.123.
          mcuTop = Math.round(StreamWindowManager.MCU_GRID_TOP_RATIO * 1000.0f) / 1000.0;
        } else if (slotIndex >= 1200 && slotIndex <= 1211) {
          margin = (int) (enableVideoPartMixStream ? 0 : StreamWindowManager.MCU_GRID_12_TOP);
          height = enableVideoPartMixStream ? mixWidth / 4 * 3 : mixWidth / 4 * 3 + margin;
          mcuTop = Math.round(StreamWindowManager.MCU_GRID_12_TOP_RATIO * 1000.0f) / 1000.0;
        } else if (splitScreenConnect) {
          margin = 0;
          height = liveTranscoding.height;
          mcuTop = Math.round(148.4375f) / 1000.0;
        } else {
          margin = -1;
          height = -1;
          mcuTop = -1;
        }

        // When no case matches, the -1 sentinels leave the scope and margin out.
        if (margin != -1 && height != -1 && mcuTop != -1) {
          liveTranscoding.streamScope = new Rect(0, margin, mixWidth, height);
          jsonArray.put(mcuTop);
          jsonUserData.put("margin", jsonArray);
          jsonInfo.put("streamScope", liveTranscoding.streamScope);
        }
      } catch (JSONException e) {
        AMSLog.i(TAG, "setStreamerInfoList_JSONException" + e.getMessage());
      }
    }

    // userdata can be an empty object "{}" when the scenario is neither 1 nor 5.
    liveTranscoding.userdata = jsonUserData.toString();
    jsonInfo.put("userdata", jsonUserData);
    if (zorroEngine != null) {
      jsonInfo.put("input", jsonInputArray);
      AMSLog.tracker(TAG, "peer", "setStreamerInfoList_ZorroPeer", "info=" + jsonInfo.toString());
      zorroEngine.setLiveTranscoding(liveTranscoding);
    }
  }

  /**
   * Live scenarios get a video SEI helper for this user and others get an audio side-info helper.
   * Filters added later attach to whichever exists, so this must run before enableTimeSync,
   * enterBackground or the accompany methods.
   */
  public void initSeiFilter() {
    AMSLog.tracker(TAG, "peer", "initSeiFilter_ZorroPeer", null);
    if (isScenarioLive()) {
      videoSideInfoHelper = new VideoSideInfoHelper(VideoSideInfoHelper.SEI_UUID.SM, userId);
    } else {
      audioSideInfoHelper = new AudioSideInfoHelper();
    }
  }

  /**
   * The background filter is created once and attached only if the video helper exists at that
   * moment; after that each call just updates its state.
   */
  public void enterBackground(boolean enter) {
    if (sideInfoBackground == null) {
      sideInfoBackground = new MediaSideInfoBackground();
      if (videoSideInfoHelper != null) {
        videoSideInfoHelper.add(sideInfoBackground);
      }
    }
    sideInfoBackground.enterBackground(enter);
  }

  /**
   * The accompany filter is created once and attached to both helpers, if they exist, so one state
   * feeds video SEI in live and audio side info elsewhere.
   */
  private void startLyricFilter() {
    if (sideInfoAccompany == null) {
      sideInfoAccompany = new MediaSideInfoAccompany();
      if (videoSideInfoHelper != null) {
        videoSideInfoHelper.add(sideInfoAccompany);
      }
      if (audioSideInfoHelper != null) {
        audioSideInfoHelper.add(sideInfoAccompany);
      }
    }
  }

  private boolean isScenarioLive() {
    return scenario == 1 || scenario == 5;
  }

  /**
   * Appends a fixed "to" query parameter to each non-empty push URL and stops after the third URL,
   * so five infos give three URLs. The engine is called even if the list ends up empty.
   */
  @Override
  public void addPublishInfo(ArrayList<RtnPublishInfo> publishInfoList) {
    AMSLog.tracker(TAG, "peer", "addPublishInfo_ZorroPeer", "infoList:" + publishInfoList);
    if (zorroEngine != null) {
      ArrayList<String> urls = new ArrayList<>();
      for (RtnPublishInfo info : publishInfoList) {
        if (info == null || info.pushUrl == null || info.pushUrl.isEmpty()) {
          continue;
        }
        Uri.Builder builder = Uri.parse(info.pushUrl).buildUpon();
        builder.appendQueryParameter("to", "zego");
        urls.add(builder.toString());
        if (urls.size() > 2) {
          break;
        }
      }
      zorroEngine.addPublishStreamUrl(urls, transcode);
    }
  }

  /**
   * Builds the URLs exactly as addPublishInfo does, so the removed strings match the ones
   * registered.
   */
  @Override
  public void removePublishInfo(ArrayList<RtnPublishInfo> publishInfoList) {
    AMSLog.tracker(TAG, "peer", "removePublishInfo_ZorroPeer", "infoList:" + publishInfoList);
    if (zorroEngine != null) {
      ArrayList<String> urls = new ArrayList<>();
      for (RtnPublishInfo info : publishInfoList) {
        if (info == null || info.pushUrl == null || info.pushUrl.isEmpty()) {
          continue;
        }
        Uri.Builder builder = Uri.parse(info.pushUrl).buildUpon();
        builder.appendQueryParameter("to", "zego");
        urls.add(builder.toString());
        if (urls.size() > 2) {
          break;
        }
      }
      zorroEngine.removePublishStreamUrl(urls);
    }
  }

  /**
   * Receives engine events on the engine's thread. Most handlers pass their work to runOnUi before
   * touching shared fields or listeners; a few forward directly.
   */
  private class ZorroObserver extends IRtcEngineObserver {
    /**
     * checkVolumeLastTime limits the volume summary log to once every 5 seconds; inf is a reused
     * buffer cleared after each report.
     */
    private long checkVolumeLastTime = 0;
    private StringBuilder inf = new StringBuilder();

    /**
     * Marks the join as successful. A one-shot Timer checks 30 ms later whether any user has
     * joined, and if not reports a first remote audio frame with a null uid. Only the first join
     * with a listener triggers onLiveStart, and an anchor with RTN enabled also registers those
     * publish URLs at that point.
     */
    @Override
    public void onJoinChannelSuccess(String channel, String uid, int elapsed) {
      AMSLog.tracker(TAG, "peer", "onJoinChannelSuccess_ZorroPeer", "objIsEmpty=" + (zorroEngine == null));
      if (zorroEngine == null) {
        return;
      }
      final long joinChannelMs = System.currentTimeMillis();
      final Timer checkUserJoinedTimer = new Timer();
      checkUserJoinedTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          // The task cancels its own Timer so the Timer's thread ends after this single run.
          checkUserJoinedTimer.cancel();
          final long currentTimeMs = System.currentTimeMillis();
          long diff = currentTimeMs - joinChannelMs;
          AMSLog.i(TAG, "onJoinChannelSuccess checkUserJoined diff:" + diff);
          if (!hasUserJoined.get()) {
            AMSLog.e(TAG, "onJoinChannelSuccess userEmpty");
            runOnUi(() -> {
              if (peerLiveStreamerListener != null) {
                peerLiveStreamerListener.onFirstRemoteAudioFrameReceived(null, currentTimeMs);
              }
            });
          }
        }
      }, 30);
      isEnterRoomSuccess = true;
      runOnUi(() -> {
        if (peerLiveStreamerListener != null && zorroEngine != null && !isLiveStarted) {
          isLiveStarted = true;
          if (role == 0 && rtnEnable && rtnPushUrlList != null && !rtnPushUrlList.isEmpty()) {
            rtnPushInfoList = AMSRtnUtils.pushUrlsToPublishInfoList(rtnPushUrlList);
            addPublishInfo(rtnPushInfoList);
          }
          peerLiveStreamerListener.onLiveStart("zorro", "", "");
        }
      });
    }

    @Override
    public void onLeaveChannel() {
      AMSLog.tracker(TAG, "peer", "onLeaveChannel_ZorroPeer", "objIsEmpty=" + (peerLiveStreamerListener == null));
    }

    /**
     * The flag is set on the callback thread before the post, so the join check's Timer can see it
     * at once. During PK or multi-PK, joins are not forwarded. Non-live scenarios, or extra info
     * that fails to parse, report no video and slot -2, and a user in another channel is reported
     * as a multi-room streamer.
     */
    @Override
    public void onUserJoined(final String uid, final String channel, final int elapsed, final String extraInfo) {
      hasUserJoined.set(true);
      runOnUi(() -> {
        AMSLog.tracker(TAG, "peer", "onUserJoined_ZorroPeer", "uid:" + uid + " channel:" + channel + " enterRoomId:" + roomId + " extraInfo:" + extraInfo + " isPkStart:" + isPkStart + " isChatPkStart:" + isChatPkStart + " isMultiPkStart:" + isMultiPkStart);
        if (!isPkStart && !isMultiPkStart) {
          if (peerLiveStreamerListener != null) {
            boolean isVideo = false;
            int slotIndex = -2;
            if (scenario == 1 || scenario == 5) {
              try {
                JSONExtObject jsonResult = new JSONExtObject(extraInfo);
                isVideo = jsonResult.getBooleanExt("isVideo");
                slotIndex = jsonResult.getIntegerExt("slotIndex");
              } catch (JSONException e) {
                e.printStackTrace();
              }
            }

            if (roomId.equals(channel)) {
              peerLiveStreamerListener.onStreamerConnected(uid, isVideo, slotIndex);
            } else {
              peerLiveStreamerListener.onMultiRoomStreamerConnected(channel, uid, extraInfo);
            }
          }
        }
      });
    }

    /**
     * The rendered-frame record is dropped even during PK, so a returning user must render again
     * before startMultiPk replays it. Outside PK, the listener hears of disconnects from this room
     * or another channel separately.
     */
    @Override
    public void onUserOffline(final String uid, final String channel) {
      runOnUi(() -> {
        AMSLog.tracker(TAG, "peer", "onUserOffline_ZorroPeer", "uid:" + uid + " channel:" + channel + " enterRoomId:" + roomId + " isPkStart=" + isPkStart + " isChatPkStart:" + isChatPkStart + " isMultiPkStart:" + isMultiPkStart);
        firstRemoteVideoFrameRenderedMap.remove(uid);
        if (isPkStart || isMultiPkStart) {
          return;
        }

        if (peerLiveStreamerListener != null) {
          if (zorroEngine != null) {
            if (!roomId.equals(channel)) {
              peerLiveStreamerListener.onMultiRoomStreamerDisconnected(channel, uid);
            } else {
              peerLiveStreamerListener.onStreamerDisconnected(uid);
            }
          }
        }
      });
    }

    /**
     * The time is taken on the callback thread, so the reported time does not include the wait
     * before runOnUi runs.
     */
    @Override
    public void onFirstRemoteAudioFrame(final String uid) {
      final long timeMs = System.currentTimeMillis();
      runOnUi(() -> {
        AMSLog.tracker(
                TAG,
                "peer",
                "onFirstRemoteAudioFrame_ZorroPeer",
                "uid=" + uid + " timeMs:" + timeMs);
        if (peerLiveStreamerListener != null) {
          if (zorroEngine != null) {
            peerLiveStreamerListener.onFirstRemoteAudioFrameReceived(uid, timeMs);
          }
        }
      });
    }

    @Override
    public void onFirstRemoteVideoFrame(String uid) {
      runOnUi(() -> {
        AMSLog.tracker(TAG, "peer", "onFirstRemoteVideoFrame_ZorroPeer", "uid=" + uid);
        if (peerLiveStreamerListener != null) {
          if (zorroEngine != null) {
            peerLiveStreamerListener.onFirstRemoteVideoFrameReceived(uid);
          }
        }
      });
    }

    /**
     * Records the uid before forwarding, so startMultiPk can replay the event when this render
     * happens before the uid joins the multi-PK.
     */
    @Override
    public void onFirstRemoteVideoFrameRendered(String uid) {
      runOnUi(() -> {
        AMSLog.tracker(TAG, "peer", "onFirstRemoteVideoFrameRendered_ZorroPeer", "uid=" + uid);
        firstRemoteVideoFrameRenderedMap.put(uid, uid);
        if (peerLiveStreamerListener != null) {
          if (zorroEngine != null) {
            peerLiveStreamerListener.onFirstRemoteVideoFrameRendered(uid);
          }
        }
      });
    }

    /**
     * Only levels above 1000 with a uid count as speaking, and only true events are sent; quiet
     * speakers get no callback. All levels are also gathered into a summary that is logged at most
     * every 5 seconds.
     */
    @Override
    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers) {
      runOnUi(() -> {
        if (peerLiveStreamerListener != null) {
          AudioVolumeInfo volumeInfo;
          for (int i = 0; i < speakers.length; i++) {
            volumeInfo = speakers[i];
            String uid = volumeInfo.uid;
            int level = volumeInfo.level;
            if (i != 0) {
              inf.append(" ");
            }
            inf.append("userId:").append(uid).append(" level:").append(level);
            if (level > 1000 && !TextUtils.isEmpty(uid)) {
              peerLiveStreamerListener.onUserSpeakingIndication(uid, true, level);
            }
          }

          long curTime = System.currentTimeMillis();
          if (curTime - checkVolumeLastTime > 5000
                  && !"".equals(inf.toString())) {
            AMSLog.tracker(TAG, 2, "party", "onAudioVolumeIndication_ZorroPeer", inf.toString());
            checkVolumeLastTime = curTime;
          }
          inf.setLength(0);
        }
      });
    }

    /**
     * Forwards local and remote audio and video quality. Remote audio is reported with this peer's
     * own audioCodec and zeros for two unmeasured values. Local video adds the stream size, the
     * measured data rate and the engine's expected bitrate and fps.
     */
    @Override
    public void onRtcStats(final RtcStats stats) {
      runOnUi(new Runnable() {
        @Override
        public void run() {
          if (peerLiveStreamerListener != null) {
            if (stats.localAudioStats != null) {
              peerLiveStreamerListener.onLocalAudioQuality(stats.localAudioStats.sentBitrateKbps, stats.localAudioStats.packetLossRate, stats.localAudioStats.rttMs);
            }
            if (stats.localVideoStats != null) {
              VideoDumpManager.getInstance().setCurrentVideoBitrateKbps(stats.localVideoStats.sentBitrateKbps);
              peerLiveStreamerListener.onLocalVideoQuality(ZorroPeer.this.streamWidth, ZorroPeer.this.streamHeight,
                      stats.localVideoStats.sentBitrateKbps, stats.localVideoStats.packetLossRate,
                      stats.localVideoStats.sentFrameRate, videoDataBitrateBps,
                      ZorroPeer.this.videoExpectBitrateKbps, ZorroPeer.this.videoExpectFps, -1);
            }
            if (stats.remoteAudioStats != null) {
              for (RemoteAudioStats remoteAudioStats : stats.remoteAudioStats) {
                peerLiveStreamerListener.onRemoteAudioQuality(remoteAudioStats.uid, audioCodec,
                        remoteAudioStats.receivedBitrateKbps, remoteAudioStats.audioLossRate,
                        0, 0,
                        remoteAudioStats.e2eDelayMs, (int) remoteAudioStats.totalFrozenTimeMs,
                        remoteAudioStats.frozenRate, remoteAudioStats.frozenCount);
              }
            }

            if (stats.remoteVideoStats != null) {
              for (RemoteVideoStats remoteVideoStats : stats.remoteVideoStats) {
                peerLiveStreamerListener.onRemoteVideoQuality(remoteVideoStats.uid,
                        remoteVideoStats.receivedBitrateKbps, remoteVideoStats.packetLossRate,
                        remoteVideoStats.decoderOutputFrameRate,
                        (int) remoteVideoStats.totalFrozenTimeMs,
                        remoteVideoStats.frozenRate, remoteVideoStats.frozenCount,
                        remoteVideoStats.e2eDelayMs);
              }
            }
          }
        }
      });
    }

    /**
     * Engine error 19 is dropped unless this peer is a live anchor. Errors 16 and 17 become chat
     * PK error 107, and 14 and 15 become PK errors 3002 and 15. Everything else goes through
     * convertZorroErrorCode, for example 10 becomes 3004. Nothing is reported without an engine.
     */
    @Override
    public void onError(final int error, final String msg) {
      runOnUi(() -> {
        AMSLog.tracker(TAG, 5, "peer", "onError_ZorroPeer", new HashMap<String, Object>() {{
          put("error", error);
          put("text", msg);
        }});
        if (zorroEngine != null) {
          if (error == 19
                  && (scenario != 5 && scenario != 1
                  || role != 0)) {
            // ignored unless a live speaker
          } else if (error == 16 || error == 17) {
            if (peerChatPkStateListener != null) {
              peerChatPkStateListener.onPkError(107, pkChatRoomId,
                      "onChatRoomPkError");
            }
          } else if (error == 14
                  || error == 15) {
            int errorCode = 15;
            if (error == 14) {
              errorCode = 3002;
            }
            AMSLog.tracker(TAG, "peer", "startPkFailed_ZorroPeer", "error="
                    + error + ", objIsEmpty=" + (peerLivePkStateListener == null));
            if (peerLivePkStateListener != null) {
              peerLivePkStateListener.onPkError(
                      errorCode, remotePkUid, "onAnchorEnter");
            }
          } else if (peerLiveStreamerListener != null) {
            int errorCode = convertZorroErrorCode(error);
            peerLiveStreamerListener.onError(errorCode, userId);
          }
        }
      });
    }


    /**
     * Forwarded at once on the callback thread, with no post.
     */
    @Override
    public void onVideoKeyFrameRequest() {
      if (peerLiveStreamerListener != null) {
        peerLiveStreamerListener.onVideoKeyFrameRequest();
      }
    }

    /**
     * Clamps the requested fps to the range from the minimum up to videoFrameRate; with 15 fps and
     * a 60 percent floor, 5 becomes 9 and 20 becomes 15. The values are always stored, but the
     * listener hears of them only while no dump is forcing the bitrate.
     */
    @Override
    public void onVideoEncodingRateSet(int bitrateKbps, int fps) {
      int minFps = videoFrameRate * frameRateMinPercent / 100;
      fps = (fps < minFps) ? minFps : fps;
      if (fps > videoFrameRate) {
        fps = videoFrameRate;
      }

      ZorroPeer.this.videoExpectBitrateKbps = bitrateKbps;
      ZorroPeer.this.videoExpectFps = fps;
      if (peerLiveStreamerListener != null) {
        if (!startForceTargetVideoBitrateOnce) {
          peerLiveStreamerListener.onVideoEncodingParameterSet(bitrateKbps * 1000, fps, -1, -1);
        }
      }
    }

    /**
     * Object key 1 carries the remote streamer's status flag, reported with the SEI time; other
     * keys are ignored. This runs on the callback thread.
     */
    @Override
    public void onVideoSEIData(int msg_type, byte[] msgData) {
      VideoSideInfoHelper.SEIObjects objects = VideoSideInfoHelper.parseObject(VideoSideInfoHelper.parse(msg_type, msgData));
      if (objects != null) {
        for (Map.Entry<Integer, Object> entry : objects.objects) {
          if (entry.getKey() == 1) {
            if (peerLiveStreamerListener != null) {
              peerLiveStreamerListener.onStreamerStatus((Boolean) entry.getValue(), objects.time);
            }
          }
        }
      }
    }

    /**
     * Only object key 2, accompany info, is handled; other keys are ignored.
     */
    @Override
    public void onMediaSideInfo(String userId, byte[] msgData) {
      AudioSideInfoHelper.SideRecvInfo data = AudioSideInfoHelper.parse(userId, msgData);
      if (data != null) {
        for (Map.Entry<Integer, Object> entry : data.objects) {
          if (entry.getKey() == 2) {
            onMediaSideInfoAccompany(userId, (MediaSideInfoAccompany.AccompanyInfo) entry.getValue());
          }
        }
      }
    }

    /**
     * Actions 0, 1 and 2 are play, pause and stop; other values are dropped. The receive time
     * comes from System.nanoTime in milliseconds, so it is monotonic and not a wall-clock time.
     */
    private void onMediaSideInfoAccompany(String userId, MediaSideInfoAccompany.AccompanyInfo info) {
      if (peerLiveStreamerListener != null) {
        long recvTime = System.nanoTime() / 1000 / 1000;
        switch (info.act) {
          case 0: {
            peerLiveStreamerListener
                    .onPeerStreamerAccompanyPlaying(userId, null, recvTime, info.song, info.pos, info.nTime);
            break;
          }
          case 1: {
            peerLiveStreamerListener
                    .onPeerStreamerAccompanyPause(userId, null, recvTime, info.song, info.pos);
            break;
          }
          case 2: {
            peerLiveStreamerListener
                    .onPeerStreamerAccompanyStop(userId, null, recvTime, info.song, info.pos);
            break;
          }
        }
      }
    }

    /**
     * States 1 to 3 are only logged. A failed state (4), or a disconnect with reason 4, reports
     * 3003 after a successful join and 3002 before one.
     */
    @Override
    public void onConnectionStateChanged(int state, int reason) {
      switch (state) {
        case 1:
          AMSLog.i(TAG, "onConnectionStateChanged_ZorroPeer: state=CONNECTING, reason=" + reason);
          break;
        case 2:
          AMSLog.i(TAG, "onConnectionStateChanged_ZorroPeer: state=CONNECTED, reason=" + reason);
          break;
        case 3:
          AMSLog.i(TAG, "onConnectionStateChanged_ZorroPeer: state=RECONNECTING, reason=" + reason);
          break;
        case 4:
          AMSLog.i(TAG, "onConnectionStateChanged_ZorroPeer: state=FAILED, reason=" + reason);
          runOnUi(() -> {
            if ((zorroEngine != null) && (peerLiveStreamerListener != null)) {
              int errorCode = (isEnterRoomSuccess)
                      ? 3003
                      : 3002;
              peerLiveStreamerListener.onError(errorCode, userId);
            }
          });
          break;
        case 0:
          AMSLog.i(TAG, "onConnectionStateChanged_ZorroPeer: state=DISCONNECTED, reason=" + reason);
          if (reason == 4) {
            runOnUi(() -> {
              if ((zorroEngine != null) && (peerLiveStreamerListener != null)) {
                int errorCode = (isEnterRoomSuccess) ? 3003 : 3002;
                peerLiveStreamerListener.onError(errorCode, userId);
              }
            });
          }
          break;
      }
    }

    /**
     * The userId parameter is the remote anchor and ZorroPeer.this.userId is the local user. A 0x0
     * remote view is created and bound here, and the listener sizes it.
     */
    @Override
    public void onStartLivePkSuccess(String roomId, String userId, int elapsed) {
      runOnUi(() -> {
        AMSLog.tracker(TAG, "peer", "onStartLivePkSuccess_zorroPeer", "roomId=" + roomId + ", objIsEmpty=" + (peerLivePkStateListener == null));
        SurfaceView surfaceView = prepareRtcVideo(userId, false);
        surfaceView.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        if (peerLivePkStateListener != null) {
          peerLivePkStateListener.onPkStart(ZorroPeer.this.userId, userId, surfaceView);
        }
      });
    }

    /**
     * Success for a uid no longer in the multi-PK is ignored. Otherwise the uid leaves the failed
     * set, the timer stops once no failures remain, and the view created in startMultiPk is bound
     * to the uid.
     */
    @Override
    public void onStartMultiPkSuccess(String roomId, String userId, String channelId, int elapsed) {
      runOnUi(() -> {
        AMSLog.tracker(TAG, "peer", "onStartMultiPkSuccess_zorroPeer", "roomId=" + roomId
                + " isMultiPkStart=" + isMultiPkStart
                + " uid=" + userId
                + " pkId" + channelId
                + ", multiPkStateListener=" + AMS.HashCode(peerLiveMultiPkStateListener));
        if (!isMultiPkStart || !multiPkRemoteUids.contains(userId)) {
          return;
        }
        if (multiPkFailedUids.remove(userId)) {
          AMSLog.i(TAG, "onStartMultiPkSuccess_zorroPeer remove uid from failed list uid=" + userId);
          if (multiPkFailedUids.isEmpty()) {
            multiPkRetryCount = 0;
            stopMultiPkRetryTimer();
          }
        }
        SurfaceView surfaceView = (SurfaceView) remoteUserSurfaceMap.get(userId);
        if (surfaceView != null) {
          zorroEngine.setupRemoteVideo(new VideoCanvas(surfaceView, userId));
        }
      });
    }

    /**
     * A uid failing for the first time resets the retry count, so the limit counts from the most
     * recent new failure, while repeated failures keep counting. The timer starts if it is not
     * already running.
     */
    @Override
    public void onStartMultiPkError(String roomId, String userId, String channelId, int error) {
      runOnUi(() -> {
        AMSLog.tracker(TAG, "peer", "onStartMultiPkError_zorroPeer", "roomId=" + roomId
                + " uid=" + userId
                + " pkId" + channelId
                + " error:" + error
                + " retryCount:" + multiPkRetryCount
                + " failedUidsCount:" + multiPkFailedUids.size()
                + ", multiPkStateListener=" + AMS.HashCode(peerLiveMultiPkStateListener));
        if (!multiPkFailedUids.contains(userId)) {
          AMSLog.i(TAG, "onStartMultiPkError_zorroPeer new failed uid=" + userId + ", reset retry count");
          multiPkRetryCount = 0;
        }
        multiPkFailedUids.add(userId);
        startMultiPkRetryTimerIfNeeded();
      });
    }

    /**
     * Lowers the audio bitrate to index 1 (32 kbps in setAudioBitrate's mapping) for the chat PK,
     * then reports this room and the PK room.
     */
    @Override
    public void onStartChannelPkSuccess(String channelId, int elapsed) {
      runOnUi(() -> {
        AMSLog.tracker(TAG, "peer", "onStartChannelPkSuccess_zorroPeer",
                "roomId:" + channelId + ", objIsEmpty:" + (peerChatPkStateListener == null));
        if (zorroEngine != null) {
          zorroEngine.setAudioBitrate(1);
        }
        if (peerChatPkStateListener != null) {
          peerChatPkStateListener.onPkStart(roomId, pkChatRoomId);
        }
      });
    }

    @Override
    public void onUserEnableVideo(String uid, boolean enable) {
      AMSLog.i(TAG, "onUserEnableVideo enable:" + enable);
    }

    /**
     * The extra info is parsed on the callback thread and only the result is posted, so an update
     * that fails to parse is logged and never reaches the listener.
     */
    @Override
    public void onExtraInfoUpdated(final String userId, final String extraInfo) {
      AMSLog.i(TAG, "onStreamExtraInfoUpdated id:" + userId + " extraInfo:" + extraInfo);
      if (!TextUtils.isEmpty(extraInfo)) {
        try {
          JSONExtObject jsonResult = new JSONExtObject(extraInfo);
          boolean isVideo = jsonResult.getBooleanExt("isVideo");
          int slotIndex = jsonResult.getIntegerExt("slotIndex");
          runOnUi(() -> {
            if (peerLiveStreamerListener != null) {
              peerLiveStreamerListener.onSlotInfoUpdated(userId, slotIndex, isVideo);
            }
          });
        } catch (JSONException e) {
          e.printStackTrace();
          AMSLog.tracker(TAG, "peer", "onStreamExtraInfoUpdated_error_ZorroPeer", "error=" + e.getMessage());
        }
      }
    }

    /**
     * Type 8 is a reply to a remote debug request. Type 6 is a custom command: an
     * enable_server_pcap field switches server capture (1 only for "enable", otherwise 0), and the
     * listener gets the command even if that inner parse fails.
     */
    @Override
    public void onDebugMessageReceived(final String from, final String data) {
      AMSLog.tracker(TAG, "peer", "onDebugMessageReceived_ZorroPeer", "uid:" + from + " " + data);
      if (!TextUtils.isEmpty(data)) {
        try {
          JSONObject jsonObject = new JSONObject(data);
          final int type = jsonObject.optInt("type", -1);
          final String extraInfo = jsonObject.optString("extra_info");
          if (type == 8) {
            runOnUi(() -> {
              if (peerLiveStreamerListener != null) {
                peerLiveStreamerListener.onDebugRemoteResponse(from, extraInfo);
              }
            });
          } else if (type == 6) {
            runOnUi(() -> {
              try {
                JSONObject extraObject = new JSONObject(extraInfo);
                String enable = extraObject.optString("enable_server_pcap");
                if (!TextUtils.isEmpty(enable) && zorroEngine != null) {
                  enableServerPcap(enable.equals("enable"));
                }
              } catch (JSONException e) {
                e.printStackTrace();
              }
              if (peerLiveStreamerListener != null) {
                peerLiveStreamerListener.onDebugCustomCommand(from, extraInfo);
              }
            });
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }

    @Override
    public void onMediaConnectionChanged(String uid, String state) {
      runOnUi(() -> {
        if (peerLiveStreamerListener != null) {
          peerLiveStreamerListener.onMediaConnectionChanged(uid, state);
        }
      });
    }
  }

  /**
   * Only non-live scenarios get an audio side-info sender, and only one at a time; its constructor
   * schedules the first send after 1 second.
   */
  private void startAudioSideInfoSender() {
    if (scenario != 1 && scenario != 5 && audioSideInfoSender == null) {
      audioSideInfoSender = new AudioSideInfoSender();
    }
  }

  /**
   * The sender and accompany filter are created on demand. The side info goes out at once only
   * when the filter reports a change, and the sender repeats it every second after that.
   */
  public void sendAccompanyPlaying(String song, long pos, long nTime) {
    startAudioSideInfoSender();
    startLyricFilter();
    if (sideInfoAccompany != null) {
      if (sideInfoAccompany.playing(song, pos, 0)) {
        sendAudioSideInfo();
      }
    }
  }

  public void sendAccompanyPause(String song, long pos) {
    startAudioSideInfoSender();
    startLyricFilter();
    if (sideInfoAccompany != null) {
      if (sideInfoAccompany.pause(song, pos)) {
        sendAudioSideInfo();
      }
    }
  }

  public void sendAccompanyStop(String song, long pos) {
    startAudioSideInfoSender();
    startLyricFilter();
    if (sideInfoAccompany != null) {
      if (sideInfoAccompany.stop(song, pos)) {
        sendAudioSideInfo();
      }
    }
  }

  /**
   * Returns null before a successful join. After it, the list is empty without an engine or
   * broadcasters, and otherwise holds each broadcaster id as a string.
   */
  public ArrayList<String> getAudioSpeakers() {
    if (isEnterRoomSuccess) {
      ArrayList<String> audioSpeakers = new ArrayList<>();
      if (zorroEngine != null) {
        String[] speakers = zorroEngine.getBroadcasters();
        if (speakers != null && speakers.length > 0) {
          final int N = speakers.length;
          for (int i = 0; i < N; i++) {
            audioSpeakers.add("" + speakers[i]);
          }
        }
      }
      return audioSpeakers;
    }
    return null;
  }

  public String getRoomId() {
    return roomId;
  }

  /**
   * Read by enterRoom and setOpaqueOption, so it must be set before entering the room; a null
   * value throws when unboxed.
   */
  @Override
  public void enableSoft3A(Boolean enable) {
    isSoft3A = enable;
  }

  /**
   * The dump methods below only set debug.dump_pcm_* parameters; startDumpAudio and stopDumpAudio
   * switch the action flag between true and false.
   */
  public void setAudioDataDumpPath(String path) {
    AMSLog.tracker(TAG, "peer", "setAudioDataDumpPath_ZorroPeer", "path:" + path);
    setParameter("debug.dump_pcm_path", path);
  }

  /**
   * The prefix is stored as well as sent, because configAudio sends it again on every room entry.
   */
  public void setAudioDumpFilenamePrefix(String prefix) {
    AMSLog.tracker(TAG, "peer", "setAudioDumpFilenamePrefix_ZorroPeer", "prefix:" + prefix);
    audioDumpFilenamePrefix = prefix;
    int errorCode = setParameter("debug.dump_pcm_filename_prefix", audioDumpFilenamePrefix);
    if (errorCode != 0) {
      AMSLog.tracker(TAG, "peer", "setAudioDumpFilenamePrefix_ZorroPeer", "setParameter error: debug.dump_pcm_filename_prefix");
    }
  }

  public void setAudioDumpFlag(int flag) {
    AMSLog.tracker(TAG, "peer", "setAudioDumpFlag_ZorroPeer", "flag:" + flag);
    setParameter("debug.dump_pcm_flag", flag);
  }

  public void startDumpAudio() {
    AMSLog.tracker(TAG, "peer", "startDumpAudio_ZorroPeer", "");
    setParameter("debug.dump_pcm_action", true);
  }

  public void stopDumpAudio() {
    AMSLog.tracker(TAG, "peer", "stopDumpAudio_ZorroPeer", "");
    setParameter("debug.dump_pcm_action", false);
  }

  /**
   * Sends an online debug command of type 5 and value 0. The object's toString output is inserted
   * as raw JSON, giving {"debug.online_cmd":...}.
   */
  public void startUploadAudioDump() {
    AMSLog.tracker(TAG, "peer", "startUploadAudioDump_ZorroPeer", "");
    AMSDebugOnlineInfo debugOnlineInfo = new AMSDebugOnlineInfo();
    debugOnlineInfo.type = 5;
    debugOnlineInfo.value = 0;
    String debugOnlineInfoJson = debugOnlineInfo.toString();

    setParameterObject("debug.online_cmd", debugOnlineInfoJson);
  }

  /**
   * Updates only the video flag in the extra info sent to remote peers, which get it through
   * onExtraInfoUpdated. Engine video is not switched here.
   */
  public void enableCamera(boolean enable) {
    AMSLog.tracker(TAG, "peer", "enableCamera_ZorroPeer", "enable=" + enable);
    this.enableVideo = enable;
    if (zorroEngine != null) {
      zorroEngine.updateExtraInfo(genExtraInfo(userId, slotIndex, enable));
    }
  }

  /**
   * The local slot field changes, but the extra info is built for the given userId.
   */
  public void switchSlotIndex(String userId, int slotIndex) {
    AMSLog.tracker(TAG, "peer", "switchSlotIndex_ZorroPeer", "userID:" + userId + " slotIndex:" + slotIndex);
    this.slotIndex = slotIndex;
    if (zorroEngine != null) {
      zorroEngine.updateExtraInfo(genExtraInfo(userId, slotIndex, enableVideo));
    }
  }

  /**
   * Maps app NS modes to engine modes: 0 to 2, 1 to 1, 2 to 0, and 3 and 4 unchanged. Other modes
   * are ignored.
   */
  public void setAudioNSMode(int mode) {
    AMSLog.tracker(TAG, "peer", "setAudioNSMode_ZorroPeer", "mode:" + mode + " objIsEmpty:" + (zorroEngine == null));
    if (zorroEngine != null) {
      switch (mode) {
        case 0:
          zorroEngine.setANSMode(2);
          break;
        case 1:
          zorroEngine.setANSMode(1);
          break;
        case 2:
          zorroEngine.setANSMode(0);
          break;
        case 3:
          zorroEngine.setANSMode(3);
          break;
        case 4:
          zorroEngine.setANSMode(4);
          break;
      }
    }
  }

  /**
   * Marks PK as started before startPk, so joins and leaves are already suppressed while the PK is
   * being set up.
   */
  public void preparePk() {
    isPkStart = true;
  }

  /**
   * Only routes 0 and 1 are forwarded, returning the engine's result; anything else, or no engine,
   * returns 0.
   */
  public int setAudioRoute(int route) {
    if (zorroEngine != null) {
      if (route == 0) {
        return zorroEngine.setAudioRoute(0);
      } else if (route == 1) {
        return zorroEngine.setAudioRoute(1);
      }
    }
    return 0;
  }

  public void enableGroupMode(boolean enable) {
    AMSLog.tracker(TAG, "peer", "enableGroupMode_ZorroPeer", "enable:" + enable + " objIsEmpty:" + (zorroEngine == null));
    if (zorroEngine != null) {
      zorroEngine.enableGroupMode(enable);
    }
  }

  public void setGroupID(int groupID) {
    AMSLog.tracker(TAG, "peer", "setGroupID_ZorroPeer", "groupID:" + groupID + " objIsEmpty:" + (zorroEngine == null));
    if (zorroEngine != null) {
      zorroEngine.setGroupID(groupID);
    }
  }

  public void sendDebugMessage(String userId, String message) {
    AMSLog.tracker(TAG, 2, "peer", "sendDebugMessage_ZorroPeer", "uid:" + userId
            + " info:" + message + " objIsEmpty:" + (zorroEngine == null));
    if (zorroEngine != null) {
      zorroEngine.sendDebugMessage(userId, message);
    }
  }

  /**
   * Reschedules itself every second while sendAudioSideInfo returns true. When it returns false,
   * the field is cleared so a later accompany call can create a new sender.
   */
  private class AudioSideInfoSender implements Runnable {
    AudioSideInfoSender() {
      handler.postDelayed(this, 1000);
    }

    @Override
    public void run() {
      if (sendAudioSideInfo()) {
        handler.postDelayed(this, 1000);
      } else {
        audioSideInfoSender = null;
        AMSLog.i(TAG, "stop sending audio side info");
      }
    }
  }

  /**
   * Returns false when there is no audio helper, as in live scenarios, which stops the sender.
   * Otherwise it sends non-empty data using String.getBytes() with the default charset, and keeps
   * going until the helper reports a stop.
   */
  private boolean sendAudioSideInfo() {
    if (audioSideInfoHelper != null) {
      AudioSideInfoHelper.SideSendInfo info = audioSideInfoHelper.getSideInfo();
      if (!TextUtils.isEmpty(info.data)) {
        zorroEngine.sendMediaSideInfo(info.data.getBytes());
      }
      return !info.isStop;
    }
    return false;
  }

  /**
   * Replaces the layout list with a single entry for this user, slot and video flag, and rebuilds
   * the normal mix from it.
   */
  private void resetLiveTranscodingConfig() {
    AMSLog.tracker(TAG, "peer", "resetLiveTranscodingConfig_ZorroPeer", "slotIndex:" + this.slotIndex);
    streamersInfo = new ArrayList<>();
    StreamerInfo info = new StreamerInfo();
    info.userId = userId;
    info.isVideo = enableVideo;
    info.slotIndex = slotIndex;
    streamersInfo.add(info);
    setStreamerInfoList(streamersInfo);
  }

  /**
   * Returns the engine's result, or 0 without an engine; stopSing works the same way.
   */
  public int startSing() {
    AMSLog.tracker(TAG, "peer", "startSing_ZorroPeer", "zorroEngine:" + AMS.HashCode(zorroEngine));
    if (zorroEngine != null) {
      return zorroEngine.startSing();
    }
    return 0;
  }

  public int stopSing() {
    AMSLog.tracker(TAG, "peer", "stopSing_ZorroPeer", "zorroEngine:" + AMS.HashCode(zorroEngine));
    if (zorroEngine != null) {
      return zorroEngine.stopSing();
    }
    return 0;
  }

  /**
   * The boolean is sent as 1 or 0, not as a JSON boolean.
   */
  private void enableServerPcap(boolean enable) {
    AMSLog.d(TAG, "enableServerPcap enable:" + enable);
    setParameter("debug.enable_server_pcap", enable ? 1 : 0);
  }

  /**
   * Applies the configured mask straight to the engine: 0x01 for AEC, 0x02 for AGC and 0x04 for
   * ANS, so mask 6 gives AEC off, AGC on and ANS on. Without a mask nothing is sent and the engine
   * keeps its defaults.
   */
  private void initGlobal3AByMSConfig() {
    if (zorroEngine != null && (global3AEnabled != ConfigManagerQueryEntry.INVALID_VALUE)) {
      boolean globalAEC = false;
      boolean globalAGC = false;
      boolean globalANS = false;
      if ((global3AEnabled & 0x01) == 0x01) {
        globalAEC = true;
      }
      if ((global3AEnabled & 0x02) == 0x02) {
        globalAGC = true;
      }
      if ((global3AEnabled & 0x04) == 0x04) {
        globalANS = true;
      }
      AMSLog.tracker(TAG, "peer", "initGlobal3AByMSConfig_ZorroPeer", "global3AEnabled:" + global3AEnabled + " globalAEC:" + globalAEC + " globalAGC:" + globalAGC + " globalANS:" + globalANS);
      zorroEngine.enableAEC(globalAEC);
      zorroEngine.enableAGC(globalAGC);
      zorroEngine.enableANS(globalANS);
    }
  }

  /**
   * A missing mask allows the feature; otherwise only a set bit does. The two helpers below work
   * the same way for their own bits.
   */
  private boolean globalAECEnabled() {
    return global3AEnabled == ConfigManagerQueryEntry.INVALID_VALUE || (global3AEnabled & 0x01) == 0x01;
  }

  private boolean globalAGCEnabled() {
    return global3AEnabled == ConfigManagerQueryEntry.INVALID_VALUE || (global3AEnabled & 0x02) == 0x02;
  }

  private boolean globalANSEnabled() {
    return global3AEnabled == ConfigManagerQueryEntry.INVALID_VALUE || (global3AEnabled & 0x04) == 0x04;
  }

  /**
   * Applies test options from opaque_option only with soft 3A on. Each start and duration pair is
   * sent only when both values are present. A value of the wrong JSON type throws
   * ClassCastException, which is caught, and the options after it are skipped.
   */
  private void setOpaqueOption() {
    if (opaque_option != null && isSoft3A) {
      try {
        JSONExtObject json = new JSONExtObject(opaque_option);
        Integer drop_record_start = (Integer) json.opt("drop_record_start");
        Integer drop_record_duration = (Integer) json.opt("drop_record_duration");
        if (drop_record_start != null && drop_record_duration != null) {
          setParameter("test.drop_record_start", drop_record_start);
          setParameter("test.drop_record_duration", drop_record_duration);
        }

        Integer drop_reference_start = (Integer) json.opt("drop_reference_start");
        Integer drop_reference_duration = (Integer) json.opt("drop_reference_duration");
        if (drop_reference_start != null && drop_reference_duration != null) {
          setParameter("test.drop_reference_start", drop_reference_start);
          setParameter("test.drop_reference_duration", drop_reference_duration);
        }

        Boolean auto_reset_apm = (Boolean) json.opt("auto_reset_apm");
        if (auto_reset_apm != null) {
          setParameter("test.auto_reset_apm", auto_reset_apm);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  // 上传directory相关
  private final int UPLOAD_DIR_FILE_TYPE = UPLOAD_DIR_FILE_VIDEO;

  /**
   * Sends one nested JSON parameter such as
   * {"debug.upload_dir":{"dir":"/d","ver":"v","file_info":"hw","type":0}}; abStatus goes into
   * file_info.
   */
  private void uploadDirectory(String dirPath, String version, String abStatus, int fileType) {
    if (zorroEngine != null) {
      String data = formatString("{\"%s\":{\"dir\":\"%s\", \"ver\":\"%s\", \"file_info\":\"%s\", \"type\":%d}}",
              "debug.upload_dir", dirPath, version, abStatus, fileType);
      zorroEngine.setParameters(data);
    }
  }

  public static void removeSdkDumpFiles() {
    RtcEngine.removeSdkDumpFiles();
  }

  /**
   * Maps engine errors to app codes: 10 to 3004, 12 to 3005, 18 to 3009, 19 to 3010, and anything
   * else to 3001. Error 19 only gets here for a live anchor, because onError drops it otherwise.
   */
  private int convertZorroErrorCode(int error) {
    switch (error) {
      case 10:
        return 3004;
      case 12:
        return 3005;
      case 18:
        return 3009;
      case 19:
        return 3010;
      default:
        return 3001;
    }
  }

  // The following methods do nothing or return a default value.
  @Override
  public void renewToken(String token) {
  }

  @Override
  public void sendAudio(byte[] data, int type, long timestamp, int bitRate) {
  }

  @Override
  public void setAudioCodecConfig(byte[] audio_codec_config) {
  }

  /**
   * The stored audioMixSelect comes only from setStreamerStreamEngineParameter.
   */
  @Override
  public void setAudioMixSelect(int audioMixSelect) {
  }

  @Override
  public void onVideoFrameAvailable(int externalTextureId, int rotation, int timeStampMs, EGLContext eglContext) {
  }

  @Override
  public void onVideoRawDataAvailable(ByteBuffer buffer, int format, int rotation) {
  }

  @Override
  public void onExternalVideoEGLRelease() {
  }

  /**
   * Outgoing side info goes through the accompany methods and sendAudioSideInfo, not through this
   * override.
   */
  @Override
  public void sendMediaSideInfo(String mediaSideInfo) {
  }

  @Override
  public void setRecvBufferLevelLimit(int minFrame, int maxFrame, String slice_id) {
  }

  @Override
  public void setVoiceVolume(int volume) {
  }

  @Override
  public void setGuideVolume(int volume) {
  }

  @Override
  public void enableVoicebackToHeadPhone(boolean enable) {
  }

  @Override
  public void enableMicDevice(boolean enable) {

  }

  @Override
  public void startAudioRecordStorage(String filePath) {
  }

  @Override
  public void stopAudioRecordStorage() {
  }

  @Override
  public void setVoiceEffect(AudioEffects audioEffects, AEParam param) {
  }

  /**
   * Remote views come from startPlayStream(String, boolean) as SurfaceViews; no texture path
   * exists here.
   */
  @Override
  public TextureView startPlayStreamTex(String userId, boolean isVideo) {
    return null;
  }

  @Override
  public void stopPlayStream(String userId) {

  }

  @Override
  public void broadcastMessage(String message) {
  }

  @Override
  public void startVideoPlayerPublish(SurfaceView view, String filePath, long position, boolean loopPlay) {
  }

  @Override
  public void stopVideoPlayerPublish() {
  }

  @Override
  public void playSound(String soundPath) {
  }

  /**
   * Multi-PK state is set up by startMultiPk itself, so no preparation step is needed.
   */
  @Override
  public void prepareMultiPk() {
  }

  @Override
  public void setPlayStreamsAlignmentProperty(int alignmentProperty) {
  }

  @Override
  public void startPublishToCDN() {
  }

  @Override
  public void setAccompanyPosition(long position) {
  }

  /**
   * Returns -1 because this engine does not play accompaniment here.
   */
  @Override
  public long getAccompanyPosition() {
    return -1;
  }

  @Override
  public void playAccompany(String accompanyId, String id, long duration) {

  }

  @Override
  public void pauseAccompany() {

  }

  @Override
  public void resumeAccompany() {

  }

  @Override
  public void stopAccompany() {

  }

  @Override
  public void setAccompanyVolume(int volume) {

  }

  @Override
  public long getAccompanyDuration() {
    return 0;
  }

  @Override
  public int getStreamEngineState() {
    return 0;
  }

  @Override
  public StreamerStreamEngineParameter getStreamerStreamEngineParameter() {
    return null;
  }

  @Override
  public VideoParameter.VideoCodecSupportedState getVideoHwDecSupportedState() {
    return null;
  }

  @Override
  public VideoParameter.VideoCodecSupportedState getVideoHwEncSupportedState() {
    return null;
  }

  @Override
  public void playAccompany(String id, String song, long pos, boolean accompany,
                            AuxStreamInfo auxStreamInfo) {

  }

  @Override
  public SMNoteInfo startMidiScore(List<SMLyricSentBean> lyricSentBeanList,
                                   List<SMMidiNote> smMidiNoteList) {
    return null;
  }

  @Override
  public StreamerStats getStreamerStats() {
    return null;
  }
}
